/*
 * Runs GoogleProvider through each call a host makes, under Robolectric, with inputs taken from
 * system properties. The calls cover the token, push parsing, install referrer, geofences,
 * location refresh and in-app review. HostCallbacks in print mode echoes every callback, so the
 * output reads as one session. idle() follows each call whose answer waits on the main looper.
 */
package app.geofence

import android.app.Activity
import android.os.Bundle
import app.geofence.device.ShadowInstallReferrerClientBuilder
import app.geofence.device.ShadowLocationServices
import com.google.android.gms.location.Geofence
import com.google.firebase.messaging.RemoteMessage
import com.netmera.NetmeraGeofence
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the host SDK: loads GoogleProvider with the application context, calls each job on input
 * read from system properties (see the README) and prints every callback.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * An unset or blank property falls back to the default, so passing -Dlimit= with no value
     * keeps 3.
     */
    private fun prop(name: String, default: String): String = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: default

    /**
     * Turns a transition bit mask into names in ENTER, EXIT, DWELL order: ENTER plus DWELL (1 and
     * 4, mask 5) gives "ENTER|DWELL", and mask 0 gives an empty string.
     */
    private fun transitions(types: Int) = listOf(
        Geofence.GEOFENCE_TRANSITION_ENTER to "ENTER", Geofence.GEOFENCE_TRANSITION_EXIT to "EXIT", Geofence.GEOFENCE_TRANSITION_DWELL to "DWELL"
    ).filter { (bit, _) -> types and bit != 0 }.joinToString("|") { it.second }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val host = HostCallbacks(print = true)
        val provider = GoogleProvider(context)
        println("provider: ${provider.getProvider()}, services version: ${provider.getMainServiceVersionNr()}, market URL: ${provider.getMarketUrl()}")

        val sender = prop("sender", "1234567890")
        provider.getDeviceToken(sender) { token, error -> println("token: $token, error: $error") }
        idle()
        provider.getAdId(context) { id, error -> println("ad id: $id, error: $error") }
        val push = RemoteMessage(Bundle().apply {
            putString("google.c.sender.id", sender)
            // Each ;-separated entry splits at its first =, so a value may hold more = signs, and
            // an entry without one is stored with an empty value.
            prop("push", "_nm={\"id\":7};title=Hello").split(";").forEach { entry ->
                putString(entry.substringBefore("="), entry.substringAfter("=", ""))
            }
        })
        provider.getBundleFromRemoteMsg(push) { from, bundle, error -> println("push: sender $from, data $bundle, error: $error") }
        println("own push: ${provider.isNetmeraRemoteMsg(push)}")

        val now = System.currentTimeMillis() / 1000
        ShadowInstallReferrerClientBuilder.record(prop("referrer", "utm_source=mail&nm_fid=7&nm_campid=42"), now - 60, now, "1.0", false)
        val (campaign, error) = trackReferrer(provider, null, null)
        println("install referrer: $campaign, error: $error")
        // Passing back the first answer's referrerLink and clickTime is the unchanged case, which
        // ends in an error rather than a campaign.
        println("install referrer again: ${trackReferrer(provider, campaign?.get("referrerLink"), campaign?.get("clickTime"))}")

        grantLocation()
        val (latitude, longitude) = prop("location", "41.0,29.0").split(",").map(String::toDouble)
        val fix = gpsFix(latitude, longitude)
        val regions = prop("regions", "museum:41.002:29.0:100;park:41.01:29.0:300;port:41.03:29.01:200;mall:41.06:29.0:150;airport:41.1:29.05:1000")
            .split(";").map { region ->
                val (id, lat, lon, radius) = region.split(":")
                NetmeraGeofence(id, lat.toDouble(), lon.toDouble(), radius.toFloat())
            }
        // Only limits from 1 to 95 are taken; any other limit is logged and the previous one
        // stays.
        provider.setActiveGeofenceLimit(prop("limit", "3").toInt(), host, host)
        provider.performLocationOperations(context, true, ArrayList(regions), host, host)
        idle()
        val held = ShadowLocationServices.held().values
        held.forEach {
            println("registered: ${it.requestId} at ${it.latitude},${it.longitude} radius ${it.radius} m, transitions ${transitions(it.transitionTypes)}")
        }

        // The controller is the one geofence registered with EXIT alone, so partition splits it
        // from the kept regions.
        val (controller, kept) = held.partition { it.transitionTypes == Geofence.GEOFENCE_TRANSITION_EXIT }
        // Builds up to three steps: DWELL on the first kept region, EXIT on the second and EXIT on
        // the controller. listOfNotNull drops a step whose region was not registered.
        val steps = listOfNotNull(
            kept.firstOrNull()?.let { Geofence.GEOFENCE_TRANSITION_DWELL to it },
            kept.getOrNull(1)?.let { Geofence.GEOFENCE_TRANSITION_EXIT to it },
            controller.firstOrNull()?.let { Geofence.GEOFENCE_TRANSITION_EXIT to it },
        )
        for ((transition, geofence) in steps) {
            println("${transitions(transition)} of ${geofence.requestId}:")
            provider.handleGeofenceTransition(
                ShadowLocationServices.transitionIntent(transition, fix, geofence.requestId), regions, host, host
            )
            idle()
        }

        println("location refresh:")
        provider.retrieveLastLocationAndSave(host)
        // retrieveLastLocationAndSave answers on the next fix, so this fix 0.001 degrees north
        // produces its callback.
        gpsFix(latitude + 0.001, longitude)

        println("in-app review:")
        provider.requestInAppReview(Robolectric.buildActivity(Activity::class.java).setup().get(), host)
        idle()
    }
}
