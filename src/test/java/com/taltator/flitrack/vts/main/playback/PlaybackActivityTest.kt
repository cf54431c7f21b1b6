/*
 * Robolectric tests of PlaybackActivity, which replays a vehicle's trips on an osmdroid MapView.
 * Each test logs in through @Before and calls open(), which builds the activity for vehicle 1001
 * and waits for its first, empty load of today. pickRange then drives the range sheet's four
 * pickers and waits until both the request for the new range and the shown trip total match.
 * Assertions classify map markers by the type in their PlayBackMarkerDetail, where a null type is
 * the vehicle. They count enabled markers as shown, and hidden markers stay in the overlays.
 * Playback timing is advanced by idling the main looper for a given number of milliseconds.
 */
package com.taltator.flitrack.vts.main.playback

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonParser
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.models.PlayBackMarkerDetail
import com.taltator.flitrack.vts.widgets.FullScreenFilterDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import run.AppSession
import stubs.server.FleetServer
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class PlaybackActivityTest {

    private lateinit var server: FleetServer
    /**
     * All expected times are built in this zone. For example, millis(yesterday, 0, 0) is local
     * midnight in Asia/Kolkata as epoch milliseconds.
     */
    private val zone = ZoneId.of("Asia/Kolkata")
    /**
     * Fixed when the test instance is created, relative to the current date in that zone.
     */
    private val yesterday = LocalDate.now(zone).minusDays(1)

    @Before
    fun login() {
        server = AppSession.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = server.close()

    /** Opens the playback of vehicle 1001 as the live tracking screen does; it first loads today, which has no trips. */
    private fun open(): Pair<PlaybackActivity, MapView> {
        // The last test builds its intent with only the vehicle id, so these extra keys are not
        // required to start the screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra("vehicleId", 1001).putExtra("vehicletype", "Truck").putExtra(ExtraKeys.SPEED_UNIT, "km/h")
        val activity = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
        // Today has no trips, so a total of "0" marks the end of the first load.
        Screens.waitUntil("today's playback") { text(activity, R.id.tvTotalTripValue) == "0" }
        // The map is the first child of mapContainer. The cast throws if anything else sits there.
        return activity to activity.findViewById<ViewGroup>(R.id.mapContainer).getChildAt(0) as MapView
    }

    private fun text(activity: PlaybackActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Takes the start of the given minute: hour 23, minute 59 gives 23:59:00.000 local time.
     */
    private fun millis(day: LocalDate, hour: Int, minute: Int) = day.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()

    /** Answers the date or time picker that is open, with OK. */
    private fun answer(date: LocalDate? = null, hour: Int = 0, minute: Int = 0) {
        // A when without else: if the latest dialog is neither picker, nothing is set and only the
        // OK click below runs. A date picker needs a non-null date.
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is DatePickerDialog -> dialog.updateDate(date!!.year, date.monthValue - 1, date.dayOfMonth)
            is TimePickerDialog -> dialog.updateTime(hour, minute)
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.settle()
    }

    /** Picks [from] 00:00 to [to] 23:59 in the range picker and waits for the totals of the new range. */
    private fun pickRange(activity: PlaybackActivity, from: LocalDate, to: LocalDate, trips: String) {
        activity.findViewById<View>(R.id.panelStartDateAndTime).performClick()
        Screens.settle()
        // Takes the last BottomSheetDialog, because sheets shown earlier can still be in the shown
        // list.
        val sheet = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().last()
        // Opening the sheet already shows the from-date picker, so the first answer needs no
        // click.
        answer(from)
        sheet.findViewById<View>(R.id.tvFromTime)!!.performClick()
        answer(hour = 0, minute = 0)
        sheet.findViewById<View>(R.id.tvToDate)!!.performClick()
        answer(to)
        sheet.findViewById<View>(R.id.tvToTime)!!.performClick()
        answer(hour = 23, minute = 59)
        sheet.findViewById<View>(R.id.btnPickerApply)!!.performClick()
        // Matching fromMillis as well as the total keeps a stale total from the previous range
        // from ending the wait early. For example, the total is already "3" before a second
        // "3"-trip pick.
        Screens.waitUntil("the range's trips") {
            server.last("getTripWisePlayback")!!["fromMillis"] == millis(from, 0, 0).toString() && text(activity, R.id.tvTotalTripValue) == trips
        }
        Screens.settle()
    }

    /**
     * A marker with no relatedObject, or with one of null type, matches type null: that is the
     * vehicle.
     */
    private fun markers(map: MapView, type: String?) =
        map.overlays.filterIsInstance<Marker>().filter { (it.relatedObject as PlayBackMarkerDetail<*>?)?.type == type }

    private fun shown(map: MapView, type: String?) = markers(map, type).count { it.isEnabled }

    /**
     * Advances Robolectric's main-looper clock, running every task posted within that time, such
     * as playback steps.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The expand button inside the speed FloatingActionsMenu, whose icon shows the chosen speed.
     */
    private fun mainButton(activity: PlaybackActivity, menu: Int) =
        activity.findViewById<View>(menu).findViewById<ImageButton>(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button)

    /**
     * The drawable resource the button was created from, used to tell which speed icon is showing.
     */
    private fun speedIcon(activity: PlaybackActivity, menu: Int) = shadowOf(mainButton(activity, menu).drawable).createdFromResId

    /** Opens the speed menu and picks a speed. */
    private fun pickSpeed(activity: PlaybackActivity, menu: Int, speed: Int) {
        // Opening the menu swaps the icon to the close icon, checked before a speed is picked.
        mainButton(activity, menu).performClick()
        assertEquals(R.drawable.ic_close_fab, speedIcon(activity, menu))
        activity.findViewById<View>(speed).performClick()
    }

    @Test
    fun tripsLoadForARangeAndTheRouteIsDrawn() {
        val (activity, map) = open()
        pickRange(activity, yesterday, yesterday, "3")

        val asked = server.last("getTripWisePlayback")!!
        // toMillis is compared in whole minutes (divided by 60_000), so seconds and milliseconds
        // past 23:59 do not matter.
        assertEquals(listOf("101", "1001", "16", millis(yesterday, 23, 59) / 60_000, ExtraKeys.FROM_ADVANCE_TRACKING),
            listOf(asked["userId"], asked["vehicleId"], asked["projectId"], asked["toMillis"]!!.toLong() / 60_000, asked["source"]))
        assertEquals("MH12AB1234", (activity as AppCompatActivity).supportActionBar!!.title)
        val rows = Screens.rowTexts(activity.findViewById<RecyclerView>(R.id.rvPlaybackTrips))
        assertEquals(3, rows.size)
        assertTrue(rows[0], rows[0].startsWith("07:30 - 09:00"))
        // Three trips of 90 minutes each add up to 270 minutes, shown as 04:30.
        assertEquals(listOf("04:30", "2"), listOf(text(activity, R.id.tvTotalDurationValue), text(activity, R.id.tvTotalAlertValue)))
        // the route runs through every point of the three trips, one a minute
        val route = map.overlays.filterIsInstance<Polyline>()
        // A 90-minute trip with a point a minute has 91 points counting both ends, so three trips
        // give at least 273.
        assertTrue(route.isNotEmpty() && route.all { it.isEnabled } && route.sumOf { it.actualPoints.size } >= 3 * 91)
        // start and end flags, the two stops between the trips, two alerts, two idles, one inactive period, the vehicle
        assertEquals(listOf(2, 2, 2, 2, 1, 1), listOf("typeFlag", "typeStop", "typeAlert", "typeIdle", "typeInactive", null).map { shown(map, it) })
        // the route is fitted into the middle of the map that the toolbar and the trip sheet leave free
        val sheetTop = IntArray(2).also { activity.findViewById<View>(R.id.panelBottomSheet).getLocationInWindow(it) }[1]
        val mapTop = IntArray(2).also { map.getLocationInWindow(it) }[1]
        val ys = route.flatMap { it.actualPoints }.map { map.projection.toPixels(it, null).y }
        assertEquals((activity.findViewById<View>(R.id.toolbar).height + sheetTop - mapTop) / 2.0, (ys.minOrNull()!! + ys.maxOrNull()!!) / 2.0, 5.0)
        val start = markers(map, "typeFlag").first { (it.relatedObject as PlayBackMarkerDetail<*>).flagName == "start" }
        // Before playing, the vehicle stands on the start flag.
        assertEquals(start.position, markers(map, null).single().position)
        assertEquals(yesterday.format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")), activity.getHeaderTitle(0))
        // The header value at index 1 is left out of the comparison.
        assertEquals(listOf("3 Trips", "04:30 hrs", "2 Alerts"), activity.getHeaderValues(0).filterIndexed { i, _ -> i != 1 })

        // two days: each day's header counts that day only, also on a second load
        pickRange(activity, yesterday.minusDays(1), yesterday, "5")
        assertEquals(listOf(true, false, true), (0..2).map { activity.isHeader(it) })
        // Keeps indexes 0 and 2: header 0 covers only the earlier day (2 trips, 05:00), while
        // header 2 keeps yesterday's 04:30.
        assertEquals(listOf("2 Trips", "05:00 hrs"), activity.getHeaderValues(0).filterIndexed { i, _ -> i != 1 && i < 3 })
        assertEquals("04:30 hrs", activity.getHeaderValues(2)[2])
    }

    @Test
    fun playMovesTheVehiclePauseStopsSeekJumpsAndSpeedChanges() {
        val (activity, map) = open()
        pickRange(activity, yesterday, yesterday, "3")
        val vehicle = markers(map, null).single()
        val start = vehicle.position.clone()
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)

        activity.findViewById<View>(R.id.btnPlayback).performClick()
        // At the normal speed a point is drawn every 150 ms, so one second gives about 6 to 7
        // points; 5..8 allows for timing slack.
        idle(1000)
        assertTrue(activity.findViewById<View>(R.id.layPlaybackController).isShown)
        val played = seekBar.progress
        assertTrue("progress $played", played in 5..8)
        // the vehicle stands on the point the seek bar shows: 07:30 plus a minute a point
        assertEquals(String.format("%s 07:%02d:00", yesterday.format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")), 30 + played),
            text(activity, R.id.tvTripDateTime))
        assertTrue(vehicle.position != start)

        // The same button pauses playback: another idle second leaves the progress unchanged.
        activity.findViewById<View>(R.id.btnPlaybackPlay).performClick()
        idle(1000)
        assertEquals(played, seekBar.progress)

        // Progress 40 is 07:30 plus 40 minutes, that is 08:10.
        seekBar.progress = 40
        Screens.settle()
        assertTrue(text(activity, R.id.tvTripDateTime).endsWith(" 08:10:00"))
        // the map follows it (to a pixel of the zoom that shows the whole range)
        assertEquals(vehicle.position.latitude, map.mapCenter.latitude, 0.005)
        assertEquals(vehicle.position.longitude, map.mapCenter.longitude, 0.005)

        // 6x: a point every 30 ms instead of 150 ms
        activity.findViewById<View>(R.id.btnPlaybackPlay).performClick()
        pickSpeed(activity, R.id.fabMain, R.id.fab_6x)
        idle(300)
        // At 30 ms a point, 300 ms gives about 10 points; at least 8 are required.
        assertTrue("progress ${seekBar.progress}", seekBar.progress >= 40 + 8)
        assertEquals(R.drawable.six_x_speed, speedIcon(activity, R.id.fabMain))

        // leaving playback resets both speed menus to 4x
        pickSpeed(activity, R.id.fabMainHorizontal, R.id.fab_2x_Horizontal)
        assertEquals(R.drawable.two_x_speed, speedIcon(activity, R.id.fabMainHorizontal))
        activity.onBackPressed()
        Screens.settle()
        assertFalse(activity.findViewById<View>(R.id.layPlaybackController).isShown)
        // After leaving playback both menus show the 4x icon again, whichever speed each had.
        assertEquals(listOf(R.drawable.four_x_speed, R.drawable.four_x_speed), listOf(R.id.fabMain, R.id.fabMainHorizontal).map { speedIcon(activity, it) })
    }

    @Test
    fun aTripPlaysOnItsOwnAndBackShowsTheRangeAgain() {
        val (activity, map) = open()
        pickRange(activity, yesterday, yesterday, "3")

        // Row 1 is the second trip, 10:00 to 11:30.
        Screens.clickRow(activity.findViewById(R.id.rvPlaybackTrips), 1)
        assertTrue(activity.findViewById<View>(R.id.layPlaybackController).isShown)
        // the second trip, 10:00 to 11:30: its points as data points, its flags, no stops or inactive periods
        assertEquals(listOf(91, 2, 0, 0), listOf("typeDataPoint", "typeFlag", "typeStop", "typeInactive").map { shown(map, it) })
        assertEquals(91, map.overlays.filterIsInstance<Polyline>().sumOf { it.actualPoints.size })
        val tripStart = activity.findViewById<View>(R.id.panelTripStartDateAndTime).findViewById<TextView>(R.id.tvTime)
        assertEquals("10:00", tripStart.text.toString())

        activity.onBackPressed()
        Screens.settle()
        assertFalse(activity.findViewById<View>(R.id.layPlaybackController).isShown)
        // Counts all markers, hidden or not: the trip's data points are removed, not just hidden,
        // while the range's flags, stops and inactive period are still there.
        assertEquals(listOf(0, 2, 2, 1), listOf("typeDataPoint", "typeFlag", "typeStop", "typeInactive").map { markers(map, it).size })
    }

    @Test
    fun aFilterToggleHidesItsMarkers() {
        val (activity, map) = open()
        pickRange(activity, yesterday, yesterday, "3")

        Screens.menu(activity, R.id.menu_setting)
        val dialog = ShadowDialog.getLatestDialog() as FullScreenFilterDialog
        dialog.findViewById<SwitchCompat>(R.id.swFilterAlert).isChecked = false
        dialog.findViewById<View>(R.id.btnFilterApply).performClick()
        Screens.settle()

        assertFalse(dialog.isShowing)
        // Only alerts are hidden; idles, stops and flags keep their counts.
        assertEquals(listOf(0, 2, 2, 2), listOf("typeAlert", "typeIdle", "typeStop", "typeFlag").map { shown(map, it) })
    }

    @Test
    fun theCustomizationIsSavedAndTheNextVisitReadsItBack() {
        val (activity, map) = open()
        pickRange(activity, yesterday, yesterday, "3")
        Screens.menu(activity, R.id.menu_setting)
        val dialog = ShadowDialog.getLatestDialog() as FullScreenFilterDialog
        // The idle threshold starts at 5 minutes.
        assertEquals("5", dialog.findViewById<EditText>(R.id.etFilterIdle).text.toString())
        dialog.findViewById<EditText>(R.id.etFilterIdle).setText("7")
        dialog.findViewById<SwitchCompat>(R.id.swFilterRoute).isChecked = false
        dialog.findViewById<View>(R.id.btnFilterApply).performClick()
        Screens.waitUntil("the save") { server.last("saveCustomization") != null }

        val saved = server.last("saveCustomization")!!
        val details = JsonParser.parseString(saved["customization_details"]).asJsonObject
        assertEquals(listOf("101", "playback"), listOf(saved["user_id"], saved["customization_for"]))
        // Each customization value is read back from the JSON as a string.
        assertEquals(listOf("7", "false", "true"), listOf("idle", "show_route", "show_alert").map { details[it].asString })
        // idles of 6 and 8 minutes: only the second is as long as 7
        assertEquals(1, shown(map, "typeIdle"))
        // Turning off the route hides its polylines without removing them.
        assertTrue(map.overlays.filterIsInstance<Polyline>().none { it.isEnabled })

        // The second visit must read the saved customization back from the server.
        activity.finish()
        val (again, map2) = open()
        pickRange(again, yesterday, yesterday, "3")
        assertEquals(1, shown(map2, "typeIdle"))
        // When the customization read back has show_route false, no route polyline is added at
        // all, unlike the hidden ones of the first visit.
        assertTrue(map2.overlays.filterIsInstance<Polyline>().isEmpty())
        Screens.menu(again, R.id.menu_setting)
        val dialog2 = ShadowDialog.getLatestDialog() as FullScreenFilterDialog
        assertEquals("7", dialog2.findViewById<EditText>(R.id.etFilterIdle).text.toString())
        assertFalse(dialog2.findViewById<SwitchCompat>(R.id.swFilterRoute).isChecked)
    }

    @Test
    fun aRangeWithNoTripsShowsNone() {
        val (activity, map) = open()
        pickRange(activity, yesterday, yesterday, "3")

        // A day four days back has no trips. The wait ends on that range's request, because the
        // total changes from "3" to "0".
        pickRange(activity, yesterday.minusDays(4), yesterday.minusDays(4), "0")
        assertEquals("Playback data is not available", Screens.dialogMessage())
        assertTrue(activity.findViewById<View>(R.id.tvNotTripFound).isShown)
        assertEquals(listOf("0", "00:00"), listOf(text(activity, R.id.tvTotalDistanceValue), text(activity, R.id.tvTotalDurationValue)))
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rvPlaybackTrips).adapter!!.itemCount)
        assertFalse(activity.findViewById<SeekBar>(R.id.seekBar).isEnabled)
        // only the vehicle is left, hidden
        assertFalse(map.overlays.filterIsInstance<Marker>().single().isEnabled)
        assertTrue(map.overlays.filterIsInstance<Polyline>().isEmpty())
    }

    @Test
    fun noTripsAreAskedWhenTheCustomizationCannotBeRead() {
        // Fails the customization read before the screen is built, bypassing open(), whose wait
        // would never end.
        server.failAction("fetchCustomization")
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java).putExtra("vehicleId", 1001)
        Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        Screens.waitUntil("the error") { Screens.dialogMessage() != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.oops_something_wrong_server), Screens.dialogMessage())
        // No trip request is made when the customization cannot be read, so trips are loaded only
        // after it.
        assertNull(server.last("getTripWisePlayback"))
    }
}
