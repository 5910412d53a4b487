/*
 * Handles the setup response of an InstallReferrerClient connection, reads the Play install
 * referrer and reports campaign parameters to InstallReferrerResult. When
 * UrlParams.isMatchingParams accepts the current URL and click time against the previous ones, or
 * the parsed query lacks nm_fid or nm_campid, only a message is reported. Otherwise the parsed
 * query map, extended with install details, is reported with no error. endConnection is called on
 * every path out of the setup callback.
 */
package app.geofence

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.netmera.InstallReferrerResult

internal class InstallReferrerListener(
    private val installReferrerClient: InstallReferrerClient,
    private val installReferrerResult: InstallReferrerResult,
    private val previousReferrerUrl: String?,
    private val previousReferrerClickTime: String?,
) : InstallReferrerStateListener {

    /**
     * Only an OK response with a ready client reports anything; FEATURE_NOT_SUPPORTED,
     * SERVICE_UNAVAILABLE, other codes and a client that is not ready just end the connection.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    if (installReferrerClient.isReady) {
                        val referrerDetails = installReferrerClient.installReferrer
                        val currentReferrerUrl: String = referrerDetails.installReferrer
                        // The click timestamp is compared as a string, for example 12345 seconds
                        // becomes "12345", since the previous value is passed in as a String.
                        val currentReferrerClickTime: String = referrerDetails.referrerClickTimestampSeconds
                            .toString()
                        if (UrlParams.isMatchingParams(
                                UrlParams.instance,
                                currentReferrerUrl,
                                currentReferrerClickTime,
                                previousReferrerUrl,
                                previousReferrerClickTime,
                            )
                        ) {
                            installReferrerResult.onInstallReferrerReceived(
                                null,
                                "No change on InstallReferrer, skipping!!",
                            )
                            installReferrerClient.endConnection()
                            return
                        }
                        val campaignParamsMap: HashMap<String, String?>? =
                            UrlParams.instance.parseQuery(referrerDetails.installReferrer)
                        // A null map and a map missing either key both end with a message and no
                        // parameters.
                        if (campaignParamsMap == null ||
                            !campaignParamsMap.containsKey("nm_fid") ||
                            !campaignParamsMap.containsKey("nm_campid")
                        ) {
                            installReferrerResult.onInstallReferrerReceived(
                                null,
                                "InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found",
                            )
                            installReferrerClient.endConnection()
                            return
                        }
                        // Added entries overwrite query parameters with the same names; for
                        // example, a query parameter clickTime is replaced by the referrer's click
                        // timestamp.
                        campaignParamsMap["installTime"] = installReferrerClient.installReferrer
                            .installBeginTimestampSeconds
                            .toString()
                        campaignParamsMap["installVersion"] = referrerDetails.installVersion
                        campaignParamsMap["instantExperienceLaunched"] = referrerDetails
                            .googlePlayInstantParam
                            .toString()
                        campaignParamsMap["clickTime"] = referrerDetails.referrerClickTimestampSeconds.toString()
                        campaignParamsMap["referrerLink"] = referrerDetails.installReferrer
                        installReferrerResult.onInstallReferrerReceived(campaignParamsMap, null)
                    }
                }

                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                -> {}
            }
        } catch (e: Exception) {
            // An exception while reading or parsing the referrer ends the connection without
            // calling installReferrerResult.
            installReferrerClient.endConnection()
            return
        }
        try {
            // Normal exit, reached after a full report and also when nothing was reported.
            installReferrerClient.endConnection()
        } catch (e: Exception) {
            installReferrerClient.endConnection()
        }
    }

    /**
     * Disconnection is not handled: there is no reconnect and no call to installReferrerResult.
     */
    override fun onInstallReferrerServiceDisconnected() {
    }
}
