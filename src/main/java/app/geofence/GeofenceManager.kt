/*
 * Registers a list of geofence regions with Google Play location services, nearest first.
 * updateGeofences sets the enabled state and, when asked to update, calls
 * ensureLocationThenRegister. That step gets a location (the cached one, the last known one, or a
 * one-shot high-accuracy update) before calling registerGeofences. registerGeofences first removes
 * every geofence tied to the shared PendingIntent; once that completes, the regions are sorted by
 * distance to lastLocation, capped at nearestRegionLimit with an extra exit-only control region,
 * and added. lastLocation is the shared state: only updateLocation sets it, and sorting and the
 * control region both need it. Results from location services arrive later through task listeners
 * and are reported to LocationOperationResult.
 */
package app.geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.netmera.LocationOperationResult
import com.netmera.NetmeraGeofence
import com.netmera.NetmeraGeofenceReceiver
import com.netmera.NetmeraLogger
import com.netmera.nmfcm.R
import java.util.Collections

internal class GeofenceManager(
    val context: Context
) {

    private val storage = FlagPreferences(context)

    /**
     * Default cap on how many regions get registered; for example, 120 configured regions are cut
     * to the nearest 90.
     */
    private val defaultRegionLimit = 90
    /**
     * 20 000 ms, passed to setNotificationResponsiveness for each region geofence.
     */
    private val notificationResponsiveness = 20 * 1000
    /**
     * 20 000 ms of dwelling inside a region before a dwell transition fires.
     */
    private val loiteringDelay = 20 * 1000
    /**
     * Fixed request id for the single control geofence, kept apart from the region ids.
     */
    val requestId = "netmeraGeofenceRequestId313"
    /**
     * Interval for the one-shot update requested when no last known location exists; the fastest
     * interval below lets updates arrive as often as every 2 s.
     */
    private val locationIntervalMs = 10_000L
    private val fastestIntervalMs = 2_000L

    private var geofencePendingIntent: PendingIntent?
    private var geofenceEnabled = false
    /**
     * Reference point for sorting and for the control region; updateLocation sets it only with a
     * non-null, in-range location.
     */
    private var lastLocation: Location? = null
    var nearestRegionLimit = defaultRegionLimit
    /**
     * Public so the location callbacks can unregister themselves from the same client that started
     * their updates.
     */
    var locationClient: FusedLocationProviderClient? = LocationServices.getFusedLocationProviderClient(context)

    init {
        val intent = Intent(context, NetmeraGeofenceReceiver::class.java)
        // Location services fill the geofence event into this intent, so it must stay mutable;
        // FLAG_MUTABLE only exists from API 31, and before it every PendingIntent is mutable.
        val geoPendingIntentFlags = if (Build.VERSION.SDK_INT >= 31) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // One broadcast PendingIntent is shared by every add and remove call, so removeGeofences
        // clears everything that was added through it.
        geofencePendingIntent = PendingIntent.getBroadcast(
            context,
            313,
            intent,
            geoPendingIntentFlags
        )
    }

    fun updateGeofences(
        context: Context,
        shouldUpdateGeofences: Boolean,
        configGeofenceList: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // A call that should not update geofences only refreshes the enabled state from storage and
        // does not register anything.
        this.geofenceEnabled = shouldUpdateGeofences || this.storage.prefs.getBoolean("a1", false)

        if (!shouldUpdateGeofences) {
            return
        }

        ensureLocationThenRegister(configGeofenceList, logger, locationOperationResult)
    }

    @SuppressLint("MissingPermission")
    fun ensureLocationThenRegister(
        configGeofenceList: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // A cached location skips the lookup entirely; with no location client the whole chain
        // does nothing, and nothing is reported.
        if (lastLocation == null) {
            // Success listeners of this task run on the main thread, so a null result there goes
            // on to request updates on the main looper.
            locationClient?.lastLocation
                ?.addOnSuccessListener { location ->
                    onLocationRetrieved(
                        this,
                        locationOperationResult,
                        configGeofenceList,
                        logger,
                        location
                    )
                }
                ?.addOnFailureListener { e -> onLastLocationFailure(locationOperationResult, e) }
        } else {
            registerGeofences(configGeofenceList, logger, locationOperationResult)
        }
    }

    fun registerGeofences(
        configGeofenceList: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        if (geofenceEnabled) {
            removeGeofences(
                OnCompleteListener { task ->
                    onGeofenceTaskComplete(
                        configGeofenceList,
                        this,
                        logger,
                        locationOperationResult,
                        task
                    )
                },
                logger,
                locationOperationResult
            )
        }
    }

    /**
     * Sorts the given list in place and returns nothing, so callers read the new order from the
     * same list they passed in.
     */
    fun sortByDistance(data: List<NetmeraGeofence>, locationOperationResult: LocationOperationResult) {
        if (lastLocation == null) {
            // Reports the failure and leaves the order unchanged; the early return also keeps
            // compareByDistance from dereferencing a null lastLocation.
            locationOperationResult.onFailure("Geofence regions cannot be sorted because location is not known!", false)
            return
        }

        Collections.sort(data) { geofence, otherGeofence -> compareByDistance(this, geofence, otherGeofence) }
    }

    /**
     * Rejects null and out-of-range coordinates; for example, latitude 95 is ignored and the
     * previous lastLocation is kept.
     */
    fun updateLocation(location: Location?, locationOperationResult: LocationOperationResult) {
        if (location == null) return

        if ((location.latitude < -90) || (location.latitude > 90) || (location.longitude < -180) || (location.longitude > 180))
            return

        lastLocation = location
        // Only a stored location is passed on, so the listener never sees a rejected value.
        locationOperationResult.onLocationShouldBeSet(location)
    }

    @SuppressLint("MissingPermission")
    fun addGeofences(
        request: GeofencingRequest,
        isControlGeofence: Boolean,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // The catch handles only synchronous exceptions, such as failing to create the client;
        // failures of the add task itself come through the failure listener.
        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)
            geofencePendingIntent
                ?.let { intent ->
                    geofencingClient
                        .addGeofences(request, intent)
                        .addOnSuccessListener { v -> onGeofencesAdded(isControlGeofence, logger, v) }
                        .addOnFailureListener { e -> onAddGeofencesFailure(this, logger, locationOperationResult, e) }
                }
        } catch (e: Exception) {
            locationOperationResult.onFailure(
                "Add Geofence exception was caught. Geofence monitoring cannot be started.\n${e.localizedMessage}"
            )
        }
    }

    /**
     * Removes by PendingIntent, which clears the control geofence and every region at once; the
     * caller's complete listener decides what happens next.
     */
    fun removeGeofences(
        onCompleteListener: OnCompleteListener<Void>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)
            geofencePendingIntent
                ?.let { intent ->
                    geofencingClient
                        .removeGeofences(intent)
                        .addOnCompleteListener(onCompleteListener)
                        .addOnFailureListener { e -> onRemoveGeofencesFailure(this, logger, locationOperationResult, e) }
                }
        } catch (e: Exception) {
            locationOperationResult.onFailure(
                "Geofence removing was failed. Geofence monitoring cannot be removed. \n${e.localizedMessage}"
            )
        }
    }

    /**
     * Turns a geofencing status code into a localized message; any code other than the three
     * listed gets the unknown-error string.
     */
    fun getStatusMessage(context: Context, errorCode: Int): String {
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ->
                context.getString(R.string.nmfcm_geo_not_available)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES ->
                context.getString(R.string.nmfcm_geo_too_many_geofences)
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS ->
                context.getString(R.string.nmfcm_geo_too_many_pending_intents)
            else -> context.getString(R.string.nmfcm_geo_unknown_error)
        }
    }

    private companion object {
        @SuppressLint("MissingPermission")
        private fun onLocationRetrieved(
            geofenceManager: GeofenceManager,
            locationOperationResult: LocationOperationResult,
            configGeofenceList: List<NetmeraGeofence>,
            logger: NetmeraLogger,
            location: Location?
        ) {
            // With a known location this takes the same path as GeofenceLocationCallback: store
            // it, prepare the event, then register.
            if (location != null) {
                geofenceManager.updateLocation(location, locationOperationResult)
                locationOperationResult.prepareLocationEvent(geofenceManager.lastLocation)
                geofenceManager.registerGeofences(configGeofenceList, logger, locationOperationResult)
            } else {
                // No last known location exists yet, so one high-accuracy update is requested;
                // GeofenceLocationCallback removes itself after the first result and finishes the
                // registration.
                val locationRequest = LocationRequest.create().apply {
                    interval = geofenceManager.locationIntervalMs
                    fastestInterval = geofenceManager.fastestIntervalMs
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                }

                // requestLocationUpdates needs a Looper; on a thread without one, or with no
                // client, nothing is requested and nothing is reported.
                val looper = Looper.myLooper()
                val fusedLocationProviderClient = geofenceManager.locationClient
                if (looper != null && fusedLocationProviderClient != null) {
                    fusedLocationProviderClient.requestLocationUpdates(
                        locationRequest,
                        GeofenceLocationCallback(
                            geofenceManager,
                            locationOperationResult,
                            configGeofenceList,
                            logger
                        ),
                        looper
                    )
                }
            }
        }

        private fun onLastLocationFailure(
            locationOperationResult: LocationOperationResult,
            e: Exception
        ) {
            locationOperationResult.onFailure(
                "Last location cannot be retrieved. Reason :: ${e.localizedMessage}"
            )
        }

        /**
         * Handles the completed removal: orders regions nearest first, caps their number, adds a
         * control region when the cap applies, then adds the regions.
         */
        private fun onGeofenceTaskComplete(
            configGeofenceList: List<NetmeraGeofence>,
            geofenceManager: GeofenceManager,
            logger: NetmeraLogger,
            locationOperationResult: LocationOperationResult,
            task: Task<Void>
        ) {
            var geofenceList = configGeofenceList
            if (task.isSuccessful && geofenceList.isNotEmpty()) {
                // The subList below depends on this in-place sort, so the nearest regions come
                // first; if the location is unknown, the list keeps its configured order.
                geofenceManager.sortByDistance(geofenceList, locationOperationResult)

                if (geofenceList.size > geofenceManager.nearestRegionLimit) {
                    logger.i("Select nearest ${geofenceManager.nearestRegionLimit} regions among total ${geofenceList.size} regions.")

                    // A view over the first nearestRegionLimit entries of the sorted list; for
                    // example, 120 regions with limit 90 keep indexes 0 to 89.
                    geofenceList = geofenceList.subList(0, geofenceManager.nearestRegionLimit)

                    // Control region around the current location that reaches the farthest selected region
                    val geofencingRequest = if (geofenceManager.lastLocation == null) {
                        locationOperationResult
                            .onFailure("Controller region cannot be created because location is not known!", false)
                        null
                    } else {
                        // Radius of the control circle: the largest distance from the current
                        // location to the edge of any selected region.
                        var largestRadius = Float.MIN_VALUE

                        geofenceList.forEach { geo ->
                            val location = Location("").apply {
                                latitude = geo.latitude
                                longitude = geo.longitude
                            }

                            // Distance to the region's edge; for example, a center 500 m away with
                            // a 200 m radius gives 300, and a center 100 m away with a 300 m
                            // radius gives 200.
                            val radius = Math.abs(geofenceManager.lastLocation!!.distanceTo(location) - geo.radius)
                            if (radius > largestRadius) {
                                largestRadius = radius
                            }
                        }
                        // Centered on the current location and firing only on exit, this circle's
                        // transition is delivered through the same PendingIntent as the region
                        // events.
                        val geofence = Geofence.Builder()
                            .setRequestId(geofenceManager.requestId)
                            .setCircularRegion(geofenceManager.lastLocation!!.latitude, geofenceManager.lastLocation!!.longitude, largestRadius)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build()

                        GeofencingRequest.Builder()
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                            .addGeofence(geofence)
                            .build()
                    }

                    if (geofencingRequest != null) {
                        geofenceManager.addGeofences(
                            geofencingRequest,
                            true,
                            logger,
                            locationOperationResult
                        )
                        // Records in storage whether a control region was requested for this
                        // registration.
                        geofenceManager.storage.setFlag(true)
                    } else {
                        geofenceManager.storage.setFlag(false)
                    }
                }

                val geofenceArrayList = ArrayList<Geofence>()
                // Each region gets exit and dwell transitions; regions with a zero or negative
                // radius are skipped, because setCircularRegion needs a positive radius.
                geofenceList.forEach { geo ->
                    if (geo.radius <= 0) return@forEach

                    val geofence = Geofence.Builder()
                        .setRequestId(geo.id)
                        .setCircularRegion(geo.latitude, geo.longitude, geo.radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
                        .setNotificationResponsiveness(geofenceManager.notificationResponsiveness)
                        .setLoiteringDelay(geofenceManager.loiteringDelay)
                        .build()

                    geofenceArrayList.add(geofence)
                }

                // Skips the add call when every region was filtered out, or when the list held
                // none at all.
                if (geofenceArrayList.size != 0) {
                    val request = GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                        .addGeofences(geofenceArrayList)
                        .build()

                    geofenceManager.addGeofences(
                        request,
                        false,
                        logger,
                        locationOperationResult
                    )
                }
            }
        }

        /**
         * Orders two regions by the distance from lastLocation to each one's edge; for example, a
         * center 1000 m away with radius 100 gives 900, one 600 m away with radius 50 gives 550,
         * so the second sorts first.
         */
        private fun compareByDistance(
            geofenceManager: GeofenceManager,
            geofence: NetmeraGeofence,
            otherGeofence: NetmeraGeofence
        ): Int {
            val location = Location("")
            location.latitude = geofence.latitude
            location.longitude = geofence.longitude

            val otherLocation = Location("")
            otherLocation.latitude = otherGeofence.latitude
            otherLocation.longitude = otherGeofence.longitude

            val distance = Math.abs(geofenceManager.lastLocation!!.distanceTo(location) - geofence.radius)
            val otherDistance = Math.abs(geofenceManager.lastLocation!!.distanceTo(otherLocation) - otherGeofence.radius)

            if (distance > otherDistance) {
                return 1
            } else if (distance < otherDistance) {
                return -1
            }
            return 0
        }

        private fun onGeofencesAdded(
            isControlGeofence: Boolean,
            logger: NetmeraLogger,
            v: Void?
        ) {
            logger.i(
                if (isControlGeofence) "Control geofence was added!"
                else "New geofence list were added into the OS."

            )
        }

        private fun onAddGeofencesFailure(
            geofenceManager: GeofenceManager,
            logger: NetmeraLogger,
            locationOperationResult: LocationOperationResult,
            e: Exception
        ) {
            // Reports the generic message unless the exception is an ApiException, whose status
            // code picks a specific one; other exceptions appear only in the log.
            var message = geofenceManager.context.getString(R.string.nmfcm_geo_unknown_error)

            if (e is ApiException) {
                message = geofenceManager.getStatusMessage(geofenceManager.context, e.statusCode)
                logger.e("Geofences could not be added. Check for background permissions.\n$message")
            } else {
                logger.e("Geofences could not be added. \n ${e.localizedMessage}")
            }

            locationOperationResult.onFailure("Add Geofence failure. $message")
        }

        private fun onRemoveGeofencesFailure(
            geofenceManager: GeofenceManager,
            logger: NetmeraLogger,
            locationOperationResult: LocationOperationResult,
            e: Exception
        ) {
            // Same handling as onAddGeofencesFailure, but the log shows the exception's string
            // form instead of its localized message.
            var message = geofenceManager.context.getString(R.string.nmfcm_geo_unknown_error)

            if (e is ApiException) {
                message = geofenceManager.getStatusMessage(geofenceManager.context, e.statusCode)
                logger.e("Geofence monitoring cannot be removed. \n$message")
            } else {
                logger.e("Geofence monitoring cannot be removed. \n$e")
            }

            locationOperationResult.onFailure("Geofence removing was failed. $message")
        }
    }
}
