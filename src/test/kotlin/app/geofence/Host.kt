package app.geofence

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.netmera.GeofenceEventType
import com.netmera.LocationOperationResult
import com.netmera.NetmeraLogger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The host's location callbacks and logger: each call is kept as a line, and printed if asked. */
class HostCallbacks(private val print: Boolean = false) : LocationOperationResult, NetmeraLogger {
    /**
     * Calls are kept in order, since tests compare exact lists.
     */
    val lines = mutableListOf<String>()

    private fun add(line: String) {
        lines += line
        if (print) println(line)
    }

    override fun onFailure(message: String) = add("onFailure: $message")
    override fun onFailure(message: String, retry: Boolean) = add("onFailure: $message ($retry)")
    override fun onLocationShouldBeSet(location: Location) = add("onLocationShouldBeSet: ${location.latitude},${location.longitude}")
    /**
     * A null location prints "null,null".
     */
    override fun prepareLocationEvent(location: Location?) = add("prepareLocationEvent: ${location?.latitude},${location?.longitude}")
    override fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType) = add("prepareGeofenceEvent: $geofenceId $eventType")
    override fun i(message: String) = add("i: $message")
    override fun e(message: String) = add("e: $message")
}

/** The host app holds location permission, as GeofenceManager requires of its callers. */
fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** The device's GPS gets a fix, which reaches every listener once the main looper runs. */
fun gpsFix(latitude: Double, longitude: Double): Location {
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    idle()
    return fix
}

/**
 * Runs every task queued on the main looper, including Task listeners and location callbacks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Tracks the install referrer and waits for its answer, which comes on a coroutine. */
internal fun trackReferrer(provider: GoogleProvider, preUrl: String?, preClickTime: String?): Pair<Map<String, String?>?, String?> {
    // The answer comes on another thread, so the test waits on a future rather than the looper.
    val answer = CompletableFuture<Pair<Map<String, String?>?, String?>>()
    provider.trackInstallReferrer(RuntimeEnvironment.getApplication(), preUrl, preClickTime) { map, error -> answer.complete(map to error) }
    // Throws TimeoutException if no answer comes within 10 s, so the test fails instead of
    // hanging.
    return answer.get(10, TimeUnit.SECONDS)
}
