/*
 * Tests the travel summary that MainActivity's menu opens. open() starts the server, opens the
 * screen and waits for the five rows of the default load. awaitRows waits until no dialog is
 * showing and the list has the given count. The tests pick a date range and follow a row to
 * TravelDetail, check that a range picked while the first load is held replaces it, narrow the
 * rows with the filter dialog and the toolbar search, and check that branches need a company
 * first.
 */
package com.taltator.flitrack.vts.reports.travel

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.main.MainActivity
import com.taltator.flitrack.vts.widgets.TrackingFilterContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class TravelSummaryFragmentTest {

    private lateinit var server: FleetServer
    private lateinit var main: MainActivity
    /**
     * The list is kept in a field because awaitRows and numbers() read it after open() returns.
     */
    private lateinit var list: RecyclerView

    private fun open() {
        server = AppSession.start(RuntimeEnvironment.getApplication())
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_travel_summary)
        list = main.findViewById(R.id.rvTravelSummary)
        awaitRows(5)
    }

    private fun awaitRows(count: Int) {
        // getLatestDialog() must not be null here. A dialog is assumed to have been shown by the
        // time this runs.
        Screens.waitUntil("$count rows") { !ShadowDialog.getLatestDialog().isShowing && list.adapter?.itemCount == count }
        Screens.settle()
    }

    @After
    fun stop() = server.close()

    private fun numbers() = Screens.rowTexts(list).map { it.substringBefore(" |") }

    @Test
    fun theRangesSummaryAndARowsDetail() {
        open()
        // The default load sends an empty title, while a range picked from the calendar sends
        // "Filter".
        assertEquals("", server.last("getTravelSummary")!!["title"])
        main.findViewById<View>(R.id.dateRangeView).performClick()
        Screens.pickRange(Screens.day(1, 0, 0), Screens.day(1, 23, 59))
        // The new range also yields five rows. Waiting for its request first keeps the old rows
        // from passing awaitRows.
        Screens.waitUntil("the new range") { server.last("getTravelSummary")!!["title"] == "Filter" }
        awaitRows(5)
        val truck = Screens.rowTexts(list).first { it.startsWith("MH12AB1234") }
        assertTrue(truck, truck.contains("3 trips"))

        // The row is found by its vehicle number in the current order, not by a fixed position.
        Screens.clickRow(list, numbers().indexOf("MH12AB1234"))
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(TravelDetail::class.java.name, detail.component!!.className)
        assertEquals("km", detail.getStringExtra(ExtraKeys.SPEED_UNIT))
        val screen = Robolectric.buildActivity(TravelDetail::class.java, detail).setup().get()
        val stops = screen.findViewById<RecyclerView>(R.id.rvTravelDetail)
        // The detail screen requests the daily travel of the same vehicle and shows its three
        // stops.
        Screens.waitUntil("the detail rows") { stops.adapter!!.itemCount == 3 }
        assertEquals("1001", server.last("getDailyTravelDetail")!!["vehicleId"])
    }

    @Test
    fun aNewRangeDropsTheRequestStillInFlight() {
        // Requests are held until release(). The expected list has one "Filter" entry, so the
        // default-range request started on opening must never reach the server.
        Screens.holdingRequests { release ->
            server = AppSession.start(RuntimeEnvironment.getApplication())
            main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Screens.menu(main, R.id.menu_travel_summary)
            list = main.findViewById(R.id.rvTravelSummary)
            main.findViewById<View>(R.id.dateRangeView).performClick()
            Screens.pickRange(Screens.day(1, 0, 0), Screens.day(1, 23, 59))
            release()
            awaitRows(5)
            assertEquals(listOf("Filter"), server.received.filter { it["action"] == "getTravelSummary" }.map { it["title"] })
        }
    }

    private fun section(id: Int) = ShadowDialog.getLatestDialog().findViewById<TrackingFilterContainer>(id)

    /** Opens a filter section and ticks its rows named [names]. */
    private fun choose(sectionId: Int, vararg names: String) {
        section(sectionId).performClick()
        val rows = section(sectionId).findViewById<RecyclerView>(R.id.rvFilter)
        // clickRow needs attached row views, not just adapter items, so both counts must be above
        // zero.
        Screens.waitUntil("the section's rows") { rows.adapter!!.itemCount > 0 && rows.childCount > 0 }
        val texts = Screens.rowTexts(rows)
        // The texts are read once before any tap. A name that is missing gives index -1.
        names.forEach { Screens.clickRow(rows, texts.indexOf(it)) }
    }

    @Test
    fun theFilterAndTheSearchNarrowTheSummary() {
        open()
        Screens.menu(main, R.id.menu_filter)
        choose(R.id.layFilterCompany, "Northwind Logistics")
        choose(R.id.layFilterBranch, "Pune Depot")
        choose(R.id.layFilterGroupBy, "Heavy Trucks")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnApply).performClick()
        // Only the two vehicles of the chosen group remain. The request sends that group as
        // groupId "101".
        awaitRows(2)
        assertEquals("101", server.last("getTravelSummary")!!["groupId"])
        assertEquals(listOf("MH12AB1234", "MH12CD5678"), numbers())

        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).actionView as SearchView
        // With submit false the query is only typed, so the list must narrow as the text changes.
        search.setQuery("cd56", false)
        Screens.settle()
        assertEquals(listOf("MH12CD5678"), numbers())
        search.setQuery("zz", false)
        Screens.settle()
        assertTrue(Screens.shown(main.findViewById(R.id.tvNoData)))
        assertEquals(main.getString(R.string.no_data), main.findViewById<TextView>(R.id.tvNoData).text.toString())
    }

    @Test
    fun branchesNeedACompanyFirst() {
        open()
        Screens.menu(main, R.id.menu_filter)
        section(R.id.layFilterBranch).performClick()
        Screens.settle()
        assertEquals(main.getString(R.string.please_select_company), ShadowToast.getTextOfLatestToast())
        // The toast appears and no branch request is sent while no company is chosen.
        assertNull(server.last("getBranch"))
    }
}
