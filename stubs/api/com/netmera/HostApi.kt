/*
 * Stand-in for the host SDK's types that the provider imports (the SDK's core is not in this
 * repository and cannot be had). Only the members that app.geofence calls or overrides are here.
 */
package com.netmera

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle

/** The provider component that the host loads and calls. */
interface NMProviderComponent {
    fun getProvider(): String
    fun getDeviceToken(senderId: String, result: TokenResult)
    fun getMainServiceVersionNr(): Int
    fun getAdId(context: Context, result: AdIdResult)
    fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult)
    fun isNetmeraRemoteMsg(remoteMessage: Any?): Boolean
    fun trackInstallReferrer(context: Context, preUrl: String?, preClickTime: String?, result: InstallReferrerResult)
    fun performLocationOperations(
        context: Context,
        shouldUpdateGeofences: Boolean,
        configGeofenceList: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    )
    fun setActiveGeofenceLimit(activeGeofenceLimit: Int, logger: NetmeraLogger, locationOperationResult: LocationOperationResult)
    fun handleGeofenceTransition(
        intent: Intent?,
        geofences: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    )
    fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult)
    fun getMarketUrl(): String
    fun requestInAppReview(activity: Activity, logger: NetmeraLogger)
}

fun interface TokenResult {
    fun onTokenReceived(token: String?, error: String?)
}

fun interface AdIdResult {
    fun onAdIdReceived(adId: String?, error: String?)
}

fun interface RemoteMessageResult {
    fun onRemoteMessageParsed(senderId: String?, pushMessage: Bundle?, error: String?)
}

fun interface InstallReferrerResult {
    fun onInstallReferrerReceived(campaignParams: Map<String, String?>?, error: String?)
}

interface LocationOperationResult {
    fun onFailure(message: String)
    fun onFailure(message: String, retry: Boolean)
    fun onLocationShouldBeSet(location: Location)
    fun prepareLocationEvent(location: Location?)
    fun prepareGeofenceEvent(geofenceId: String, eventType: GeofenceEventType)
}

interface NetmeraLogger {
    fun i(message: String)
    fun e(message: String)
}

class NetmeraGeofence(val id: String, val latitude: Double, val longitude: Double, val radius: Float)

enum class GeofenceEventType { ENTER, EXIT }

/** The host's receiver of geofence broadcasts; it hands them to handleGeofenceTransition. */
class NetmeraGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
