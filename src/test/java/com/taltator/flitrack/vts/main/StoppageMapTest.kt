/*
 * Opens StoppageMap with its two kinds of launch extras and checks the single marker, the camera
 * centre, the address text and the tile source. One kind is a daily-travel point given as separate
 * latitude, longitude and location extras. The other is a StopReportDetailItem that carries its
 * coordinates as strings. login starts a stub session before each test and stop closes it after.
 * open builds the activity, settles it, and reads the MapView as the first child of mapContainer.
 */
package com.taltator.flitrack.vts.main

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.models.StopReportDetailItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class StoppageMapTest {

    private lateinit var server: FleetServer

    @Before
    fun login() {
        server = AppSession.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = server.close()

    private fun open(intent: Intent): Pair<StoppageMap, MapView> {
        val activity = Robolectric.buildActivity(StoppageMap::class.java, intent).setup().get()
        Screens.settle()
        return activity to activity.findViewById<ViewGroup>(R.id.mapContainer).getChildAt(0) as MapView
    }

    /**
     * The marker must match within 1e-6 degrees, while the camera centre is allowed a wider 1e-4.
     */
    private fun assertMarkerAndCamera(map: MapView, lat: Double, lon: Double) {
        // single() also fails if more than one Marker is drawn.
        val marker = map.overlays.filterIsInstance<Marker>().single()
        assertEquals(lat, marker.position.latitude, 1e-6)
        assertEquals(lon, marker.position.longitude, 1e-6)
        assertEquals(lat, map.mapCenter.latitude, 1e-4)
        assertEquals(lon, map.mapCenter.longitude, 1e-4)
    }

    @Test
    fun aDailyTravelRowShowsItsPointAndAddress() {
        val (activity, map) = open(
            Intent(RuntimeEnvironment.getApplication(), StoppageMap::class.java)
                .putExtra("isFromDailyTravel", true).putExtra("vehicleNo", "MH12AB1234")
                .putExtra("latitude", 18.5308).putExtra("longitude", 73.8475).putExtra("location", "Shivajinagar, Pune")
        )
        assertMarkerAndCamera(map, 18.5308, 73.8475)
        assertEquals("Shivajinagar, Pune", activity.findViewById<TextView>(R.id.tvAlertLocation).text.toString())
        assertEquals("MH12AB1234", (activity as AppCompatActivity).supportActionBar!!.title)
        // With no map type saved, the tile source is expected to be Mapnik.
        assertEquals("Mapnik", map.tileProvider.tileSource.name())
        // with the Google provider the screen opens too, as far as Play services go here
        AppPrefs.getInstance(activity).setMapProviderData(MapProvider.MAP_PROVIDER_GOOGLE)
        // The same intent is reused so the extras match; this second build has no assertion and
        // passes as long as setup completes without throwing.
        Robolectric.buildActivity(StoppageMap::class.java, activity.intent).setup()
    }

    @Test
    fun aStopOfTheSummaryShowsItsPointInTheSavedMapType() {
        // Saved before the activity is built so it is in place when the screen opens; stored
        // position 3 is expected to show Terrain.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setMapTypePosition(3)
        val (activity, map) = open(
            Intent(RuntimeEnvironment.getApplication(), StoppageMap::class.java)
                .putExtra("stoppageDetailItem", StopReportDetailItem("Chakan MIDC", "18.7603", "73.8636"))
                .putExtra("vehicleNo", "MH12AB1234")
        )
        // The string coordinates in the item must come out as these doubles on both the marker and
        // the camera.
        assertMarkerAndCamera(map, 18.7603, 73.8636)
        assertEquals("Chakan MIDC", activity.findViewById<TextView>(R.id.tvAlertLocation).text.toString())
        assertEquals("Terrain", map.tileProvider.tileSource.name())
    }
}
