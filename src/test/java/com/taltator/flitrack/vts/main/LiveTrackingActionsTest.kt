/*
 * Robolectric tests of the single-vehicle live screen, each reached as a user would. login starts
 * a session and optionally grants fine location; open taps a row of MainActivity's fleet list,
 * builds SingleVehicleActivity from the intent it started, and waits for the vehicle's marker and
 * tooltip. Actions are checked through the requests the server records, the prefs, the map's
 * overlays and centre, toasts, dialogs and the intents the screen starts. RxJava's computation
 * scheduler is pointed at the main thread in login and every hook is reset after each test, so
 * timed work runs while the main looper is idled.
 */
package com.taltator.flitrack.vts.main

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.models.StopReportDetailItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.reports.AlertReport
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import run.AppSession
import stubs.server.FleetServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** The actions of the live view: each is reached from the fleet list, a vehicle's row, its live view. */
@RunWith(RobolectricTestRunner::class)
class LiveTrackingActionsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: FleetServer
    private lateinit var live: SingleVehicleActivity
    private lateinit var map: MapView
    /**
     * A getter, so AppPrefs.getInstance is called on every read rather than once.
     */
    private val prefs get() = AppPrefs.getInstance(app)

    private fun login(userId: String = "101", grant: Boolean = true) {
        // Computation work then runs on the main looper, so the idling in Screens drives it; stop
        // resets the hook.
        RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }
        // Granted before the session starts, so the permission is already held when the live
        // screen opens.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        server = AppSession.start(app, userId)
    }

    @After
    fun stop() {
        server.close()
        // Clears every RxJava hook so the next test's login starts from the default schedulers.
        RxJavaPlugins.reset()
    }

    /** Opens the live view of the fleet list's row and waits for its first tooltip. */
    private fun open(row: Int = 0) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvFleet)
        // The fleet list must have laid out the wanted row before it can be clicked.
        Screens.waitUntil("the fleet") { list.childCount > row }
        Screens.settle()
        Screens.clickRow(list, row)
        // nextStartedActivity takes the intent for the row off the queue, and the live screen is
        // built from it.
        live = Robolectric.buildActivity(SingleVehicleActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        map = live.findViewById<ViewGroup>(R.id.map_container).getChildAt(0) as MapView
        // Waits for a vehicle marker and a filled tooltip time, so each test starts with both on
        // screen.
        Screens.waitUntil("the first tooltip") { vehicle() != null && text(R.id.tv_time).isNotEmpty() }
    }

    /**
     * Null until the map has a Marker overlay; the first Marker is taken as the vehicle.
     */
    private fun vehicle(): GeoPoint? = map.overlays.filterIsInstance<Marker>().firstOrNull()?.position

    /**
     * Reads from the activity's window by default; a dialog's decor view can be passed instead.
     */
    private fun text(id: Int, root: View = live.window.decorView) = root.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int, root: View = live.window.decorView) {
        root.findViewById<View>(id).performClick()
        Screens.settle()
    }

    /**
     * The newest showing dialog other than a LoadingDialog; last throws NoSuchElementException
     * when there is none.
     */
    private fun dialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it !is com.taltator.flitrack.vts.widgets.LoadingDialog }

    /** Presses the dialog's button (its click arrives through the main looper). */
    private fun press(dialog: Dialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        // DatePickerDialog and TimePickerDialog extend the platform AlertDialog, so they take the
        // first branch; any other dialog must be an AppCompat AlertDialog or the cast throws.
        when (dialog) {
            is AlertDialog -> dialog.getButton(which)
            else -> (dialog as androidx.appcompat.app.AlertDialog).getButton(which)
        }.performClick()
        Screens.settle()
    }

    private fun assertCentre(at: GeoPoint) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(at.latitude, map.mapCenter.latitude, 1e-4)
        assertEquals(at.longitude, map.mapCenter.longitude, 1e-4)
    }

    /**
     * Each call removes the next started intent from the queue and gives null when the queue is
     * empty.
     */
    private fun started(): Intent = shadowOf(live).nextStartedActivity

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Waits until the action has been received at least once and no loading dialog shows; an
     * earlier request for the same action already satisfies the first part.
     */
    private fun answered(action: String) = Screens.waitUntil(action) { server.last(action) != null && !dialogLoading() }

    private fun dialogLoading() = ShadowDialog.getShownDialogs().any { it.isShowing && it is com.taltator.flitrack.vts.widgets.LoadingDialog }

    /**
     * Every Polygon must share one visibility: single throws if they differ or if the map has
     * none.
     */
    private fun geofencesShown() = map.overlays.filterIsInstance<Polygon>().map { it.isVisible }.distinct().single()

    @Test
    fun theMenusSettingsTurnGeofencesAndTheBatteryPercentageOff() {
        login()
        open()
        assertTrue(geofencesShown())
        Screens.menu(live, R.id.menu_setting)
        val settings = dialog().window!!.decorView
        tap(R.id.btnGeofence, settings)
        tap(R.id.btnLayBatterPercentage, settings)
        tap(R.id.btnApplySetting, settings)
        answered("setTooltip")
        answered("setGeofenceTooltip")
        // The geofence flag goes in its own request, while the battery setting goes with
        // setTooltip: percentage off, voltage still on.
        assertEquals("false", server.last("setGeofenceTooltip")!!["isGeofence"])
        assertEquals("false" to "true", server.last("setTooltip")!!.let { it["batteryPercentage"] to it["batteryVoltage"] })
        // The server's stored user and the local prefs both record the change.
        assertFalse(server.user("101").get("isBatteryPercentage").asBoolean)
        assertFalse(geofencesShown())
        assertFalse(prefs.isGeofence || prefs.isBatteryPercentage)
        assertFalse(live.findViewById<View>(R.id.tv_percentage).isShown)
        assertTrue(live.findViewById<View>(R.id.tv_voltage).isShown)
    }

    @Test
    fun theGearSavesTheOverSpeedAndShowsTheGeofences() {
        login("102")
        open()
        // User 102 starts with geofences hidden, unlike user 101.
        assertFalse(geofencesShown())
        tap(R.id.img_setting)
        val gear = dialog()
        // The gear dialog first shows the stored over-speed of 60 with the km/h unit.
        assertEquals("60", text(R.id.et_over_speed, gear.window!!.decorView))
        assertEquals("km/h", text(R.id.tv_over_speed_min, gear.window!!.decorView))
        gear.findViewById<EditText>(R.id.et_over_speed).setText("120")
        gear.findViewById<AppCompatCheckBox>(R.id.ch_geofence).isChecked = true
        tap(R.id.btn_positive, gear.window!!.decorView)
        answered("setGeofenceTooltip")
        answered("setTooltip")
        assertFalse(gear.isShowing)
        assertEquals(120, prefs.overSpeed)
        assertTrue(server.user("102").get("isGeofence").asBoolean)
        assertTrue(geofencesShown())
    }

    @Test
    fun anOverSpeedAbove200IsRefused() {
        login()
        open()
        tap(R.id.img_setting)
        val gear = dialog()
        // 201 is refused with a message dialog while the gear dialog stays open, the prefs keep 60
        // and no request is sent.
        gear.findViewById<EditText>(R.id.et_over_speed).setText("201")
        tap(R.id.btn_positive, gear.window!!.decorView)
        assertEquals(live.getString(R.string.overspeed_must_be_smaller_than_200), Screens.dialogMessage())
        assertTrue(gear.isShowing)
        assertEquals(60, prefs.overSpeed)
        assertNull(server.last("setGeofenceTooltip"))
    }

    /** Opens the share form and fills it in. */
    private fun shareForm(mobile: String, email: String = ""): View {
        tap(R.id.panel_share)
        val form = dialog().window!!.decorView
        form.findViewById<EditText>(R.id.ed_mobile_number).setText(mobile)
        form.findViewById<EditText>(R.id.ed_email).setText(email)
        return form
    }

    @Test
    fun theLocationIsSharedBySmsAndThenAsALink() {
        login()
        open()
        val at = vehicle()!!
        val form = shareForm("9876543210")
        // Validity position 1 is sent as "6", and the stored share lasts 6 hours: 6 × 3,600,000 =
        // 21,600,000 ms between sharedAt and expiresAt.
        form.findViewById<Spinner>(R.id.spiner_Validity).setSelection(1)
        tap(R.id.tv_send, form)
        answered("getShareLocation")
        val sent = server.last("getShareLocation")!!
        assertEquals(listOf("9876543210", "6", "1001"), listOf(sent["mobileNo"], sent["validity"], sent["vehicleId"]))
        // latLng arrives as "lat,lon" and must equal the marker's position exactly.
        val (lat, lon) = sent["latLng"]!!.split(",").map { it.toDouble() }
        assertEquals(at.latitude to at.longitude, lat to lon)
        val share = server.list("sharedLocations")[0].asJsonObject
        assertEquals(6 * 3_600_000L, share.get("expiresAt").asLong - share.get("sharedAt").asLong)
        // The first share gets id 1, so its link ends in shareId=1.
        val link = server.baseUrl() + "sharedLocation?shareId=1"
        assertEquals("SMS sent to 9876543210", text(R.id.tv_email_sms_msg, form))
        // The link text has a leading space; once the link shows, the mobile number row is hidden.
        assertEquals(" $link", text(R.id.tv_share_link, form))
        assertTrue(form.findViewById<View>(R.id.tv_share_link).isShown && !form.findViewById<View>(R.id.lay_mobile_number).isShown)

        // A second tap on the same send button now starts a chooser whose text begins with the
        // vehicle number and ends with the link.
        tap(R.id.tv_send, form)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val message = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(message, message.startsWith(live.getString(R.string.vehicle_number) + " : MH12AB1234") && message.endsWith("Track your vehicle : $link"))
    }

    @Test
    fun anInvalidEmailIsRefusedUntilItIsMended() {
        login()
        open()
        val form = shareForm("", "ramesh@fleet")
        // The first address is refused with a toast and no request; with a domain ending added,
        // the same form sends and reports the e-mail.
        tap(R.id.tv_send, form)
        assertEquals(live.getString(R.string.enter_valid_email), toast())
        assertNull(server.last("getShareLocation"))
        form.findViewById<EditText>(R.id.ed_email).setText("ramesh@fleet.example")
        tap(R.id.tv_send, form)
        answered("getShareLocation")
        assertEquals("ramesh@fleet.example", server.last("getShareLocation")!!["email"])
        assertEquals("E-mail sent to ramesh@fleet.example", text(R.id.tv_email_sms_msg, form))
    }

    @Test
    fun aMobileNumberShorterThanTenDigitsIsRefused() {
        login()
        open()
        // Five digits are refused with a toast before any request is sent.
        tap(R.id.tv_send, shareForm("98765"))
        assertEquals(live.getString(R.string.mobile_number_must_be_between_10_to_15), toast())
        assertNull(server.last("getShareLocation"))
    }

    @Test
    fun theNavigationPanelSlidesInAndOut() {
        login()
        open()
        val panel = live.findViewById<View>(R.id.layMapNavigation)
        val arrow = live.findViewById<View>(R.id.btnMapNavigation)
        tap(R.id.btnMapNavigation)
        assertTrue(panel.isShown)
        // The first tap shows the panel and turns the arrow to -90 degrees.
        assertEquals(-90f, arrow.rotation)
        tap(R.id.btnMapNavigation)
        // Two simulated seconds let the slide-out finish before its GONE state is checked; the
        // arrow turns back to 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, panel.visibility)
        assertEquals(90f, arrow.rotation)
    }

    @Test
    fun googleMapsOpensAPinAndARouteToTheVehicle() {
        login()
        open()
        val at = vehicle()!!
        tap(R.id.btnMapNavigation)
        tap(R.id.btn_google_map)
        val pin = started()
        assertEquals(Intent.ACTION_VIEW, pin.action)
        // The pin link uses q=loc: and the route link uses daddr=, both with the marker's
        // coordinates.
        assertEquals("http://maps.google.com/maps?q=loc:${at.latitude},${at.longitude}", pin.dataString)
        tap(R.id.btn_google_map_route)
        assertEquals("http://maps.google.com/maps?daddr=${at.latitude},${at.longitude}", started().dataString)
    }

    @Test
    fun theDriversAreShownAndANumberIsCalled() {
        login()
        open()
        assertEquals("Ramesh Patil", text(R.id.tvDriverName))
        tap(R.id.panelDriverDetail)
        val numbers = dialog() as AlertDialog
        val list = numbers.listView
        // Selects the list's second entry, whose number the positive button then dials.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        press(numbers)
        assertEquals(Intent.ACTION_DIAL to "tel:9822000102", started().let { it.action to it.dataString })

        // The driver panel passes the whole TooltipItem as DRIVER_INFO; DriverActivity lists the
        // vehicle, the driver and both numbers, and tapping the second child of layDrivers dials
        // the first number.
        tap(R.id.panelDriver)
        val intent = started()
        assertEquals("Ramesh Patil", (intent.getSerializableExtra("DRIVER_INFO") as TooltipItem).driveR_INFO!![0].driveR_NAME)
        val driver = Robolectric.buildActivity(DriverActivity::class.java, intent).setup().get()
        assertEquals(listOf("MH12AB1234", "Ramesh Patil", "9822000101", "9822000102"), AppSession.texts(driver.window.decorView))
        driver.findViewById<ViewGroup>(R.id.layDrivers).getChildAt(1).performClick()
        assertEquals("tel:9822000101", shadowOf(driver).nextStartedActivity.dataString)
    }

    @Test
    fun theImmobilizeScreenShowsTheVehiclesStates() {
        login()
        open()
        // every action of the row has width, the last one too
        assertTrue(live.findViewById<View>(R.id.linear_ttSetting).width > 0)
        tap(R.id.linear_ttSetting)
        val intent = started()
        // The expected IMEI is read from the server's device record whose VEHICLEID is 1001.
        val imei = server.list("devices").map { it.asJsonObject }.first { it.get("VEHICLEID").asString == "1001" }.get("IMEINUMBER").asString
        val screen = Robolectric.buildActivity(ImmobilizeActivity::class.java, intent).setup().get()
        assertEquals(listOf("MH12AB1234", imei, "Immobilize: TRUE", "Security: FALSE"), AppSession.texts(screen.window.decorView))
        assertEquals("1001", intent.getStringExtra("vehicleId"))
    }

    @Test
    fun theStoppageSummaryListsTheVehiclesStopsAndARowShowsItOnTheMap() {
        login()
        open()
        tap(R.id.panelStoppage)
        val intent = started()
        assertEquals("stoppageSummary", intent.getStringExtra("ScreenName"))
        val report = Robolectric.buildActivity(RoutInfoReportsActivity::class.java, intent).setup().get()
        val list = report.findViewById<RecyclerView>(R.id.rvAlerts)
        Screens.waitUntil("the stops") { list.childCount > 0 }
        assertEquals("1001", server.last("getStoppageSummary")!!["vehicleId"])
        // Rows are read before the click, which starts a detail screen with the stop's serialized
        // StopReportDetailItem; row 0 must begin with that stop's location and from-time.
        val rows = Screens.rowTexts(list)
        Screens.clickRow(list, 0)
        val stop = shadowOf(report).nextStartedActivity.getSerializableExtra("stoppageDetailItem") as StopReportDetailItem
        assertTrue(rows[0], rows[0].startsWith(stop.location + " | " + stop.fromTime))
    }

    @Test
    fun theAlertsOfTheVehicleOpenItsAlertReport() {
        login()
        open()
        // The badge counts the vehicle's alerts, 3 here, and the panel opens AlertReport for
        // vehicle 1001.
        assertEquals("3", text(R.id.badge))
        tap(R.id.panel_alert)
        val intent = started()
        assertEquals(AlertReport::class.java.name to "1001", intent.component!!.className to intent.getStringExtra("vehicleId"))
    }

    @Test
    fun aVehicleWithoutAlertsSaysSo() {
        login()
        // The fifth fleet row's vehicle has a badge of 0, so the panel only shows a toast and
        // starts nothing.
        open(4)
        assertEquals("0", text(R.id.badge))
        tap(R.id.panel_alert)
        assertEquals(live.getString(R.string.no_alert_is_available), toast())
        assertNull(shadowOf(live).nextStartedActivity)
    }

    @Test
    fun playbackOpensWithTheVehicleAndItsSpeedUnit() {
        login()
        open()
        tap(R.id.panel_play_back)
        val intent = started()
        assertEquals(PlaybackActivity::class.java.name, intent.component!!.className)
        // vehicleId travels as an Int, read with a default of 0, while the type and the speed unit
        // are strings.
        assertEquals(listOf<Any?>(1001, "Truck", "km/h"),
            listOf(intent.getIntExtra("vehicleId", 0), intent.getStringExtra("vehicletype"), intent.getStringExtra(ExtraKeys.SPEED_UNIT)))
        // the playback map draws the live view's geofences, one without colours too
        val playback = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
        // Waits until the playback map holds four Polygon overlays.
        Screens.waitUntil("the geofences") { (playback.findViewById<ViewGroup>(R.id.mapContainer).getChildAt(0) as MapView).overlays.filterIsInstance<Polygon>().size == 4 }
    }

    @Test
    fun aTripIsAddedAtThePickedTimeAndReadBack() {
        // Saves the default zone so finally can restore it for later tests.
        val zone = TimeZone.getDefault()
        // the phone's time zone is not the user's
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val user = TimeZone.getTimeZone("Asia/Kolkata")
        try {
            login()
            prefs.setPackageName("com.example.appone")
            open()
            tap(R.id.iv_add_trip)
            answered("getTracknovateTrip")
            val trip = dialog() as AlertDialog
            // Two days ahead at 10:30 in the user's zone; the date comes from this calendar and
            // the time is set to the same 10:30.
            val day = Calendar.getInstance(user).apply { add(Calendar.DAY_OF_MONTH, 2); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 30) }
            tap(R.id.tv_date_time, trip.window!!.decorView)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                press(this)
            }
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                updateTime(10, 30)
                press(this)
            }
            val shown = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).apply { timeZone = user }.format(day.time) + " 10:30"
            assertEquals(shown, text(R.id.tv_date_time, trip.window!!.decorView))
            trip.findViewById<EditText>(R.id.ed_description).setText("Deliver to Chakan")
            press(trip)
            answered("addTrip")
            assertEquals(live.getString(R.string.success), toast())
            assertFalse(trip.isShowing)
            val saved = server.last("addTrip")!!
            assertEquals("Deliver to Chakan", saved["description"])
            // tripTime is in epoch milliseconds and, formatted in the user's zone, must give the
            // shown text; 10:30 there is 05:00 UTC, so reading it in the UTC default would not
            // match.
            assertEquals(shown, SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).apply { timeZone = user }.format(saved["tripTime"]!!.toLong()))

            // Clearing the log makes the next answered wait for a fresh request.
            server.received.clear()
            tap(R.id.iv_add_trip)
            answered("getTracknovateTrip")
            val again = dialog().window!!.decorView
            assertEquals(shown to "Deliver to Chakan", text(R.id.tv_date_time, again) to text(R.id.ed_description, again))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aServerErrorOnAddTripEndsTheLoadingAndSaysSo() {
        login()
        prefs.setPackageName("com.example.appone")
        open()
        // Only getTracknovateTrip fails; answered still returns once the loading dialog is gone,
        // and the failure message must then show.
        server.failAction("getTracknovateTrip")
        tap(R.id.iv_add_trip)
        answered("getTracknovateTrip")
        assertEquals(live.getString(R.string.oops_something_wrong_server), Screens.dialogMessage())
    }

    @Test
    fun locateMeCentresTheMapOnTheDevice() {
        login()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // The GPS provider is enabled with a last known fix at 18.6, 73.7 before the screen opens.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 18.6; longitude = 73.7 })
        open()
        tap(R.id.btnMapNavigation)
        tap(R.id.btnLocateMe)
        assertCentre(GeoPoint(18.6, 73.7))
        assertFalse(dialogLoading())
    }

    @Test
    fun locateVehicleCentresTheMapOnTheVehicle() {
        login()
        open()
        // Moves the map away first so that the centring can only come from the tap.
        map.controller.setCenter(GeoPoint(19.0, 72.8))
        tap(R.id.btnMapNavigation)
        tap(R.id.btnLocateVehicle)
        assertCentre(vehicle()!!)
    }

    @Test
    fun aDeniedLocationPermissionLeadsToTheAppSettings() {
        login(grant = false)
        open()
        val ask = dialog() as androidx.appcompat.app.AlertDialog
        assertEquals(live.getString(R.string.you_must_enable_current_location_permission), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(ask)
        val request = shadowOf(live).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Taking this intent off the queue makes the next started return the settings intent.
        started() // the system's permission request
        // Answers the request as denied, which brings up a dialog offering the app settings.
        live.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Screens.settle()
        val rationale = dialog() as androidx.appcompat.app.AlertDialog
        assertEquals(live.getString(R.string.go_to_settings), rationale.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        press(rationale)
        val settings = started()
        // The settings intent names this app's package in a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", settings.action to settings.dataString)
        // locate me without the permission leaves the screen usable
        tap(R.id.btnLocateMe)
        assertFalse(dialogLoading())
    }
}
