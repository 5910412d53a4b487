/*
 * Tests GoogleProvider's geofence and location path against ShadowLocationServices and
 * Robolectric's GPS. Each test starts from an empty device that holds location permission and sets
 * a fix with gpsFix. It registers through setActiveGeofenceLimit and then a forced
 * performLocationOperations. It then checks the held request ids and the lines HostCallbacks
 * recorded. Transition intents are built from held geofences, so a region must be registered
 * before its intent can be made.
 */
package app.geofence

import android.location.Location
import android.location.LocationManager
import app.geofence.device.ShadowLocationServices
import com.google.android.gms.location.Geofence
import com.netmera.NetmeraGeofence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val provider = GoogleProvider(context)
    private val host = HostCallbacks()
    /**
     * The request id of the provider's own region, centred on the device, which the tests assert
     * as the controller.
     */
    private val controllerId = "netmeraGeofenceRequestId313"

    // North of the device at 41.0, 29.0, by distance minus radius: near 11 m, flat 222 m,
    // wide 330 m (its centre is farther than mid's), mid 1 km, far 5.4 km.
    private val regions = listOf(
        NetmeraGeofence("far", 41.05, 29.0, 100f),
        NetmeraGeofence("near", 41.001, 29.0, 100f),
        NetmeraGeofence("flat", 41.002, 29.0, 0f),
        NetmeraGeofence("mid", 41.01, 29.0, 100f),
        NetmeraGeofence("wide", 41.03, 29.0, 3000f),
    )

    /**
     * Sets the limit before the forced registration, then idles so that the geofence tasks
     * complete.
     */
    private fun register(limit: Int) {
        provider.setActiveGeofenceLimit(limit, host, host)
        provider.performLocationOperations(context, true, ArrayList(regions), host, host)
        idle()
    }

    private fun distanceTo(latitude: Double) = Location("").apply { this.latitude = 41.0; longitude = 29.0 }
        .distanceTo(Location("").apply { this.latitude = latitude; longitude = 29.0 })

    @Before
    fun device() {
        // ShadowLocationServices keeps its geofences and listeners in static maps, so without this
        // one test's registrations would carry into the next.
        ShadowLocationServices.reset()
        grantLocation()
    }

    @Test
    fun keepsNearestRegionsAndAddsController() {
        gpsFix(41.0, 29.0)
        // With limit 3 the held set is near, wide and the controller. Flat is left out, though by
        // distance minus radius it is nearer than wide.
        register(3)
        val held = ShadowLocationServices.held()
        assertEquals(setOf("near", "wide", controllerId), held.keys)
        val controller = held.getValue(controllerId)
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, controller.transitionTypes)
        assertEquals(41.0, controller.latitude, 1e-9)
        assertEquals(29.0, controller.longitude, 1e-9)
        // The controller's radius reaches the farthest kept region: about 3330 m to wide's centre
        // minus its 3000 m radius, so 330 m.
        assertEquals(distanceTo(41.03) - 3000f, controller.radius, 0.01f)
        assertTrue(FlagPreferences(context).prefs.getBoolean("a1", false))
        assertTrue(host.lines.contains("i: Select nearest 3 regions among total 5 regions."))
    }

    @Test
    fun withoutKnownLocationRegistersAfterTheFix() {
        // With no known location nothing is held until the fix arrives. The fix then registers the
        // four regions that have a radius, with no controller at limit 90.
        register(90)
        assertTrue(ShadowLocationServices.held().isEmpty())
        gpsFix(41.0, 29.0)
        assertEquals(setOf("near", "mid", "wide", "far"), ShadowLocationServices.held().keys)
        assertFalse(FlagPreferences(context).prefs.getBoolean("a1", false))
        assertTrue(host.lines.contains("prepareLocationEvent: 41.0,29.0"))
    }

    @Test
    fun nonForcedCallOnlyRefreshesState() {
        gpsFix(41.0, 29.0)
        provider.performLocationOperations(context, false, ArrayList(regions), host, host)
        idle()
        assertTrue(ShadowLocationServices.held().isEmpty())
    }

    @Test
    fun limitOutsideRangeIsLoggedAndOldOneStays() {
        gpsFix(41.0, 29.0)
        provider.setActiveGeofenceLimit(2, host, host)
        provider.setActiveGeofenceLimit(96, host, host)
        provider.setActiveGeofenceLimit(0, host, host)
        provider.performLocationOperations(context, true, ArrayList(regions), host, host)
        idle()
        assertEquals(2, host.lines.count { it == "i: Geofence active limit must be between 1 and 95" })
        assertEquals(setOf("near", controllerId), ShadowLocationServices.held().keys)
    }

    @Test
    fun locationOffFailsWithTheStatusText() {
        gpsFix(41.0, 29.0)
        register(90)
        // After a first registration that succeeds, turning location off makes the second
        // registration's removal fail. The failure carries the status text from the string
        // resource.
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        register(90)
        val text = context.getString(com.netmera.nmfcm.R.string.nmfcm_geo_not_available)
        assertTrue(host.lines.contains("onFailure: Geofence removing was failed. $text"))
    }

    @Test
    fun locationRefreshHandsOnTheFix() {
        // No fix exists yet, so the callback waits for the next fix and nothing else is reported.
        provider.retrieveLastLocationAndSave(host)
        gpsFix(40.5, 28.5)
        assertEquals(listOf("onLocationShouldBeSet: 40.5,28.5"), host.lines)
    }

    @Test
    fun transitionsGiveEvents() {
        val fix = gpsFix(41.0, 29.0)
        register(90)
        host.lines.clear()
        // DWELL is reported as ENTER once per listed id, in intent order, while EXIT stays EXIT.
        provider.handleGeofenceTransition(
            ShadowLocationServices.transitionIntent(Geofence.GEOFENCE_TRANSITION_DWELL, fix, "near", "mid"), regions, host, host
        )
        provider.handleGeofenceTransition(
            ShadowLocationServices.transitionIntent(Geofence.GEOFENCE_TRANSITION_EXIT, fix, "far"), regions, host, host
        )
        assertEquals(
            listOf("prepareGeofenceEvent: near ENTER", "prepareGeofenceEvent: mid ENTER", "prepareGeofenceEvent: far EXIT"),
            host.lines.filter { it.startsWith("prepareGeofenceEvent") }
        )
    }

    @Test
    fun leavingControllerRegionRegistersAgain() {
        val fix = gpsFix(41.0, 29.0)
        register(1)
        // The intent is built before reset because transitionIntent reads the held geofences and
        // sends through the registered PendingIntent.
        val intent = ShadowLocationServices.transitionIntent(Geofence.GEOFENCE_TRANSITION_EXIT, fix, controllerId)
        ShadowLocationServices.reset()
        host.lines.clear()
        // With only far and near given, the controller exit produces no geofence events and
        // re-registers near plus the controller at limit 1.
        provider.handleGeofenceTransition(intent, regions.take(2), host, host)
        idle()
        assertTrue(host.lines.none { it.startsWith("prepareGeofenceEvent") })
        assertTrue(host.lines.contains("i: Exited controller region. Restarting geofence monitoring!"))
        assertEquals(setOf("near", controllerId), ShadowLocationServices.held().keys)
    }

    @Test
    fun unreadableTransitionsFail() {
        gpsFix(41.0, 29.0)
        register(90)
        host.lines.clear()
        // A null intent, an error intent and a transition that names no geofence each give one
        // onFailure and nothing else.
        provider.handleGeofenceTransition(null, regions, host, host)
        provider.handleGeofenceTransition(ShadowLocationServices.errorIntent(1000), regions, host, host)
        provider.handleGeofenceTransition(
            ShadowLocationServices.transitionIntent(Geofence.GEOFENCE_TRANSITION_DWELL, Location("")), regions, host, host
        )
        assertEquals(
            listOf(
                "onFailure: Cannot handle geofence event (false)",
                "onFailure: Geofence transition failure! :: 1000",
                "onFailure: Geofence transition failure! Reason: No matching geofence!",
            ),
            host.lines
        )
    }
}
