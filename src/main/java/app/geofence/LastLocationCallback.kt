/*
 * A one-shot location callback: on its first result it unregisters itself and passes the newest
 * location to updateLocation, which keeps it only if valid. It registers no geofences.
 */
package app.geofence

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.netmera.LocationOperationResult

internal class LastLocationCallback(
    private val geofenceManager: GeofenceManager,
    private val locationOperationResult: LocationOperationResult
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        geofenceManager.locationClient?.removeLocationUpdates(this)
        geofenceManager.updateLocation(locationResult.lastLocation, locationOperationResult)
    }
}
