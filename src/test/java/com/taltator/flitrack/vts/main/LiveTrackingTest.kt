/*
 * Drives the fleet list and the single-vehicle live view under Robolectric against a stub fleet
 * server that each test starts through login. Every test must call login first: it redirects the
 * computation scheduler, grants location and sets the server field that stop closes afterwards.
 * fleet builds MainActivity and waits for rows. liveView clicks a row, builds the activity that
 * click started, and waits for the first marker and tooltip. poll then advances the main looper to
 * trigger the next tooltip request, and the tests read markers, polygons and the tap overlay off
 * the osmdroid MapView, plus the requests the server recorded.
 */
package com.taltator.flitrack.vts.main

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.models.LiveTrackingItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import run.AppSession
import stubs.server.FleetServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveTrackingTest {

    /**
     * The Robolectric application, shared by the permission grant, AppSession.start and the
     * AppPrefs reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned only inside login, while stop closes it after every test, so a test that skips
     * login fails in stop on an uninitialized lateinit.
     */
    private lateinit var server: FleetServer
    /**
     * Holds the most recent live view's controller so a test can drive its lifecycle; a second
     * liveView call replaces it.
     */
    private lateinit var controller: ActivityController<SingleVehicleActivity>

    /**
     * Tests pass "102" for a second account whose fleet and geofence settings produce different
     * expectations than the default "101".
     */
    private fun login(userId: String = "101") {
        // the live view's 10-second timer runs on the main looper's clock
        RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }
        // Location is granted before any activity is built, so no permission prompt comes up
        // during setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        server = AppSession.start(app, userId)
    }

    @After
    fun stop() {
        server.close()
        // Restores the default computation scheduler so the main-thread redirect made in login
        // does not carry over into later tests.
        RxJavaPlugins.reset()
    }

    /**
     * setup takes MainActivity through create, start and resume; the wait for at least one child
     * means the fleet response has been bound, and the activity is returned so callers can read
     * the intent a row click starts.
     */
    private fun fleet(): Pair<MainActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvFleet)
        Screens.waitUntil("the fleet") { list.childCount > 0 }
        Screens.settle()
        return main to list
    }

    /** Opens the vehicle's live view from the fleet list and waits for its first tooltip. */
    private fun liveView(row: Int = 0): Pair<SingleVehicleActivity, MapView> {
        val (main, list) = fleet()
        Screens.clickRow(list, row)
        // nextStartedActivity hands over the intent the row click produced, so
        // SingleVehicleActivity gets the same extras as a real launch.
        controller = Robolectric.buildActivity(SingleVehicleActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val live = controller.get()
        // The cast assumes the MapView is the first child of map_container.
        val map = live.findViewById<ViewGroup>(R.id.map_container).getChildAt(0) as MapView
        // Requiring both a Marker overlay and a non-empty time text means every test starts from
        // one completed tooltip response.
        Screens.waitUntil("the first tooltip") { vehicle(map) != null && text(live, R.id.tv_time).isNotEmpty() }
        return live to map
    }

    /**
     * The vehicle is taken as the first Marker overlay; the tap test relies on a dropped pin being
     * the second.
     */
    private fun vehicle(map: MapView): Marker? = map.overlays.filterIsInstance<Marker>().firstOrNull()

    private fun text(live: SingleVehicleActivity, id: Int) = live.findViewById<TextView>(id).text.toString()

    /**
     * Ten seconds of looper time, with the redirect from login, fires one tick of the live view's
     * timer and so one extra tooltip request.
     */
    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    @Test
    fun theFleetListShowsTheUsersVehiclesAndARowOpensItsLiveView() {
        login("102")
        // the login keeps no password on the device
        assertEquals("", AppPrefs.getInstance(app).password)
        val (main, list) = fleet()
        val rows = Screens.rowTexts(list)
        // Each row is cut at " |" to keep only the vehicle number, and the three numbers must
        // appear in server order.
        assertEquals(listOf("MH12AB1234", "MH12CD5678", "MH14EF9012"), rows.map { it.substringBefore(" |") })
        assertTrue(rows[2], rows[2].contains("Thane") && rows[2].contains("0 km/h"))

        Screens.clickRow(list, 1)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(SingleVehicleActivity::class.java.name, opened.component!!.className)
        // The row's item travels as a Serializable extra under "openTooltipModel"; row index 1 is
        // expected to carry vehicle 1002.
        val vehicle = opened.getSerializableExtra("openTooltipModel") as LiveTrackingItem
        assertEquals(1002, vehicle.vehicleId)
        assertEquals("MH12CD5678", vehicle.vehicleNumber)
    }

    @Test
    fun aVehicleWithoutDataShowsNoLocationAndCrashesNothing() {
        login("102")
        val tracks = server.data.getAsJsonArray("tracks")
        // Vehicle 1003's track is dropped from the stub data before the fleet loads, so that row
        // has nothing to show.
        tracks.remove(tracks.first { it.asJsonObject["vehicleId"].asInt == 1003 })
        val crashes = java.util.Collections.synchronizedList(ArrayList<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected in the synchronized list instead of
        // ending the run; the finally block puts the earlier handler back even when an assertion
        // fails.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val (_, list) = fleet()
            // Row index 2 is expected to fall back to "--" placeholders.
            Screens.waitUntil("the no-data row") { Screens.rowTexts(list)[2].contains("--") }
            Screens.settle()
            // Comparing against an empty list makes a failure print the collected exceptions.
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun eachPollMovesTheMarkerAndRefreshesTheTooltip() {
        login()
        val (live, map) = liveView()
        assertEquals("MH12AB1234", live.supportActionBar!!.title)
        assertEquals("MH12AB1234", text(live, R.id.tv_vehicle_no))
        // The tooltip request is expected to send the vehicle id as aliasName.
        assertEquals("1001", server.last("getToolTipData")!!["aliasName"])
        val first = vehicle(map)!!.position
        val time = text(live, R.id.tv_time)
        val distance = text(live, R.id.tvTotalDistance)

        poll()
        Screens.waitUntil("the second tooltip") { text(live, R.id.tv_time) != time }
        val second = vehicle(map)!!.position
        // The marker must move by more than 1e-6 degrees of latitude between the two tooltips.
        assertNotEquals(first.latitude, second.latitude, 1e-6)
        // There is still exactly one Marker, so the vehicle marker is moved or replaced rather
        // than added again, and the camera centre follows it within 1e-4.
        assertEquals(1, map.overlays.filterIsInstance<Marker>().size)
        assertEquals(second.latitude, map.mapCenter.latitude, 1e-4)
        assertNotEquals(distance, text(live, R.id.tvTotalDistance))
        // Two requests in total: the first tooltip plus the one poll.
        assertEquals(2, server.received.count { it["action"] == "getToolTipData" })
    }

    @Test
    fun theUsersGeofencesAreDrawnAsItsSettingSays() {
        login()
        val (_, map) = liveView()
        val shown = map.overlays.filterIsInstance<Polygon>()
        // User 101's four geofences are expected in server order, each visible.
        assertEquals(listOf("Hadapsar depot", "Chakan MIDC zone", "Nashik Road yard", "Fort area"), shown.map { it.title })
        assertTrue(shown.all { it.isVisible })
        // back on screen, the stored geofences are drawn again in place of the old ones
        controller.pause().resume()
        Screens.settle()
        assertEquals(4, map.overlays.filterIsInstance<Polygon>().size)
        // Four polygons after resume and only one geofence request mean the redraw reuses stored
        // data instead of fetching again.
        assertEquals(1, server.received.count { it["action"] == "getGeofenceData" })
    }

    @Test
    fun geofencesAreHiddenWhenTheUserTurnedThemOff() {
        login("102")
        val (_, map) = liveView()
        val drawn = map.overlays.filterIsInstance<Polygon>()
        assertEquals(listOf("Hadapsar depot", "Chakan MIDC zone"), drawn.map { it.title })
        // User 102's two geofences are still added as polygons, but none is visible.
        assertTrue(drawn.none { it.isVisible })
    }

    @Test
    fun theChosenMapTypeIsAppliedAndSaved() {
        login()
        val (live, map) = liveView()
        live.findViewById<View>(R.id.btnMapType).performClick()
        val types = live.findViewById<RecyclerView>(R.id.rvMapType)
        Screens.settle()
        assertEquals(listOf("Normal", "Satellite", "Terrain", "Hybrid"), Screens.rowTexts(types))
        Screens.clickRow(types, 1)
        live.findViewById<View>(R.id.btnApplyMapType).performClick()
        assertEquals("Satellite", map.tileProvider.tileSource.name())
        // Row index 1 was picked, yet the stored position is 2, so the saved value runs one above
        // the list index; StoppageMapTest likewise maps a stored 3 to Terrain.
        assertEquals(2, AppPrefs.getInstance(app).mapTypePosition)
        assertTrue(!live.findViewById<View>(R.id.layLiveTrackingMapFilter).isShown)
        // opened again, the live view starts on the saved type
        assertEquals("Satellite", liveView().second.tileProvider.tileSource.name())
    }

    @Test
    fun aTapOnTheMapShowsHowFarThePointIsFromTheVehicle() {
        login()
        val (_, map) = liveView()
        // The single MapEventsOverlay receives the tap directly as an ACTION_UP event at pixel
        // (50, 60), which bypasses gesture detection.
        val taps = map.overlays.filterIsInstance<MapEventsOverlay>().single()
        val now = SystemClock.uptimeMillis()
        taps.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50f, 60f, 0), map)
        // A lambda rereads the overlays on each call; the dropped pin is expected as the second
        // Marker.
        val pin = { map.overlays.filterIsInstance<Marker>().getOrNull(1) }
        Screens.waitUntil("the distance") { pin()?.title != null }
        val vehicle = vehicle(map)!!.position
        // Spherical distance in metres divided by 1000; 1234.5 m gives 1.2345, which formats as
        // "1.23 km" under the default locale.
        val km = SphericalUtil.computeDistanceBetween(LatLng(vehicle.latitude, vehicle.longitude), LatLng(pin()!!.position.latitude, pin()!!.position.longitude)) / 1000
        assertEquals(String.format("%.2f km", km), pin()!!.title)
        assertTrue(pin()!!.isInfoWindowShown)
    }

    @Test
    fun aFailedPollReportsTheServerError() {
        login()
        val (live, map) = liveView()
        val at = vehicle(map)!!.position
        // The stub's tooltip action is switched to failing before the next poll, so only the
        // second request is affected.
        server.failAction("getToolTipData")
        poll()
        Screens.waitUntil("the error") { Screens.dialogMessage() != null }
        assertEquals(live.getString(R.string.oops_something_wrong_server), Screens.dialogMessage())
        // After the failed poll, the marker must stay exactly where the first tooltip put it.
        assertEquals(at.latitude, vehicle(map)!!.position.latitude, 1e-9)
    }
}
