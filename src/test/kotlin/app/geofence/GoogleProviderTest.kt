/*
 * Tests GoogleProvider's calls outside geofencing: the identity strings, FCM token, advertising
 * id, push parsing, install referrer, UrlParams and in-app review. Helpers turn each callback into
 * a value the test can compare. Inputs come from device-side objects whose state is shared across
 * tests.
 */
package app.geofence

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.ads.identifier.AdvertisingIdClient
import app.geofence.device.ShadowInstallReferrerClientBuilder
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val provider = GoogleProvider(context)

    /**
     * The answer arrives only after the main looper runs; if no callback came, !! fails the test.
     */
    private fun token(): Pair<String?, String?> {
        var answer: Pair<String?, String?>? = null
        provider.getDeviceToken("sender", { token, error -> answer = token to error })
        idle()
        return answer!!
    }

    /**
     * The answer is read without idling, so the callback must have run before getAdId returns.
     */
    private fun adId(): Pair<String?, String?> {
        var answer: Pair<String?, String?>? = null
        provider.getAdId(context, { id, error -> answer = id to error })
        return answer!!
    }

    private fun referrer(preUrl: String?, preClickTime: String?) = trackReferrer(provider, preUrl, preClickTime)

    private fun fcm(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("google.c.sender.id", "1234")
        data.forEach { (key, value) -> putString(key, value) }
    })

    @Test
    fun identity() {
        assertEquals("google", provider.getProvider())
        assertTrue(provider.getMainServiceVersionNr() > 0)
        assertEquals("https://play.google.com/store/apps/details?id=", provider.getMarketUrl())
    }

    @Test
    fun deviceTokenIsDeliveredAndFailsOffline() {
        val (token, error) = token()
        assertTrue(token!!.isNotEmpty())
        assertNull(error)

        // With no active network the token task fails with SERVICE_NOT_AVAILABLE. The provider
        // wraps this in its own message and passes it with a null token.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(null to "Token cannot be retrieved for FirebaseApp. Reason :: SERVICE_NOT_AVAILABLE", token())
    }

    @Test
    fun adIdAndTheReasonsForNone() {
        val id = AdvertisingIdClient.id
        assertEquals(id to null, adId())
        // AdvertisingIdClient's settings are process-wide, so finally restores them for later
        // tests even when an assertion fails.
        try {
            AdvertisingIdClient.limitAdTracking = true
            assertEquals(null to "AdId cannot be retrieved! Reason :: Limit Ad Tracking is enabled.", adId())
            AdvertisingIdClient.limitAdTracking = false
            AdvertisingIdClient.id = "00000000-0000-0000-0000-000000000000"
            assertTrue(adId().second!!.contains("com.google.android.gms.permission.AD_ID"))
            AdvertisingIdClient.providerAvailable = false
            assertEquals(null to "AdId cannot be retrieved! Reason :: Advertising provider is not available.", adId())
        } finally {
            AdvertisingIdClient.id = id
            AdvertisingIdClient.limitAdTracking = false
            AdvertisingIdClient.providerAvailable = true
        }
    }

    @Test
    fun remoteMessageBecomesBundleAndOthersAreRejected() {
        var parsed: Triple<String?, Bundle?, String?>? = null
        // The bundle holds only the data keys; the sender id comes back separately as the first
        // value.
        provider.getBundleFromRemoteMsg(fcm("_nm" to "{}", "title" to "Hi")) { sender, bundle, error -> parsed = Triple(sender, bundle, error) }
        assertEquals("1234", parsed!!.first)
        assertEquals(setOf("_nm", "title"), parsed!!.second!!.keySet())
        assertEquals("Hi", parsed!!.second!!.getString("title"))
        assertNull(parsed!!.third)

        // An input that is not a RemoteMessage gets nulls and this error.
        provider.getBundleFromRemoteMsg("not fcm") { sender, bundle, error -> parsed = Triple(sender, bundle, error) }
        assertEquals(Triple(null, null, "Remote message does not belong to FCM."), parsed)
    }

    @Test
    fun ownPushNeedsFcmWithNmKey() {
        assertTrue(provider.isNetmeraRemoteMsg(fcm("_nm" to "{}")))
        assertFalse(provider.isNetmeraRemoteMsg(fcm("title" to "Hi")))
        // Both are needed: an FCM message without _nm and a plain Bundle with _nm are each
        // rejected.
        assertFalse(provider.isNetmeraRemoteMsg(Bundle().apply { putString("_nm", "{}") }))
    }

    @Test
    fun installReferrerGivesCampaignThenNoChange() {
        val url = "utm_source=mail&nm_fid=7&nm_campid=42"
        // Click time 1700000000 and install-begin time 1700000100 come back as the clickTime and
        // installTime strings. They sit beside the query's own keys, installVersion, the instant
        // flag and the whole referrerLink.
        ShadowInstallReferrerClientBuilder.record(url, 1700000000, 1700000100, "2.1", false)
        val (map, error) = referrer(null, null)
        assertNull(error)
        assertEquals(
            mapOf(
                "utm_source" to "mail", "nm_fid" to "7", "nm_campid" to "42", "installTime" to "1700000100",
                "installVersion" to "2.1", "instantExperienceLaunched" to "false", "clickTime" to "1700000000",
                "referrerLink" to url
            ),
            map
        )
        // The same link and click time as before count as no change.
        assertEquals(null to "No change on InstallReferrer, skipping!!", referrer(url, "1700000000"))

        ShadowInstallReferrerClientBuilder.record("utm_source=mail&nm_fid=7", 1700000000, 1700000100, "2.1", false)
        // A new link without nm_campid is refused, even though it differs from the previous one.
        assertEquals(null to "InstallReferrer :: KEY_FID or KEY_CAMPAIGN_ID not found", referrer(url, "1700000000"))
    }

    @Test
    fun urlParamsRules() {
        // The whole query is URL-decoded before splitting, so %3D and %26 act as = and &. The
        // later a=3 overrides a=1, flag without = maps to null, and c=x=y keeps only x.
        val params = UrlParams.instance.parseQuery("a%3D1%26b%3D2&flag&a=3&c=x=y")!!
        assertEquals(mapOf("a" to "3", "b" to "2", "flag" to null, "c" to "x"), params)
        // An empty query gives null, not an empty map.
        assertNull(UrlParams.instance.parseQuery(""))

        // A blank link counts as matching, even against other values. Spaces around the first link
        // are ignored but spaces on the click time are not, and a null previous link does not
        // match "url".
        assertTrue(UrlParams.isMatchingParams(UrlParams.instance, "", "1", "other", "2"))
        assertTrue(UrlParams.isMatchingParams(UrlParams.instance, " url ", "1", "url", "1"))
        assertFalse(UrlParams.isMatchingParams(UrlParams.instance, "url", "1", "url", "1 "))
        assertFalse(UrlParams.isMatchingParams(UrlParams.instance, "url", "1", null, "1"))
    }

    @Test
    fun inAppReviewRunsTheWholeFlow() {
        val host = HostCallbacks()
        provider.requestInAppReview(Robolectric.buildActivity(Activity::class.java).setup().get(), host)
        idle()
        // Only the completion line is logged; the review outcome itself is not reported.
        assertEquals(listOf("i: In-app review flow was completed!"), host.lines)
    }
}
