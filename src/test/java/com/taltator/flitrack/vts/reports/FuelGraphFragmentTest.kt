/*
 * Tests the fuel graph that MainActivity's menu opens, with the chart drawn by the LineChart stub.
 * openAndPickFirstVehicle starts the server, can make one action fail, opens the screen and picks
 * the first vehicle of the dialog. It returns the chart once the chart request has arrived. One
 * test picks a day, taps the chart and compares the detail panel with the FuelGraphData carried by
 * the tapped entry. The other test checks what a failed request leaves on screen.
 */
package com.taltator.flitrack.vts.reports

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.main.MainActivity
import com.taltator.flitrack.vts.models.FuelGraphData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class FuelGraphFragmentTest {

    private lateinit var server: FleetServer
    private lateinit var main: MainActivity

    /** The fuel graph from the launcher's menu, and the first vehicle of its dialog picked. */
    private fun openAndPickFirstVehicle(failingAction: String? = null): LineChart {
        server = AppSession.start(RuntimeEnvironment.getApplication())
        // The failure is registered before MainActivity is built, so the first chart request
        // already fails.
        failingAction?.let { server.failAction(it) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_fuel_graph)
        Screens.waitUntil("the vehicle dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        Screens.settle()
        val vehicles = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvObject)
        // only the vehicles with a fuel sensor
        assertEquals(listOf("MH12AB1234", "MH15GH3456"), Screens.rowTexts(vehicles))
        // The first row here is MH12AB1234, the vehicle whose data the range test checks.
        Screens.clickRow(vehicles, 0)
        Screens.waitUntil("the chart request") { server.last("getChartData") != null }
        Screens.settle()
        return main.findViewById(R.id.chart)
    }

    @After
    fun stop() = server.close()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun theRangesChartAndATappedPointsDetails() {
        val chart = openAndPickFirstVehicle()
        Screens.menu(main, R.id.menu_calendar)
        Screens.pickRange(Screens.day(2, 0, 0), Screens.day(2, 23, 59))
        // A null data object or data set counts as 0 entries. The wait ends only once the first
        // set holds exactly 48 entries for the picked day.
        Screens.waitUntil("the chart") { (chart.data?.getDataSetByIndex(0)?.entries?.size ?: 0) == 48 }
        assertEquals("Filter", server.last("getChartData")!!["title"])

        // a tap at the right edge picks the day's last reading
        chart.layout(0, 0, 1000, 600)
        val now = SystemClock.uptimeMillis()
        // The stub acts only on ACTION_UP, but a DOWN is sent first so the pair reads as a full
        // tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 999f, 300f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 999f, 300f, 0))
        val last = (chart.data as LineData).getDataSetByIndex(0).entries.last().data as FuelGraphData
        assertEquals(last.fuel, text(R.id.tvFuel))
        assertEquals(last.time, text(R.id.tvSelectedFuelData))
        // truck 1 refuelled 60 l at noon and then drove on: its evening level is below its morning one
        val first = (chart.data as LineData).getDataSetByIndex(0).entries.first().data as FuelGraphData
        // Starting from the morning level, a 60 l refuel would give first + 60. The evening
        // reading must be below that, which shows consumption after the refuel.
        assertTrue(last.fuel.toFloat() < first.fuel.toFloat() + 60)
        // within its trips the truck has speed
        assertTrue((chart.data as LineData).getDataSetByIndex(0).entries.any { (it.data as FuelGraphData).run { ignition == 1 && speed.toInt() > 0 } })
        // its own speed unit, not that of the last vehicle listed
        assertEquals(last.speed + " km/h", main.findViewById<View>(R.id.panelSpeed).findViewById<TextView>(R.id.tvFuelTooltipValue).text.toString())
        assertEquals("OFF", main.findViewById<View>(R.id.panelIgnition).findViewById<TextView>(R.id.tvFuelTooltipValue).text.toString())
    }

    @Test
    fun aServerErrorEndsTheLoading() {
        val chart = openAndPickFirstVehicle("getChartData")
        Screens.settle()
        // A failed request must leave no loading dialog showing, with the chart hidden and the
        // no-data text shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, chart.visibility)
        assertTrue(Screens.shown(main.findViewById(R.id.tvChartNoData)))
    }
}
