/*
 * Robolectric tests drive the GPS device edit screen against a stub fleet server and check what is
 * sent when the device is saved. Every test starts with openFirstDevice. It starts a session for
 * user "101", opens the device list from MainActivity's menu and taps the first row. It then
 * builds EditGpsDevice from the intent the list started for a result. The server, main activity,
 * list and intent are kept in fields so that later steps and the @After close can reach them. A
 * test edits fields, saves through the options menu and reads the last "editGPSDevice" request the
 * server received.
 */
package com.taltator.flitrack.vts.main.gpsdevice

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.main.MainActivity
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
import org.robolectric.shadows.ShadowToast
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class EditGpsDeviceTest {

    /**
     * Set only by openFirstDevice, so every test must call it first: stop() closes this field and
     * would throw on an uninitialised lateinit otherwise.
     */
    private lateinit var server: FleetServer
    private lateinit var main: MainActivity
    private lateinit var devices: RecyclerView
    /**
     * Kept so the edit result can be delivered back to MainActivity paired with the same request
     * intent.
     */
    private lateinit var editIntent: Intent

    /** The device list, then a tap on the first device: its edit screen, once it has loaded. */
    private fun openFirstDevice(failing: String? = null): EditGpsDevice {
        server = AppSession.start(RuntimeEnvironment.getApplication(), "101")
        failing?.let { server.failAction(it) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screens.menu(main, R.id.menu_gps_devices)
        devices = main.findViewById(R.id.rvGPSDevice)
        Screens.waitUntil("the devices") { devices.adapter!!.itemCount > 0 }
        Screens.settle()
        Screens.clickRow(devices, 0)
        // The tap started the edit screen for a result, so building it from this intent gives it
        // the extras the list passed.
        editIntent = shadowOf(main).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(EditGpsDevice::class.java, editIntent).setup().get()
        val ports = edit.findViewById<RecyclerView>(R.id.rv_port_allocation)
        Screens.waitUntil("the ports and time zones") {
            // Both lists must be loaded before the test acts. With any failing action the time
            // zone spinner is expected to stay empty (0 entries) instead of holding 3.
            ports.adapter!!.itemCount == 3 && edit.findViewById<Spinner>(R.id.sp_time_zone).adapter.count == (if (failing == null) 3 else 0)
        }
        Screens.settle()
        return edit
    }

    @After
    fun stop() = server.close()

    /**
     * Reads a view's text as a String so it can be compared with assertEquals.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun prefilledDeviceIsSavedAndTheListShowsTheChange() {
        val edit = openFirstDevice()
        // These values are what the stub server holds for the first device in the list.
        assertEquals("MH12AB1234", text(edit, R.id.ed_vehicle_number))
        assertEquals("356938035643809", text(edit, R.id.ed_imei_number))
        assertEquals("Pune Depot", text(edit, R.id.tv_location))
        assertEquals("31-12-2027", text(edit, R.id.tv_expire_date))
        // The port button shows how many ports are chosen: two are saved, and the AC row below
        // reads "Select" because it has none.
        assertEquals("2", text(edit, R.id.btn_port_allocation))
        val zones = edit.findViewById<Spinner>(R.id.sp_time_zone)
        assertEquals("(GMT+05:30) Asia/Kolkata", zones.selectedItem.toString())

        // the port sheet holds the model's ports, the saved ones chosen
        edit.findViewById<View>(R.id.btn_port_allocation).performClick()
        Screens.settle()
        val sheet = BottomSheetBehavior.from(edit.findViewById<View>(R.id.view_port_specification))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        val ports = edit.findViewById<RecyclerView>(R.id.rv_port_allocation)
        assertEquals(listOf("IGNITION | DIN 1", "AC | Select", "FUEL | AIN 1"), Screens.rowTexts(ports))
        // Picks entry 2 of the AC row's spinner. Applying the sheet then raises the count on the
        // button from 2 to 3.
        ports.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Spinner>(R.id.spPort).setSelection(2)
        Screens.settle()
        edit.findViewById<View>(R.id.img_select_port).performClick()
        Screens.settle()
        assertEquals("3", text(edit, R.id.btn_port_allocation))

        // a blocked character among the typed ones is dropped
        edit.findViewById<EditText>(R.id.ed_vehicle_number).setText("MH12ZZ\$0001")
        // Spinner position 1 is sent as timeZoneId "2" and reads back as Asia/Dubai once the
        // device is reopened.
        zones.setSelection(1)
        Screens.settle()
        Screens.menu(edit, R.id.menu_save)
        Screens.waitUntil("the save") { edit.isFinishing }

        val saved = server.last("editGPSDevice")!!
        assertEquals("MH12ZZ0001", saved["vehicleNo"])
        assertEquals("2", saved["timeZoneId"])
        assertEquals("Device data updated successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)

        // back in the list, which reloads from the server
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // firstOrNull keeps the wait from throwing while the list is briefly empty during the
        // reload.
        Screens.waitUntil("the reload") { Screens.rowTexts(devices).firstOrNull()?.startsWith("MH12ZZ0001") == true }

        val reopened = openFirstDeviceAgain()
        assertEquals("(GMT+04:00) Asia/Dubai", reopened.findViewById<Spinner>(R.id.sp_time_zone).selectedItem.toString())
        assertEquals("3", text(reopened, R.id.btn_port_allocation))
    }

    /**
     * Reuses the main activity and list from the earlier open. It waits only for the time zones
     * because the ports were already checked.
     */
    private fun openFirstDeviceAgain(): EditGpsDevice {
        Screens.clickRow(devices, 0)
        val edit = Robolectric.buildActivity(EditGpsDevice::class.java, shadowOf(main).nextStartedActivityForResult.intent)
            .setup().get()
        Screens.waitUntil("the time zones") { edit.findViewById<Spinner>(R.id.sp_time_zone).adapter.count == 3 }
        Screens.settle()
        return edit
    }

    @Test
    fun withoutTheTimeZoneListTheDevicesOwnZoneIsSaved() {
        // With the zone list failing, the spinner is empty, so the save falls back to the zone id
        // the device was loaded with ("1", Asia/Kolkata).
        val edit = openFirstDevice("getTimeZoneData")
        Screens.menu(edit, R.id.menu_save)
        Screens.waitUntil("the save") { edit.isFinishing }
        assertEquals("1", server.last("editGPSDevice")!!["timeZoneId"])
    }

    @Test
    fun anEmptyVehicleNumberIsRefused() {
        val edit = openFirstDevice()
        val vehicleNumber = edit.findViewById<EditText>(R.id.ed_vehicle_number)
        // Only spaces count as empty, so the vehicle number is trimmed before it is checked.
        vehicleNumber.setText("  ")
        Screens.menu(edit, R.id.menu_save)
        Screens.settle()
        assertEquals("Please enter the vehicle number", vehicleNumber.error.toString())
        // A refused save sends no request at all.
        assertNull(server.last("editGPSDevice"))
        assertFalse(edit.isFinishing)
    }

    @Test
    fun aServerFailureOnSaveIsReportedAndTheScreenStays() {
        val edit = openFirstDevice()
        // The failure is set after the screen has loaded, so only the save request fails.
        server.failAction("editGPSDevice")
        Screens.menu(edit, R.id.menu_save)
        Screens.waitUntil("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(edit.getString(R.string.oops_something_wrong_server), ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
        // The stored data still holds the old vehicle number, so a failed save changes nothing on
        // the server.
        assertTrue(server.data.toString().contains("MH12AB1234"))
    }
}
