/*
 * Walks the add-GPS-device form, starting from the main screen's device list, against a stub
 * server for user 101. openAddScreen opens the devices menu, waits for the list, then uses the add
 * menu and builds AddDeviceActivity from the intent MainActivity started for a result. It then
 * waits for the company and time-zone spinners to load. The tests fill the form with choose and
 * type and save from the menu. On success, RESULT_OK goes back to MainActivity through the kept
 * addIntent and the list must reload with the new device; on mismatched passwords nothing is sent
 * and the screen stays open.
 */
package com.taltator.flitrack.vts.main.gpsdevice

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class AddDeviceActivityTest {

    private lateinit var server: FleetServer
    /**
     * main, devices and addIntent are kept from openAddScreen so a test can deliver the result
     * back and reread the list.
     */
    private lateinit var main: MainActivity
    private lateinit var devices: RecyclerView
    private lateinit var addIntent: Intent

    private fun openAddScreen(): AddDeviceActivity {
        server = AppSession.start(RuntimeEnvironment.getApplication(), "101")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_gps_devices)
        devices = main.findViewById(R.id.rvGPSDevice)
        Screens.waitUntil("the devices") { devices.adapter!!.itemCount > 0 }
        Screens.menu(main, R.id.menu_add)
        // The request intent is kept because receiveResult must be given the same intent to match
        // it to this launch.
        addIntent = shadowOf(main).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(AddDeviceActivity::class.java, addIntent).setup().get()
        Screens.waitUntil("the companies and time zones") {
            // Five companies and three time zones are what the stub data is expected to yield.
            add.findViewById<Spinner>(R.id.sp_company).adapter.count == 5 &&
                add.findViewById<Spinner>(R.id.sp_time_zone).adapter.count == 3
        }
        return add
    }

    @After
    fun stop() = server.close()

    /** Picks the spinner's entry named [name], once the spinner has it. */
    private fun choose(add: Activity, spinnerId: Int, name: String) {
        val spinner = add.findViewById<Spinner>(spinnerId)
        // Waits first because an entry may not be in the adapter yet; items are matched by
        // toString, and the first match is the one selected.
        Screens.waitUntil("$name in the list") { (0 until spinner.adapter.count).any { spinner.adapter.getItem(it).toString() == name } }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == name })
        Screens.settle()
    }

    private fun type(add: Activity, id: Int, text: String) = add.findViewById<EditText>(id).setText(text)

    @Test
    fun aNewDeviceIsSavedAndListed() {
        val add = openAddScreen()
        choose(add, R.id.sp_company, "Northwind Logistics")
        choose(add, R.id.sp_branch, "Mumbai Hub")
        choose(add, R.id.sp_user, "mumbai.supervisor")
        type(add, R.id.ed_vehicle_number, "MH12NW4321")
        type(add, R.id.ed_vehicle_name, "Van 2")
        type(add, R.id.ed_sim_number, "9876500099")
        type(add, R.id.ed_imei_number, "356938035649999")
        val model = add.findViewById<AutoCompleteTextView>(R.id.act_device_model)
        Screens.waitUntil("the device models") { model.adapter.count == 2 }
        // The listener is called directly with position 1 and id 1 and a null parent, choosing the
        // second of the two models.
        model.onItemClickListener.onItemClick(null, model, 1, 1)
        val ports = add.findViewById<RecyclerView>(R.id.rv_port_allocation)
        Screens.waitUntil("the model's ports") { ports.adapter!!.itemCount == 2 }
        add.findViewById<View>(R.id.btn_port_allocation).performClick()
        Screens.settle()
        // The first port row's spinner is set to its second entry before img_select_port confirms
        // the allocation.
        ports.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Spinner>(R.id.spPort).setSelection(1)
        Screens.settle()
        add.findViewById<View>(R.id.img_select_port).performClick()
        choose(add, R.id.sp_time_zone, "(GMT+04:00) Asia/Dubai")

        Screens.menu(add, R.id.menu_save)
        // The save goes through the server, so the test waits for the activity to finish rather
        // than asserting at once.
        Screens.waitUntil("the save") { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val sent = server.last("addGPSDevice")!!
        assertEquals("12", sent["branchId"])
        // The request carries ids as strings: 12 for the picked branch and 8 for the second device
        // model.
        assertEquals("8", sent["deviceModelId"])

        // Stands in for onActivityResult on MainActivity; the reload is expected to leave six
        // items.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null)
        Screens.waitUntil("the new device in the list") { devices.adapter!!.itemCount == 6 }
        Screens.settle()
        // The new row, last in the list, shows the vehicle number and the model name.
        assertEquals("MH12NW4321 | GT-06", Screens.rowTexts(devices).last())
    }

    @Test
    fun aNewUserNeedsMatchingPasswords() {
        val add = openAddScreen()
        choose(add, R.id.sp_company, "Northwind Logistics")
        choose(add, R.id.sp_branch, "Pune Depot")
        choose(add, R.id.sp_user, "New user")
        // Choosing the "New user" entry must reveal the panel with login and password fields.
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.panel_add_user).visibility)
        type(add, R.id.ed_vehicle_number, "MH12NW4321")
        type(add, R.id.ed_vehicle_name, "Van 2")
        type(add, R.id.ed_sim_number, "9876500099")
        type(add, R.id.ed_imei_number, "356938035649999")
        type(add, R.id.ed_login_id, "pune.driver")
        type(add, R.id.ed_password, "secret1")
        type(add, R.id.ed_retype_password, "secret2")

        Screens.menu(add, R.id.menu_save)
        Screens.settle()
        // The mismatch is reported by toast, no addGPSDevice request is recorded, and the activity
        // does not finish.
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast())
        assertNull(server.last("addGPSDevice"))
        assertFalse(add.isFinishing)
    }
}
