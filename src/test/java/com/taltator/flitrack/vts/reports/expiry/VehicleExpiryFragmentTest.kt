/*
 * Tests the vehicle expiry list that MainActivity's menu opens. open() starts the server as a
 * given user id, which picks both the data and the user's level. It then opens the list and waits
 * until the expiry request has arrived and rows exist. The tests check the order and status
 * labels, the status filter dialog together with the search box, the empty view after a failed
 * load, and which support screen the support button opens for each user.
 */
package com.taltator.flitrack.vts.reports.expiry

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.main.MainActivity
import com.taltator.flitrack.vts.main.SupportContactActivity
import com.taltator.flitrack.vts.main.SupportNormalUserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class VehicleExpiryFragmentTest {

    private lateinit var server: FleetServer
    private lateinit var main: MainActivity

    private fun open(userId: String = "101"): RecyclerView {
        server = AppSession.start(RuntimeEnvironment.getApplication(), userId)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_vehicle_expiry)
        val list = main.findViewById<RecyclerView>(R.id.rvVehicleList)
        // The screen must still be open and hold at least one row, not merely have sent the
        // request, before the rows are read.
        Screens.waitUntil("the list") { server.last("getExpiryList") != null && !main.isFinishing && list.adapter!!.itemCount > 0 }
        Screens.settle()
        return list
    }

    @After
    fun stop() = server.close()

    @Test
    fun expiredThenInactiveThenActiveWithStatusesAtTheirBoundaries() {
        // Each row text is split on " | ", and its first and third fields are kept. These are the
        // vehicle number and the status, for example "MH12CD5678 Expired".
        val rows = Screens.rowTexts(open()).map { it.split(" | ").let { r -> r[0] + " " + r[2] } }
        // ends yesterday: expired; today and in 30 days: inactive; in 31 days and later: active
        assertEquals(
            listOf("MH12CD5678 Expired", "MH14EF9012 Inactive license", "MH15GH3456 Inactive license", "MH12AB1234 Active", "MH01JK7890 Active"),
            rows
        )
    }

    @Test
    fun theFilterAndTheSearchNarrowTheList() {
        val list = open()
        Screens.menu(main, R.id.menu_filter)
        val dialog = ShadowDialog.getLatestDialog()
        val boxes = dialog.findViewById<RecyclerView>(R.id.rvFilter)
        (boxes.findViewHolderForAdapterPosition(0)!!.itemView as CheckBox).performClick() // All off
        Screens.settle()
        (boxes.findViewHolderForAdapterPosition(1)!!.itemView as CheckBox).performClick() // Expired
        Screens.settle()
        // After applying, only the expired vehicle is left.
        dialog.findViewById<View>(R.id.btnApplyFilter).performClick()
        Screens.settle()
        assertEquals(listOf("MH12CD5678"), Screens.rowTexts(list).map { it.substringBefore(" |") })

        // "zz" matches no vehicle, so the list is hidden and the empty layout shows in its place.
        main.findViewById<EditText>(R.id.edSearch).setText("zz")
        Screens.settle()
        assertFalse(Screens.shown(list))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layEmpty).visibility)
    }

    @Test
    fun aFailedLoadShowsTheEmptyView() {
        server = AppSession.start(RuntimeEnvironment.getApplication(), "101")
        // The load is set to fail before the activity is built, so the list's very first request
        // fails.
        server.failAction("getExpiryList")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_vehicle_expiry)
        // The wait ends on the error dialog. The empty view must be visible at the same time.
        Screens.waitUntil("the error") { Screens.dialogMessage() != null }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layEmpty).visibility)
    }

    @Test
    fun theSupportButtonFollowsTheUserLevel() {
        open("101") // level 2: the contact screen, not as a sub-user
        main.findViewById<View>(R.id.btnSupport).performClick()
        val contact = shadowOf(main).nextStartedActivity
        assertEquals(SupportContactActivity::class.java.name, contact.component!!.className)
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(contact.getBooleanExtra(ExtraKeys.IS_SUB_USER, true))
        // Each open() starts a new session and overwrites server, so the previous one is closed
        // here. @After closes only the last.
        server.close()

        open("103") // level 4 with support details: the normal user's support screen
        main.findViewById<View>(R.id.btnSupport).performClick()
        assertEquals(SupportNormalUserActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        server.close()

        open("102") // level 5 without support details: no button
        assertFalse(Screens.shown(main.findViewById(R.id.btnSupport)))
    }
}
