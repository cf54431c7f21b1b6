/*
 * Robolectric tests cover the temperature reports: the summary opened from MainActivity's menu, a
 * sensor's detail screen and the day summary screen. open() starts a session, can make one server
 * action fail, opens the summary and waits for its first request to be answered. pickLastTwoDays
 * picks a new range through the date-range view. openFirstSensor goes on from there to build the
 * detail screen from the intent the first summary row started. Tests check the server requests'
 * fields and the rows each screen lists, and stop() closes the server after each test.
 */
package com.taltator.flitrack.vts.masterreport.temprature

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class TemperatureReportsTest {

    private lateinit var server: FleetServer
    private lateinit var main: MainActivity
    private lateinit var summary: RecyclerView

    /** The temperature summary from the launcher's menu, for today. */
    private fun open(failing: String? = null) {
        server = AppSession.start(RuntimeEnvironment.getApplication())
        // The failure is set before MainActivity is built, so the very first summary request
        // already fails.
        failing?.let { server.failAction(it) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_temperature)
        summary = main.findViewById(R.id.rvTemperatureSummary)
        // Waits for the request to have reached the server and for the screen to report loading
        // finished, so the answer has been shown.
        Screens.waitUntil("the first answer") { server.last("getMobileTemperatureSummary") != null && Screens.loaded() }
        Screens.settle()
    }

    /** The last two days, picked through the date-range view. */
    private fun pickLastTwoDays() {
        main.findViewById<View>(R.id.dateRangeView).performClick()
        // Two days back at 00:00 to one day back at 23:59, the range the helper's doc comment
        // calls the last two days.
        Screens.pickRange(Screens.day(2, 0, 0), Screens.day(1, 23, 59))
        // The stub holds three sensors with readings in this range.
        Screens.waitUntil("the sensors") { summary.adapter!!.itemCount == 3 }
        Screens.settle()
    }

    /** The detail screen of the summary's first row, once its picker has been closed. */
    private fun openFirstSensor(): MasterTemperatureDetailActivity {
        pickLastTwoDays()
        Screens.clickRow(summary, 0)
        // The summary starts the detail screen plainly, not for a result.
        val detail = Robolectric.buildActivity(MasterTemperatureDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Screens.settle()
        return detail
    }

    @After
    fun stop() = server.close()

    @Test
    fun theSensorsOfARangeAndTheSearch() {
        open()
        // no readings today
        assertTrue(Screens.shown(main.findViewById(R.id.tvNoData)))
        pickLastTwoDays()
        // The request for a picked range carries the title "Filter".
        assertEquals("Filter", server.last("getMobileTemperatureSummary")!!["title"])
        assertEquals(
            listOf("MH14EF9012 · Cargo front | Min 3.8, max 7.1, avg 5.0 °C", "MH14EF9012 · Cargo rear | Min 4.5, max 7.9, avg 5.7 °C",
                "MH15GH3456 · Tank | Min 21.5, max 29.5, avg 25.3 °C"),
            Screens.rowTexts(summary)
        )
        // a range without readings shows none of the last range's rows
        main.findViewById<View>(R.id.dateRangeView).performClick()
        Screens.pickRange(Screens.day(5, 0, 0), Screens.day(4, 23, 59))
        // Three summary requests: today's, the two-day range and this empty range. Waiting on the
        // count makes sure the empty answer arrived, not an earlier one.
        Screens.waitUntil("the empty range") { server.received.count { it["action"] == "getMobileTemperatureSummary" } == 3 && Screens.loaded() }
        Screens.settle()
        // The rows of the previous range are cleared, not kept.
        assertEquals(0, summary.adapter!!.itemCount)
        assertTrue(Screens.shown(main.findViewById(R.id.tvNoData)))
        pickLastTwoDays()
        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).actionView as SearchView
        // "tank" matches the sensor named "Tank", so case is ignored and one row is laid out.
        search.setQuery("tank", false)
        Screens.settle()
        assertEquals(1, summary.childCount)
        // A query matching no row shows the no-data view.
        search.setQuery("zz", false)
        Screens.settle()
        assertTrue(Screens.shown(main.findViewById(R.id.tvNoData)))
    }

    @Test
    fun aNewRangeDropsTheRequestStillInFlight() {
        // Requests are held until release() is called, so today's first request is still pending
        // when the new range is picked.
        Screens.holdingRequests { release ->
            server = AppSession.start(RuntimeEnvironment.getApplication())
            main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Screens.menu(main, R.id.menu_temperature)
            summary = main.findViewById(R.id.rvTemperatureSummary)
            main.findViewById<View>(R.id.dateRangeView).performClick()
            Screens.pickRange(Screens.day(2, 0, 0), Screens.day(1, 23, 59))
            release()
            Screens.waitUntil("the sensors") { summary.adapter!!.itemCount == 3 && Screens.loaded() }
            // Only the picked range's request reaches the server: the earlier one still in flight
            // is dropped.
            assertEquals(listOf("Filter"), server.received.filter { it["action"] == "getMobileTemperatureSummary" }.map { it["title"] })
        }
    }

    @Test
    fun withoutDatesASensorsReadingsStartToday() {
        open()
        pickLastTwoDays()
        Screens.clickRow(summary, 0)
        // Removing both date extras leaves the detail screen with no range handed over.
        val intent = shadowOf(main).nextStartedActivity.apply { removeExtra(ExtraKeys.FROM_DATE); removeExtra(ExtraKeys.TO_DATE) }
        Robolectric.buildActivity(MasterTemperatureDetailActivity::class.java, intent).setup()
        Screens.waitUntil("the readings") { server.last("getMobileTemperatureDetail") != null }
        // The readings then start at 00:00:00 of a day.
        assertTrue(server.last("getMobileTemperatureDetail")!!["fromDate"]!!.endsWith(" 00:00:00"))
    }

    @Test
    fun aSensorsReadingsForAPickedRange() {
        open()
        val detail = openFirstSensor()
        // the picker opens on the range handed over, not on today
        assertEquals(Screens.dayText(2), Screens.sheet().findViewById<TextView>(R.id.tvFromDate).text)
        Screens.pickRange(Screens.day(1, 0, 0), Screens.day(1, 23, 59))
        val rows = detail.findViewById<RecyclerView>(R.id.rvTemperatureDetail)
        // One day gives 6 readings, against 12 for the two days kept when the picker is cancelled.
        Screens.waitUntil("one day's readings") { server.last("getMobileTemperatureDetail")!!["title"] == "Filter" && rows.adapter!!.itemCount == 6 }
        assertEquals("MH14EF9012", (detail as AppCompatActivity).supportActionBar!!.title)
    }

    @Test
    fun aReadingsDayShowsItsSensors() {
        open()
        val detail = openFirstSensor()
        // Cancelling keeps the two-day range handed over.
        Screens.sheet().findViewById<View>(R.id.btnPickerCancel).performClick()
        val rows = detail.findViewById<RecyclerView>(R.id.rvTemperatureDetail)
        Screens.waitUntil("the readings") { rows.adapter!!.itemCount == 12 }
        Screens.settle()
        Screens.clickRow(rows, 0)
        // The detail screen starts the day summary with a plain startActivity.
        val intent: Intent = shadowOf(detail).nextStartedActivity
        val day = Robolectric.buildActivity(MasterTemperatureDetailSummaryActivity::class.java, intent).setup().get()
        val sensors = day.findViewById<RecyclerView>(R.id.rvTemperatureDetailSummary)
        Screens.waitUntil("the day's sensors") { sensors.adapter!!.itemCount == 2 }
        // The day summary asks for the vehicle's name as objectName.
        assertEquals("MH14EF9012", server.last("getMobileTemperatureDetailSummary")!!["objectName"])
        assertEquals("MH14EF9012", (day as AppCompatActivity).supportActionBar!!.title)
    }

    @Test
    fun aServerErrorIsReported() {
        // The first summary request fails, so the error dialog shows as soon as the screen opens.
        open("getMobileTemperatureSummary")
        assertEquals(main.getString(R.string.oops_something_wrong_server), Screens.dialogMessage())
    }
}
