/*
 * Tests the daily travel report that MainActivity's menu opens. open() starts the server, builds
 * MainActivity, chooses the menu item and returns the list of the vehicle dialog. pick() taps a
 * vehicle and waits for the report's progress bar to leave VISIBLE. The tests then read the last
 * request the server received to check its parameters, drive the calendar range picker, follow a
 * row to the stoppage map and check the failure paths. open() starts the server, so each test must
 * call it before @After closes that server.
 */
package com.taltator.flitrack.vts.reports

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.main.MainActivity
import com.taltator.flitrack.vts.main.StoppageMap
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
import run.AppSession
import stubs.server.FleetServer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DailyTravelDetailFragmentTest {

    private lateinit var server: FleetServer
    /**
     * The fragment is hosted by this activity, so pick() and the tests look up its views and its
     * started intents through main.
     */
    private lateinit var main: MainActivity

    /** Daily travel from the launcher's menu; the vehicle dialog opens with the user's vehicles. */
    private fun open(): RecyclerView {
        server = AppSession.start(RuntimeEnvironment.getApplication())
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_daily_travel)
        Screens.waitUntil("the vehicle dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        Screens.settle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.rvObject)
    }

    @After
    fun stop() = server.close()

    private fun pick(vehicles: RecyclerView, position: Int) {
        Screens.clickRow(vehicles, position)
        // The wait ends when the progress bar is GONE or INVISIBLE, since any state other than
        // VISIBLE ends it.
        Screens.waitUntil("the report") { main.findViewById<View>(R.id.pb_report_detail).visibility != View.VISIBLE }
    }

    /**
     * Formats the instant that Screens.day gives for these arguments, using the pattern and the
     * Asia/Kolkata zone, so the expected strings do not depend on the JVM's default zone. With
     * "dd-MM-yyyy" and back 0 it yields today's date, and the tests append the time part that the
     * request carries.
     */
    private fun day(pattern: String, back: Int, hour: Int, minute: Int) =
        SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }
            .format(Screens.day(back, hour, minute).time)

    @Test
    fun aPickedVehicleGetsTodaysReport() {
        val vehicles = open()
        assertEquals(5, vehicles.adapter!!.itemCount)
        // Typing "ab12" narrows the five vehicles to the single one whose number contains it,
        // ignoring case as the expectation shows.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edVehicle).setText("ab12")
        Screens.settle()
        assertEquals(listOf("MH12AB1234"), Screens.rowTexts(vehicles))

        pick(vehicles, 0)
        val asked = server.last("getDailyTravelDetail")!!
        assertEquals("1001", asked["vehicleId"])
        // The default range covers the whole picked day: fromDate at 00:00:00 and toDate at
        // 23:59:00, not 23:59:59.
        assertEquals(day("dd-MM-yyyy", 0, 0, 0) + " 00:00:00", asked["fromDate"])
        assertEquals(day("dd-MM-yyyy", 0, 0, 0) + " 23:59:00", asked["toDate"])
        assertEquals("MH12AB1234", (main as AppCompatActivity).supportActionBar!!.title)
        // the data set has no trips today
        assertTrue(Screens.shown(main.findViewById(R.id.tvNoData)))
    }

    @Test
    fun aDateRangeReloadsAndARowShowsTheStopOnTheMap() {
        pick(open(), 0)
        Screens.menu(main, R.id.menu_calendar)
        Screens.pickRange(Screens.day(1, 0, 0), Screens.day(1, 23, 59))
        val list = main.findViewById<RecyclerView>(R.id.rvDailyTravel)
        Screens.waitUntil("the rows") { list.adapter!!.itemCount == 3 }
        Screens.settle()
        // A range picked from the calendar sends the title "Filter". The default load in the
        // travel summary test sends an empty title instead.
        assertEquals("Filter", server.last("getDailyTravelDetail")!!["title"])
        val rows = Screens.rowTexts(list)
        assertEquals(day("dd-MM-yyyy", 1, 9, 0) + " 09:00:00", rows[0].substringBefore(" |"))
        assertTrue(rows[0], rows[0].contains("Hinjewadi, Pune"))
        assertTrue(rows[2], rows[2].contains("Hadapsar, Pune"))

        // The second row is tapped, and its intent must carry the stop's location name and
        // latitude.
        Screens.clickRow(list, 1)
        val map = shadowOf(main).nextStartedActivity
        assertEquals(StoppageMap::class.java.name, map.component!!.className)
        assertEquals("Chakan MIDC", map.getStringExtra("location"))
        assertEquals(18.7603, map.getDoubleExtra("latitude", 0.0), 1e-4)
    }

    @Test
    fun aRangeOverSevenDaysIsRefused() {
        pick(open(), 0)
        // The request count is taken before the picker opens. An unchanged count afterwards proves
        // that the refused range sent nothing.
        val asked = server.received.size
        Screens.menu(main, R.id.menu_calendar)
        val sheet = ShadowDialog.getLatestDialog()
        // The range runs from 9 days back at 00:00 to 1 day back at 23:59, which is more than
        // seven days. So the sheet stays open with the error and no request is made.
        Screens.pickRange(Screens.day(9, 0, 0), Screens.day(1, 23, 59))
        assertEquals("Please choose a range of at most 7 days", sheet.findViewById<android.widget.TextView>(R.id.tvRangeError).text.toString())
        assertTrue(sheet.isShowing)
        assertEquals(asked, server.received.size)
    }

    @Test
    fun leavingBeforeTheRequestFailsIsQuiet() {
        val vehicles = open()
        // With the server closed the request can only fail. The fragment is removed with commitNow
        // before that failure arrives, and the sleeps with settle() give the failure time to come
        // back to a fragment that is gone.
        server.close()
        vehicles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        main.supportFragmentManager.run { beginTransaction().remove(findFragmentById(R.id.container)!!).commitNow() }
        repeat(3) { Thread.sleep(100); Screens.settle() }
        assertNull(Screens.dialogMessage())
    }

    @Test
    fun aServerErrorIsReported() {
        val vehicles = open()
        // The action is set to fail before the vehicle is picked, so the very first report request
        // already gets the error.
        server.failAction("getDailyTravelDetail")
        pick(vehicles, 0)
        Screens.waitUntil("the message") { Screens.dialogMessage() != null }
        assertEquals(main.getString(R.string.oops_something_wrong_server), Screens.dialogMessage())
    }
}
