/*
 * Stand-in for the Play Store's install-referrer service, which does not run under Robolectric. It
 * answers from the referrer that this install holds on the device, which a host or test records.
 */
package app.geofence.device

import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(InstallReferrerClient.Builder::class)
class ShadowInstallReferrerClientBuilder {

    @Implementation
    fun build(): InstallReferrerClient = PlayStoreReferrerClient()

    companion object {
        /** The referrer this install holds, as the library reads it; null when there is none. */
        private var referrer: Bundle? = null

        @JvmStatic
        fun record(url: String, clickTime: Long, installBeginTime: Long, installVersion: String, instant: Boolean) {
            referrer = Bundle().apply {
                putString("install_referrer", url)
                putLong("referrer_click_timestamp_seconds", clickTime)
                putLong("install_begin_timestamp_seconds", installBeginTime)
                putString("install_version", installVersion)
                putBoolean("google_play_instant", instant)
            }
        }
    }

    private class PlayStoreReferrerClient : InstallReferrerClient() {
        private var connected = false

        override fun isReady() = connected

        override fun startConnection(listener: InstallReferrerStateListener) {
            connected = referrer != null
            // The listener is called before startConnection returns here. The library calls it
            // later, once the Play Store service is bound.
            listener.onInstallReferrerSetupFinished(
                if (connected) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE
            )
        }

        override fun endConnection() {
            connected = false
        }

        override fun getInstallReferrer(): ReferrerDetails {
            check(connected) { "Service not connected. Please start a connection before using the service." }
            return ReferrerDetails(referrer)
        }
    }
}
