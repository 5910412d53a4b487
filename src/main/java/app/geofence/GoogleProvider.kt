/*
 * Implements NMProviderComponent on Google Play services and Firebase for push tokens, the
 * advertising ID, FCM message parsing, install referrer tracking, geofencing and in-app review.
 * The token, ad ID, message, referrer and location operations hand their outcome to the callback
 * object passed in rather than returning it, and token and referrer results arrive later from a
 * Task listener or a coroutine. Geofence and location work goes through one GeofenceManager
 * created with the provider's context; this class reads its requestId, locationClient and context
 * and writes its nearestRegionLimit. A transition intent becomes ENTER or EXIT events, and leaving
 * the controller region re-registers the geofences.
 */
package app.geofence

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import androidx.ads.identifier.AdvertisingIdClient
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.netmera.AdIdResult
import com.netmera.GeofenceEventType
import com.netmera.InstallReferrerResult
import com.netmera.LocationOperationResult
import com.netmera.NMProviderComponent
import com.netmera.NetmeraGeofence
import com.netmera.NetmeraLogger
import com.netmera.RemoteMessageResult
import com.netmera.TokenResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GoogleProvider(private val context: Context) : NMProviderComponent {
    /**
     * Shared by performLocationOperations, setActiveGeofenceLimit, handleGeofenceTransition and
     * retrieveLastLocationAndSave, so a limit written by setActiveGeofenceLimit stays on this one
     * instance.
     */
    private val geofenceManager = GeofenceManager(context)

    override fun getProvider(): String {
        return "google"
    }

    /**
     * The token comes from a secondary FirebaseApp when a non-empty name is configured and
     * resolves, otherwise from the default FirebaseMessaging instance; either way TokenResult is
     * called from the task's completion listener.
     */
    override fun getDeviceToken(senderId: String, result: TokenResult) {
        // An optional secondary Firebase app can be named through a string resource.
        val secondaryAppNameId = context.resources.getIdentifier(
            "secondaryFirebaseAppName", "string", context.packageName
        )
        var firebaseApp: FirebaseApp? = null
        // getIdentifier returns 0 when the resource is not defined, which skips the lookup and
        // leaves firebaseApp null.
        if (secondaryAppNameId != 0) {
            val firebaseAppName = context.resources.getString(secondaryAppNameId)
            if (!TextUtils.isEmpty(firebaseAppName)) {
                // The named app must already be initialized, because FirebaseApp.getInstance
                // throws IllegalStateException for an unknown name.
                firebaseApp = FirebaseApp.getInstance(firebaseAppName)
            }
        }
        val firebaseMessaging = firebaseApp?.get(FirebaseMessaging::class.java)
        // A null here, from either no secondary app or no FirebaseMessaging component on it, falls
        // back to the default instance.
        if (firebaseMessaging != null) {
            // Completion listeners added without an executor run on the main thread; the secondary
            // and primary handlers differ only in the message prefix and in using localizedMessage
            // versus message.
            firebaseMessaging.token.addOnCompleteListener { task: Task<String> ->
                handleSecondaryTokenResult(
                    result,
                    task
                )
            }
        } else {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String> ->
                    handlePrimaryTokenResult(
                        result,
                        task
                    )
                }
        }
    }

    /**
     * A compile-time constant of the Play services client library, not a query of the version
     * installed on the device.
     */
    override fun getMainServiceVersionNr(): Int {
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
    }

    override fun getAdId(context: Context, result: AdIdResult) {
        try {
            if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(context)) {
                val advertisingIdInfoListenableFuture =
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                // get() blocks the calling thread until the advertising ID lookup finishes, or
                // throws, in which case the catch below reports the error.
                val advertisingIdInfo = advertisingIdInfoListenableFuture.get()
                // Limit Ad Tracking is checked first, so the ID is withheld whenever it is on,
                // whatever value was returned.
                if (advertisingIdInfo.isLimitAdTrackingEnabled) {
                    result.onAdIdReceived(
                        null,
                        "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled."
                    )
                } else if ("00000000-0000-0000-0000-000000000000" == advertisingIdInfo.id) {
                    result.onAdIdReceived(
                        null,
                        "AdId cannot be retrieved! "
                                + "Reason :: Check if 'com.google.android.gms.permission.AD_ID' permission exists!"
                    )
                } else {
                    result.onAdIdReceived(advertisingIdInfo.id, null)
                }
            } else {
                result.onAdIdReceived(
                    null,
                    "AdId cannot be retrieved! Reason :: Advertising provider is not available."
                )
            }
        } catch (e: Exception) {
            // Any exception from the provider check or the future, including an interrupted or
            // failed get(), becomes a null ID with the exception's message.
            result.onAdIdReceived(
                null, "AdId cannot be retrieved! Error :: " + e.message
            )
        }
    }

    /**
     * Only FCM RemoteMessage objects are accepted; anything else, including null, produces an
     * error message and no Bundle.
     */
    override fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult) {
        if (remoteMessage is RemoteMessage) {
            if (remoteMessage.data == null) {
                result.onRemoteMessageParsed(null, null, "Received push data is null!")
                return
            }

            val pushMessage = Bundle()

            // Every data entry is copied as a string, so data {"k": "v"} gives a Bundle where
            // getString("k") returns "v", passed on with the message's senderId.
            for (key in remoteMessage.data.keys) {
                pushMessage.putString(key, remoteMessage.data[key])
            }
            result.onRemoteMessageParsed(remoteMessage.senderId, pushMessage, null)
        } else {
            result.onRemoteMessageParsed(null, null, "Remote message does not belong to FCM.")
        }
    }

    /**
     * True only for an FCM message whose data map holds the "_nm" key; other objects and null
     * return false.
     */
    override fun isNetmeraRemoteMsg(remoteMessage: Any?): Boolean {
        if (remoteMessage is RemoteMessage) {
            return remoteMessage.data.containsKey("_nm")
        }
        return false
    }

    override fun trackInstallReferrer(
        context: Context,
        preUrl: String?,
        preClickTime: String?,
        result: InstallReferrerResult
    ) {
        // The inner launch(Dispatchers.Default) overrides the scope's IO dispatcher, so the block
        // runs on Default; the scope is not stored, and the referrer result arrives later through
        // InstallReferrerListener.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.Default) {
            val installReferrerClient: InstallReferrerClient =
                InstallReferrerClient.newBuilder(context).build()
            try {
                val installReferrerListener: InstallReferrerStateListener =
                    InstallReferrerListener(
                        installReferrerClient,
                        result,
                        preUrl,
                        preClickTime
                    )
                // startConnection returns at once; the listener receives the setup response and
                // does the reporting and disconnecting from there.
                installReferrerClient.startConnection(installReferrerListener)
            } catch (e: Exception) {
                // If building the listener or starting the connection throws, the failure is
                // reported right away and the client is disconnected here.
                result.onInstallReferrerReceived(
                    null, "Failure on InstallReferrer occurred. Reason :: "
                            + e.localizedMessage
                )
                installReferrerClient.endConnection()
            }
        }
    }

    override fun performLocationOperations(
        context: Context,
        shouldUpdateGeofences: Boolean,
        configGeofenceList: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        geofenceManager.updateGeofences(
            context,
            shouldUpdateGeofences,
            configGeofenceList,
            logger,
            locationOperationResult
        )
    }

    override fun setActiveGeofenceLimit(
        activeGeofenceLimit: Int,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // Example: 40 replaces nearestRegionLimit, while 0 or 96 is only logged and the previous
        // limit stays; locationOperationResult is not called in either case.
        if (activeGeofenceLimit in 1..95) {
            geofenceManager.nearestRegionLimit = activeGeofenceLimit
        } else {
            logger.i("Geofence active limit must be between 1 and 95")
        }
    }

    override fun handleGeofenceTransition(
        intent: Intent?,
        geofences: List<NetmeraGeofence>,
        logger: NetmeraLogger,
        locationOperationResult: LocationOperationResult
    ) {
        // fromIntent is applied only to a non-null intent; a null intent, or a null result from
        // fromIntent, ends in the failure below.
        val geofencingEvent = intent?.let(GeofencingEvent::fromIntent)

        if (geofencingEvent == null) {
            locationOperationResult.onFailure("Cannot handle geofence event", false)
            return
        }

        // errorCode is a GeofenceStatusCodes value and is appended to the message as a number.
        if (geofencingEvent.hasError()) {
            locationOperationResult.onFailure(
                "Geofence transition failure! :: " + geofencingEvent.errorCode
            )
            return
        }

        val triggeringGeofences = geofencingEvent.triggeringGeofences
        // isNullOrEmpty covers both a missing list and an empty one, so the loops below always
        // have at least one geofence.
        if (triggeringGeofences.isNullOrEmpty()) {
            locationOperationResult.onFailure("Geofence transition failure! Reason: No matching geofence!")
            return
        }

        // The triggering location goes to the manager before any events are prepared, and for
        // every transition type, including ones the when below ignores.
        geofenceManager.updateLocation(geofencingEvent.triggeringLocation, locationOperationResult)

        // Only DWELL and EXIT produce events; ENTER and any other transition value prepare
        // nothing.
        when (geofencingEvent.geofenceTransition) {
            // Dwell transitions are reported as ENTER events.
            Geofence.GEOFENCE_TRANSITION_DWELL -> {
                for (triggeringGeofence in triggeringGeofences) {
                    logger.i("Send geofence ENTER event for id = " + triggeringGeofence.requestId)
                    locationOperationResult.prepareGeofenceEvent(
                        triggeringGeofence.requestId,
                        GeofenceEventType.ENTER
                    )
                }
            }

            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                var restartGeofences = false
                for (triggeringGeofence in triggeringGeofences) {
                    // The controller region itself is not reported as an EXIT event. Leaving it
                    // schedules one re-registration after the loop, even if it appears several
                    // times.
                    if (TextUtils.equals(triggeringGeofence.requestId, geofenceManager.requestId)) {
                        logger.i("Exited controller region. Restarting geofence monitoring!")
                        restartGeofences = true
                    } else {
                        logger.i("Send geofence EXIT event for id = " + triggeringGeofence.requestId)
                        locationOperationResult.prepareGeofenceEvent(
                            triggeringGeofence.requestId,
                            GeofenceEventType.EXIT
                        )
                    }
                }
                if (restartGeofences) {
                    // Non-controller EXIT events are already prepared at this point;
                    // re-registration uses the manager's stored context, the geofence list passed
                    // to this call, and shouldUpdateGeofences forced to true.
                    geofenceManager.updateGeofences(
                        geofenceManager.context,
                        true,
                        geofences,
                        logger,
                        locationOperationResult
                    )
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult) {
        // Asks for repeating high-accuracy updates rather than reading a cached location; the
        // callback receives both the manager and the result object.
        val locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // Location callbacks are delivered on this Looper, so they run on the calling thread.
        val looper = Looper.myLooper()
        val fusedLocationProviderClient = geofenceManager.locationClient

        // Updates are requested only on a thread with a Looper and when the manager has a
        // location client. Otherwise nothing happens and locationOperationResult is never called.
        if (looper != null && fusedLocationProviderClient != null) {
            fusedLocationProviderClient.requestLocationUpdates(
                locationRequest,
                LastLocationCallback(geofenceManager, locationOperationResult),
                looper
            )
        }
    }

    override fun getMarketUrl(): String {
        // Only the store URL prefix ending in id= is returned; no package name is appended here.
        return "https://play.google.com/store/apps/details?id="
    }

    override fun requestInAppReview(activity: Activity, logger: NetmeraLogger) {
        InAppReviewHelper.requestReview(activity, logger)
    }

    private companion object {
        /**
         * Success forwards the token with a null error; failure forwards a null token and a
         * message that gains the exception text only when that text is non-empty.
         */
        private fun handleSecondaryTokenResult(result: TokenResult, task: Task<String>) {
            if (task.isSuccessful) {
                result.onTokenReceived(task.getResult(), null)
            } else {
                var errorMessage = "Token cannot be retrieved for secondary FirebaseApp."
                val exception = task.exception
                if (exception != null) {
                    if (!TextUtils.isEmpty(exception.localizedMessage)) {
                        errorMessage += " Reason :: " + exception.localizedMessage
                    }
                }
                result.onTokenReceived(null, errorMessage)
            }
        }

        private fun handlePrimaryTokenResult(result: TokenResult, task: Task<String>) {
            if (task.isSuccessful) {
                result.onTokenReceived(task.getResult(), null)
            } else {
                // Example: a failure whose exception message is "timeout" reports "Token cannot be
                // retrieved for FirebaseApp. Reason :: timeout"; a null or empty message leaves
                // only the first sentence.
                var errorMessage = "Token cannot be retrieved for FirebaseApp."
                val exception = task.exception
                if (exception != null) {
                    if (!TextUtils.isEmpty(exception.message)) {
                        errorMessage += " Reason :: " + exception.message
                    }
                }
                result.onTokenReceived(null, errorMessage)
            }
        }
    }
}
