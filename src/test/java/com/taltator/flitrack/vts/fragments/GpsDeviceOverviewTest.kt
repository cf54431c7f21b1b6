/*
 * Robolectric tests of the GPS device list reached from the main screen's menu, checked against a
 * server that records each request. open starts a session for a user id, launches MainActivity,
 * picks the menu entry and waits until the adapter holds rows and they are laid out. Each test
 * then reads rows through Screens and asserts on prefs, server requests and started activities,
 * and stop closes the server after every test.
 */
package com.taltator.flitrack.vts.fragments

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.main.MainActivity
import com.taltator.flitrack.vts.main.gpsdevice.AddDeviceActivity
import com.taltator.flitrack.vts.main.gpsdevice.EditGpsDevice
import com.taltator.flitrack.vts.models.GpsDeviceItem
import org.junit.After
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
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class GpsDeviceOverviewTest {

    /**
     * Both are set by open, which every test calls first; stop reads server, so a test that skips
     * open fails there.
     */
    private lateinit var server: FleetServer
    private lateinit var main: MainActivity

    /** Logs in as [userId] and opens "GPS devices" from the launcher's menu, as a user does. */
    fun open(userId: String): RecyclerView {
        server = AppSession.start(RuntimeEnvironment.getApplication(), userId)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_gps_devices)
        val list = main.findViewById<RecyclerView>(R.id.rvGPSDevice)
        // This waits on the adapter's count, not on laid-out children; the settle after it lets
        // the layout pass add the row views.
        Screens.waitUntil("the devices") { list.adapter!!.itemCount > 0 }
        Screens.settle()
        return list
    }

    @After
    fun stop() = server.close()

    private fun menuItem(id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun severalProjectsOfferTheFilterAndAPickReloadsTheDevices() {
        val list = open("101")
        // User 101's five rows, each row's texts joined with " | ", two texts per row here.
        assertEquals(
            listOf("MH12AB1234 | TK-103", "MH12CD5678 | TK-103", "MH14EF9012 | GT-06", "MH15GH3456 | TK-103", "MH01JK7890 | GT-06"),
            Screens.rowTexts(list)
        )
        assertTrue(menuItem(R.id.menu_filter).isVisible)

        Screens.menu(main, R.id.menu_filter)
        val projects = main.findViewById<RecyclerView>(R.id.rvProjectFilter)
        Screens.settle()
        assertTrue(Screens.shown(projects))
        assertEquals(listOf("Vehicle Tracking", "Personal Tracking"), Screens.rowTexts(projects))

        Screens.clickRow(projects, 1)
        // Two getGpsDeviceData requests are expected: the first load plus the one caused by
        // picking the second project.
        Screens.waitUntil("the reload") { server.received.count { it["action"] == "getGpsDeviceData" } == 2 }
        assertEquals("21", AppPrefs.getInstance(main).projectId)
        assertFalse(Screens.shown(projects))
    }

    @Test
    fun aSingleProjectIsChosenWithoutTheFilter() {
        val list = open("102")
        // substringBefore keeps only each row's first text, so this check ignores the second.
        assertEquals(listOf("MH12AB1234", "MH12CD5678", "MH14EF9012"), Screens.rowTexts(list).map { it.substringBefore(" |") })
        assertEquals("21", AppPrefs.getInstance(main).projectId)
        assertFalse(menuItem(R.id.menu_filter).isVisible)
    }

    @Test
    fun searchNarrowsTheListAndSaysWhenNothingMatches() {
        val list = open("101")
        val search = main.findViewById<EditText>(R.id.edSearch)
        val noData = main.findViewById<View>(R.id.tvNoDataAvailableDevice)

        // Neither text shown in a row contains "pune", so the search matches on a field beyond
        // those the rows display.
        search.setText("pune")
        Screens.settle()
        assertEquals(listOf("MH12AB1234", "MH12CD5678"), Screens.rowTexts(list).map { it.substringBefore(" |") })
        assertFalse(Screens.shown(noData))

        search.setText("zz99")
        Screens.settle()
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(Screens.shown(noData))
    }

    @Test
    fun aRowOpensItsDeviceForEditingAndAddOpensTheAddScreen() {
        val list = open("101")
        // a tap between a change of the list and its next layout is ignored
        val row = list.getChildAt(2)
        list.adapter!!.notifyDataSetChanged()
        row.performClick()
        assertNull(shadowOf(main).nextStartedActivityForResult)
        Screens.settle()

        Screens.clickRow(list, 2)
        val edit = shadowOf(main).nextStartedActivityForResult
        assertEquals(EditGpsDevice::class.java.name, edit.intent.component!!.className)
        // The third row, position 2, carries device 503 in its serialized GpsDeviceItem extra.
        assertEquals("503", (edit.intent.getSerializableExtra("GpsDeviceItem") as GpsDeviceItem).gpsDeviceId)

        Screens.menu(main, R.id.menu_add)
        val add = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddDeviceActivity::class.java.name, add.intent.component!!.className)
    }
}
