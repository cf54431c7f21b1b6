/*
 * Drives the alert report screen under Robolectric against a local fleet server, which AppSession
 * starts before each test and which is closed after it. Each test opens the report for one vehicle
 * id and waits until the server has received the alert request, then checks the list. One test
 * also follows a tapped row into the alert map screen. There it compares the marker, the overlays,
 * the tile source and the texts with the AlertDetailItem carried in the intent.
 */
package com.taltator.flitrack.vts.reports

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.main.AlertMap
import com.taltator.flitrack.vts.models.AlertDetailItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class AlertReportTest {

    private lateinit var server: FleetServer

    @Before
    fun login() {
        server = AppSession.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = server.close()

    private fun open(vehicleId: String): AlertReport {
        // The report takes its vehicle from the "vehicleId" extra. In the server's data "1001" has
        // three alerts and "1005" has none.
        val intent = Intent(RuntimeEnvironment.getApplication(), AlertReport::class.java).putExtra("vehicleId", vehicleId)
        val report = Robolectric.buildActivity(AlertReport::class.java, intent).setup().get()
        // Both conditions must hold, so a report that finishes itself never lets the wait pass.
        // settle() then lets the response reach the list.
        Screens.waitUntil("the alerts") { server.last("getAlertReport") != null && !report.isFinishing }
        Screens.settle()
        return report
    }

    @Test
    fun theVehiclesAlertsAreListedAndOneShowsOnTheMap() {
        val report = open("1001")
        val list = report.findViewById<RecyclerView>(R.id.rvAlerts)
        val rows = Screens.rowTexts(list)
        // Only the part of each row text before the first " |" is compared, in the order the list
        // shows the rows.
        assertEquals(listOf("Harsh braking", "Over speed", "Over speed"), rows.map { it.substringBefore(" |") })
        // Either a resolved place name or a distance text passes, so the check holds whichever
        // form the location takes.
        assertTrue(rows[0], rows[0].contains("Hadapsar") || rows[0].contains("km from"))

        // The map type is stored before the tap so that AlertMap reads it when it is built.
        // Position 3 must give the "Terrain" tile source asserted below.
        AppPrefs.getInstance(report).setMapTypePosition(3)
        Screens.clickRow(list, 0)
        // Under Robolectric the tap only records the intent, so the map activity is built by hand
        // from that same intent.
        val mapIntent = shadowOf(report).nextStartedActivity
        val alert = mapIntent.getSerializableExtra("data") as AlertDetailItem
        val alertMap = Robolectric.buildActivity(AlertMap::class.java, mapIntent).setup().get()
        Screens.settle()
        val map = alertMap.findViewById<ViewGroup>(R.id.mapContainer).getChildAt(0) as MapView
        // single() fails unless exactly one marker overlay exists. Its position must match the
        // alert's coordinates within 1e-6 degrees.
        val marker = map.overlays.filterIsInstance<Marker>().single()
        assertEquals(alert.LAT, marker.position.latitude, 1e-6)
        assertEquals(alert.LON, marker.position.longitude, 1e-6)
        assertEquals(3, map.overlays.filterIsInstance<Polygon>().size)
        assertEquals("Terrain", map.tileProvider.tileSource.name())
        assertEquals("Harsh braking\t-\tIgnition On", alertMap.findViewById<TextView>(R.id.tvAlertTypeAndLocation).text.toString())
        assertEquals(alert.alert_datetime, alertMap.findViewById<TextView>(R.id.tvAlertDateTime).text.toString())
        assertEquals(alert.location, alertMap.findViewById<TextView>(R.id.tvAlertLocation).text.toString())
    }

    @Test
    fun aVehicleWithoutAlertsSaysSo() {
        val report = open("1005")
        assertEquals(0, report.findViewById<RecyclerView>(R.id.rvAlerts).adapter!!.itemCount)
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.tvNoAlerts).visibility)
    }
}
