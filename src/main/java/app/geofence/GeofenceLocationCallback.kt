/*
 * A one-shot location callback, used when no last known location is available. On its first result
 * it unregisters itself and stores the location through the manager. It then prepares the location
 * event and registers the captured geofence list, which goes ahead only if geofencing is enabled.
 */
package app.geofence

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.netmera.LocationOperationResult
import com.netmera.NetmeraGeofence
import com.netmera.NetmeraLogger

internal class GeofenceLocationCallback(
    private val geofenceManager: GeofenceManager,
    private val locationOperationResult: LocationOperationResult,
    private val geofenceList: List<NetmeraGeofence>,
    private val logger: NetmeraLogger
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        geofenceManager.locationClient?.removeLocationUpdates(this)
        geofenceManager.updateLocation(locationResult.lastLocation, locationOperationResult)
        locationOperationResult.prepareLocationEvent(locationResult.lastLocation)
        geofenceManager.registerGeofences(geofenceList, logger, locationOperationResult)
    }
}
