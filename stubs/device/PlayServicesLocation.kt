/*
 * Stand-in for the device's Google Play services location API (fused location and geofencing),
 * which does not run under Robolectric. Robolectric's LocationManager is the device's GPS. Only
 * the client members that the provider calls are served; any other throws.
 */
package app.geofence.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import android.location.LocationListener as GpsListener

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        /** The geofences held for each PendingIntent, by request id. */
        private val registered = LinkedHashMap<PendingIntent, LinkedHashMap<String, Geofence>>()
        private val listeners = HashMap<LocationCallback, GpsListener>()

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            client(context, FusedLocationProviderClient::class.java)

        @JvmStatic
        @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient =
            client(context, GeofencingClient::class.java)

        /** Every geofence held, by request id. */
        @JvmStatic
        fun held(): Map<String, Geofence> = registered.values.flatMap { it.values }.associateBy { it.requestId }

        /** Forgets every geofence and location listener, as a new device would. */
        @JvmStatic
        fun reset() {
            registered.clear()
            listeners.clear()
        }

        /**
         * The broadcast that the geofence receiver gets when the device at [location] makes
         * [transition] on the held geofences named by [requestIds].
         */
        @JvmStatic
        fun transitionIntent(transition: Int, location: Location, vararg requestIds: String): Intent {
            val held = held()
            val marshalled = requestIds.mapTo(ArrayList()) { id ->
                val parcel = Parcel.obtain()
                (held[id] as Parcelable? ?: error("no geofence $id is held")).writeToParcel(parcel, 0)
                parcel.marshall().also { parcel.recycle() }
            }
            return broadcast(
                Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", marshalled)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location)
            )
        }

        /** The broadcast that the geofence receiver gets when geofencing fails with [errorCode]. */
        @JvmStatic
        fun errorIntent(errorCode: Int): Intent = broadcast(Intent().putExtra("gms_error_code", errorCode))

        /**
         * Play services fills [event] into the PendingIntent that the geofences were added with and
         * sends it, so an immutable PendingIntent broadcasts without the event.
         */
        private fun broadcast(event: Intent): Intent {
            val app = RuntimeEnvironment.getApplication()
            registered.keys.first().send(app, 0, event)
            return shadowOf(app).broadcastIntents.last()
        }

        private fun <T> client(context: Context, type: Class<T>): T {
            val gps = context.getSystemService(LocationManager::class.java)!!
            return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                val arg = args?.getOrNull(0)
                when {
                    method.name == "getLastLocation" && args == null ->
                        Tasks.forResult(gps.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    method.name == "requestLocationUpdates" && args[1] is LocationCallback -> {
                        val callback = args[1] as LocationCallback
                        val listener = GpsListener { fix -> callback.onLocationResult(LocationResult.create(listOf(fix))) }
                        listeners[callback] = listener
                        // The LocationRequest in the first argument is ignored: every GPS fix is
                        // delivered, where the fused client follows its interval and priority.
                        gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, args[2] as Looper)
                        Tasks.forResult(null)
                    }
                    method.name == "removeLocationUpdates" && arg is LocationCallback -> {
                        listeners.remove(arg)?.let(gps::removeUpdates)
                        Tasks.forResult(null)
                    }
                    method.name == "addGeofences" -> geofencing(gps) {
                        // Geofences stay held until removed and never fire on their own here. Play
                        // services drops expired ones and caps an app at 100.
                        registered.getOrPut(args[1] as PendingIntent) { LinkedHashMap() }
                            .putAll((arg as GeofencingRequest).geofences.associateBy { it.requestId })
                    }
                    method.name == "removeGeofences" && arg is PendingIntent -> geofencing(gps) { registered.remove(arg) }
                    else -> throw UnsupportedOperationException(method.toString())
                }
            })
        }

        private fun geofencing(gps: LocationManager, change: () -> Unit): Task<Void> =
            if (gps.isLocationEnabled) {
                change()
                Tasks.forResult(null)
            } else {
                Tasks.forException(ApiException(Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)))
            }
    }
}
