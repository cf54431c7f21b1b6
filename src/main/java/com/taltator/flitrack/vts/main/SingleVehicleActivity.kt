/*
 * Shows one vehicle on a map: a ten-second poll fetches its tooltip, and each reply moves the
 * marker, draws the trail and geofences, and fills a bottom sheet with location, driver, battery,
 * temperature and port readings. loadTooltip settles the marker heading. It then redraws the
 * marker at the new position or, with smooth movement on, queues the report in alTooltipData for
 * startMoveTimer, which walks the marker through interpolated points. The poll fetches only while
 * isMapReady is true, and a running leg clears it until the last queued report is reached. onClick
 * opens the settings, map-type, share, add-trip and driver dialogs, whose replies update helper
 * and the panels.
 */
package com.taltator.flitrack.vts.main

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.Utils
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.DateSelectListener
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.network.ApiListResponse
import com.taltator.flitrack.vts.widgets.PermissionDialogs
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.util.Log
import com.taltator.flitrack.vts.base.BaseObserver
import com.google.maps.android.SphericalUtil
import com.taltator.flitrack.vts.extra.Utilty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.annotation.SuppressLint
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.extra.DateUtils2
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.taltator.flitrack.vts.fragments.GeofenceListType
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.network.ApiResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.helper.widget.Flow
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.widgets.TooltipPortView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import android.view.Gravity
import android.widget.Button
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.textfield.TextInputEditText
import com.taltator.eagleeyetrackingsolutions.vts.BuildConfig
import com.taltator.flitrack.vts.widgets.map.ActivityUtils.WindowUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.HashMap
import java.util.concurrent.TimeUnit
import com.taltator.flitrack.vts.models.TemperatureItems
import org.osmdroid.views.overlay.Marker
import android.content.ActivityNotFoundException
import android.widget.ArrayAdapter
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.reports.AlertReport
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.taltator.flitrack.vts.slideDatePicker.picker.DatePickerBuilder
import com.taltator.flitrack.vts.widgets.map.ActivityUtils
import java.util.TimeZone
import com.bumptech.glide.request.RequestOptions
import com.tbruyelle.rxpermissions2.Permission
import kotlinx.android.synthetic.main.activity_single_vehicle.*

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    // Per vehicle id, the last marker heading in degrees. setupViews makes htPrevAngle point at
    // this same table, so a heading written under one name is read under the other.
    private lateinit var distances: Hashtable<Int, Float>
    // Per vehicle id, the position of the previous reply. loadTooltip compares each new position
    // with it to tell whether the vehicle moved and, if so, to compute its heading from the two
    // points.
    private lateinit var lastLatLngTable: Hashtable<Int, LatLng>
    // End of the drawn trail. addTooltip draws a segment from it to each new position and then
    // moves it there, and the step timer sets it to the previous interpolated point.
    // getPreviousPosition hands it to the sheet callbacks for re-centering the camera. Null means
    // the next position starts a fresh trail with no segment.
    private var lastLatLng: LatLng? = null
    // The vehicle marker, typed Any because it holds a Google Maps marker or an osmdroid Marker
    // depending on VTSApplication.instance.mapProvider. updateMarkerIcon and the map-tap listener
    // cast it to the class of the active provider. It stays null until the first reply draws it.
    private var marker: Any? = null
    private var timeFormat: String? = null
    // The latest tooltip reply. The panels, the share dialog, the immobilize, playback and alert
    // screens and getPortValue all read it, so those paths do nothing or throw until the first
    // successful poll sets it.
    private var tooltipItem: TooltipItem? = null
    private lateinit var etOverSpeed: EditText
    // Set by setupMapViews and cleared by onDestroy. onResume redraws the geofences only while it
    // is true, that is, after the map views exist.
    private var isActive = false
    private lateinit var settingDialog: AppCompatDialog
    private var currentLatLng2: LatLng? = null
    private lateinit var descriptionField: EditText
    private var currentLatLng3: LatLng? = null
    private var timestampText: TextView? = null
    private var overSpeedLimit = 0
    private lateinit var chGeofence: AppCompatCheckBox
    private var mapTypeIndex = 0
    private lateinit var batteryPercentagePanel: ViewGroup
    // Queue of replies the step animation walks through, indexed by prevIndex and nextIndex and
    // read as tooltipData. setupViews makes it the same list object as tooltipItems.
    private lateinit var alTooltipData: ArrayList<TooltipItem>
    private lateinit var geofenceLine: View
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    // Interpolated points of the current leg, read as dummyLatLngs. The step timer moves the
    // marker to one point per tick, and countSmooth gives the next index.
    private lateinit var alDummyLatLng: ArrayList<LatLng>
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    // Index into alDummyLatLng of the next point to show, read and written as countSmooth. Each
    // new leg resets it to 0.
    private var currentPosition = 0
    private  lateinit var batteryVoltagePanel: ViewGroup
    // The step timer's subscription, stored as timerDisposable in its onSubscribe.
    // disposeSubscription disposes it, so only the most recently started timer can be stopped
    // through this field.
    private var disposable: Disposable? = null
    private lateinit var overSpeedPanel: ViewGroup
    private var currentLatLng: LatLng? = null
    private var emailShareEnabled = false
    // The interpolated point the marker last moved to. stopTrip clears it.
    private var lastPoint: LatLng? = null
    // An overlay to take off the map. When set, the next step tick removes it and merges the short
    // segments with redrawRoute before drawing, and stopTrip removes it too.
    private var pendingData: Any? = null
    private var isSharing = false
    private var lastReceivedTime: String? = null
    private var startPoint: LatLng? = null
    // Holds the heading in degrees of the last interpolated step, written as distanceValue. It is
    // used as the rotation of the marker each tick draws, and fixed-icon vehicle types keep it at
    // 0.
    private var currentSpeed = 0.0
    private var endPoint: LatLng? = null
    // Counts smooth-mode replies during the first load. From the second one on, loadTooltip hides
    // the tvCollectData hint.
    private var pendingIndex = 0
    private lateinit var shareLocationDialog: AppCompatDialog
    // Milliseconds between step-timer ticks, written as sheetState. It is 10000 divided by the
    // number of interpolated points, so a leg lasts about one poll period. Example: 40 points give
    // 250 ms per tick.
    private var batteryThreshold = 0
    private lateinit var shareLocationView: View
    private var driverName: String? = null
    private lateinit var mapSelectionAdapter: MapTypeAdapter
    private var driversLicenseNumber: String? = null
    private lateinit var animation: Animation
    private var userEmail: String? = null
    private lateinit var blinkAnimation: Animation
    // The vehicle opened from the previous screen, read from the intent extra "openTooltipModel".
    // Its id becomes vehicleId.
    private var liveTrackingItem: LiveTrackingItem? = null
    private lateinit var filterDialog: AlertDialog
    // Speed unit of the last reply, read by getSpeedUnit. loadTooltip replaces the "Km/h" default
    // and stores the part before "/" as distanceUnit.
    private var speedUnit: String = "Km/h"
    private var pickerView: View? = null
    private var distance = 0.0
    // Gate shared by the two timers. The poll fetches only while it is true. Starting a leg clears
    // it, and the step timer sets it again once the last queued reply is reached.
    private var isMapReady = true
    private var startLongitude = 0.0
    // Holds the poll timer's subscription. It is created in onCreate and emptied by
    // stopTooltipTimer, which onPause and the panels that open other screens call.
    private var disposables: CompositeDisposable? = null
    private lateinit var temperatureAdapter: TemperatureAdapter
    // "NONUMBER" marks an absent driver number. The driver panels and fillTooltipSheet compare
    // against it before dialing or showing a number.
    private var driverNumber1 = "NONUMBER"
    private var driverNumber2 = "NONUMBER"
    private var emailAddress: String? = null
    private var shareMobileNumber: String? = null
    private var shareValidity: String? = null
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    // False while a tooltip request is in flight and true again once its reply arrives.
    private var isLoading = true
    // Keys sent to the server for the share validity. The spinner lists validityLabels, and the
    // same position picks the key, so both string arrays must keep the same order and length.
    private var validityKeys: ArrayList<String>? = null
    private var validityLabels: ArrayList<String>? = null
    private var pendingAction: String? = null
    private var pendingValue: String? = null
    // Google Maps query URL for the vehicle's point, rebuilt by updateTooltip and opened by
    // btn_google_map.
    private var filterQuery: String = ""
    private var emailBody = ""
    private var shareLinkUrl: String? = null
    // Share link returned by the last successful share request. It is appended to the text the
    // share chooser sends.
    private var searchText: String = ""
    // True while the camera follows the device (locate me). isTracking returns it, and vehicle
    // updates then leave the camera where it is.
    private var locateMeActive = false
    // Smooth-movement switch, taken from helper.isSmooth in setupViews and read as
    // isTripRunningFlag. It makes loadTooltip queue replies for the step animation instead of
    // jumping the marker.
    private var collectDataEnabled = false
    // The same Calendar object as tripCalendar. addTrip sets it, the dialog's picker changes it,
    // and saveTrip sends its time.
    private lateinit var calAddTrip: Calendar
    private var pendingIndex2: Int = 0
    private lateinit var displayDateFormat: SimpleDateFormat
    private var vehicleId: String? = null
    private var dateListener: DateSelectListener? = null
    private lateinit var imageHelper: ImageHelper
    private lateinit var addTripDialog: AlertDialog
    // Driver image id from the last driver entry. "0" shows the bundled driver picture instead of
    // loading one from the server.
    private var defaultText: String = "0"
    // Endpoints of the short step segments drawn since the last merge, added in pairs. redrawRoute
    // turns them into one polyline and empties the list.
    private var linePoints = ArrayList<LatLng>()
    // Short polylines, one per step tick. Once more than 50 exist, the step timer merges them
    // through redrawRoute.
    private var routeSegments = ArrayList<Any>()
    // Merged polylines and the segments from addTooltip. stopTrip removes all of them from the
    // map.
    private var overlays = ArrayList<Any>()
    // Lets the driver panel fill reset the sheet's peek height and lets setupViews show the
    // collect-data hint. stopTrip turns it off.
    private var autoPeek = true
    private var isCollecting = true
    private var dateTime: String = ""
    private var description: String = ""
    private var dateFormat: String = "dd-MM-yyyy"
    // True until updateTooltip first shows a reply. loadTooltip queues replies for the step
    // animation, or draws the first trail segment, only while it is true.
    private var isFirstLoad = true
    private var addressText: String = ""
    private var isInitialLoad = true

    private var lastRunningVehicleId: Int = 0
    private var selectedStartPoint: LatLng? = null
    private var startLatitude: Double = 0.0
    private var tableRecentId: String? = null
    private var driverNumber: String = "NONUMBER"
    private var isFirstTime = true
    private var shareLinkText: String? = null
    private var destinationLatLng: LatLng? = null
    private lateinit var filterDialogView: View
    private var shareLatLng: String? = null
    private lateinit var routePoints: ArrayList<LatLng>
    private lateinit var tooltipItems: ArrayList<TooltipItem>
    // Google Maps directions URL with the vehicle as destination, rebuilt by updateTooltip and
    // opened by btn_google_map_route.
    private var directionsUrl = ""
    private lateinit var tripCalendar: Calendar
    private lateinit var dialogView: View
    private var shareMessage= ""
    private var emailText: String?=null
    private lateinit var dialogShareLocation: AppCompatDialog
    private lateinit var dialogShareLocationView: View
    private lateinit var dateTimeListner: DateSelectListener
    // Same dialog as addTripDialog. saveTrip closes it under this name after a successful save.
    private lateinit var dialogAddTrip: AlertDialog
    // Same field as descriptionField. saveTrip reads the description from it.
    private lateinit var edDes: EditText
    private lateinit var htLastLatLng: Hashtable<Int, LatLng>
    private var cachedObject: Any? = null
    private var sharedObject: Any? = null
    private var lastReading: Double = 0.0
    private var currentPosition2 = 0
    private lateinit var htPrevAngle: Hashtable<Int, Float>
    private lateinit var dSetting: AppCompatDialog
    private lateinit var overSpeedMinLabel: TextView
    private lateinit var geofenceCheckBox: AppCompatCheckBox
    private lateinit var batteryPercentageCheckBox: AppCompatCheckBox
    private lateinit var batteryVoltageCheckBox: AppCompatCheckBox
    // Read and written as isSmsConfigured. loadTooltip stores the reply's SMS flag here, and
    // updateShareDialog uses it to decide which share inputs and results to show.
    var loading = false
    private var viewCache: HashMap<*, *>? = null
    private var vehicleNumber = "NONUMBER"
    // The step timer adds segment endpoints through this getter, which returns the live list, not
    // a copy.
    fun getPositions(): ArrayList<LatLng> = linePoints
    // Returns the live list of step segments that the step timer adds to and counts.
    fun getRouteSegments(): ArrayList<Any> = routeSegments
    private var vehicleCount = 0
    // Tick counter of the step timer. It wraps at 20, which is when the camera follows the marker.
    private var zoomLevel = 0
    private var stringList: ArrayList<String>? = null
    private var tripDate: String? = null
    private var isTracking = false
    private var isLiveTracking = true
    private var centerMap = true
    private var startPosition: LatLng? = null
    private var destinationPosition: LatLng? = null
    private lateinit var sdfDisplay: SimpleDateFormat
    var currentItemPage: Int=0
    /* ---------------- COMMON STATE ---------------- */
    private var selectedIndex = 0
    private var statusText: String? = null
    private var detailText: String? = null
    private var extraText: String? = null
    /* ---------------- UI / DIALOGS ---------------- */
    private var appDialog: AppCompatDialog? = null
    private var alertDialog: AlertDialog? = null
    private lateinit var tvOverSpeedMin: TextView
    private lateinit var panelOverSpeed: ViewGroup
    private lateinit var lineGeofence: View
    private lateinit var panelBatteryPercentage: ViewGroup
    private lateinit var panelBatteryVoltage: ViewGroup
    // Same animation as animation, loaded from slide_right. onClick plays it when opening the
    // navigation panel.
    private lateinit var slideOpen: Animation
    // Same animation as blinkAnimation, loaded from slide_left. onClick plays it when closing the
    // navigation panel.
    private lateinit var slideClose: Animation
    // Date part of the add-trip display pattern, taken from the DATEFORMAT of the last trip reply.
    private var datePattern = "dd-MM-yyyy"
    // Set by showAddTripDialog from the time format and passed to the date picker.
    private var is24Hour = true
    private var label: String? = null

    // Values that the step animation and the share reply set or read under a second name: each
    // name below stands for the field it returns.
    private var isTripRunningFlag: Boolean
        get() = collectDataEnabled
        set(value) { collectDataEnabled = value }
    // loadTooltip writes the reply's SMS flag through this name.
    private var isSmsConfigured: Boolean
        get() = loading
        set(value) { loading = value }
    // loadTooltip writes the reply's email flag here, and updateShareDialog reads it as
    // emailShareEnabled.
    private var isStopAlertsEnabled: Boolean
        get() = emailShareEnabled
        set(value) { emailShareEnabled = value }
    // convertDistance compares addressText with "km" and "miles", and showDistance prints it as
    // the unit label.
    private var distanceUnit: String
        get() = addressText
        set(value) { addressText = value }
    // The step-timer interval in milliseconds, kept in batteryThreshold.
    private var sheetState: Int
        get() = batteryThreshold
        set(value) { batteryThreshold = value }
    private var mapReady: Boolean
        get() = isMapReady
        set(value) { isMapReady = value }
    // Read-only view of isMapReady. loadTooltip starts a new leg only when it is true.
    private val isFreshState: Boolean
        get() = isMapReady
    // Writing it moves nextIndex, which loadTooltip does for the first leg.
    private var selectedPosition: Int
        get() = nextIndex
        set(value) { nextIndex = value }
    private var countSmooth: Int
        get() = currentPosition
        set(value) { currentPosition = value }
    private var dummyLatLngs: ArrayList<LatLng>
        get() = alDummyLatLng
        set(value) { alDummyLatLng = value }
    private val tooltipData: ArrayList<TooltipItem>
        get() = alTooltipData
    // Reading it requires startPosition to be set. The step timer writes each new point here so
    // the next tick draws its segment from it.
    private var sourceLatLng: LatLng
        get() = startPosition!!
        set(value) { startPosition = value }
    // The step timer writes each step's heading here.
    private var distanceValue: Double
        get() = currentSpeed
        set(value) { currentSpeed = value }
    // The step timer's onSubscribe stores its subscription here.
    private var timerDisposable: Disposable?
        get() = disposable
        set(value) { disposable = value }

    /** The legs of the step animation: from item prevIndex to item nextIndex of tooltipData. */
    private var nextIndex = 0
    // Both indices start at 0. The first leg sets nextIndex to 1, so it runs from item 0 to item
    // 1, and each finished leg moves both up by one.
    private var prevIndex = 0
    // the last tooltip's immobilize and security flags and vehicle type
    private var smsText = ""
    private var emailShare = ""
    private var shareUrl: String? = null

    // Draws each geofence bean through drawGeofenceShape after converting its geopoint list to
    // LatLng values. An empty fill or stroke colour falls back to a fixed pair chosen by geotype:
    // one pair for geotype 1 and another for every other type. A null list throws at value!!, and
    // the catch only logs it, so nothing is drawn. An exception on one bean likewise stops the
    // beans after it.
    private fun drawGeofences(value: ArrayList<GeofenceDataBean>?) {

        try {

            value!!.forEach { bean ->
                val region = bean.region
                val geotype = bean.geotype
                val geoname = bean.geoname
                val strokeColor = bean.strokeColor
                val fillColor = bean.fillColor
                val latLngList = bean.geopoint.mapTo(ArrayList()) {
                    LatLng(it.lat, it.lon)
                }

                drawGeofenceShape(
                    latLngList,
                    region,
                    geotype,
                    geoname,
                    if (fillColor.equals("", true)) {
                        if (geotype == 1) "#80f99e9e" else "#80a7aff7"
                    } else {
                        fillColor
                    },
                    if (strokeColor.equals("", true)) {
                        if (geotype == 1) "#ff3434" else "#3336a1"
                    } else {
                        strokeColor
                    }
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Resets the trail and the step animation. The step timer is disposed, every drawn segment and
    // polyline is taken off the map, the lists and positions are emptied and the counters reset.
    // The vehicle marker is removed only when one exists; after that the markers and geofence
    // layers are cleared and loadGeofences draws the geofences again. onDestroy calls it through
    // resetTripState.
    private fun stopTrip() {
        autoPeek = false
        isCollecting = true
        lastLatLng = null
        disposeSubscription()
        pendingData?.let {
            removeOverlay(it)
            pendingData = null
        }
        // Overlays are removed from the map before their lists are cleared. After clear() the
        // drawn lines could no longer be reached and would stay on the map.
        for (o in routeSegments) removeOverlay(o)
        for (o in overlays) removeOverlay(o)
        clearMarkerList(routeSegments)
        clearMarkerList(overlays)
        routeSegments.clear()
        overlays.clear()
        linePoints.clear()
        alTooltipData.clear()
        alDummyLatLng.clear()
        lastPoint = null
        currentLatLng = null
        currentLatLng2 = null
        currentLatLng3 = null
        mapTypeIndex = 0
        overSpeedLimit = 0
        marker?.let {
            removeMarker(it)
            marker = null
            clearMapMarkers()
            clearGeofenceLayers()
            loadGeofences()
        }
    }

    // Fetches the vehicle's last stored trip, then opens the add-trip dialog prefilled with it. On
    // SUCCESS the first row gives DATETIME, INFORMATION, DATEFORMAT and TIMEFORMAT. An empty list,
    // or a DATETIME that is empty or "--", starts the picker at the current time instead. Any
    // other status shows a try-again message and no dialog.
    private fun addTrip() {
        // Cleared before the request so that a reply with no rows opens the dialog with a blank
        // description rather than the previous one.
        description = " "
        dateTime = " "
        showProgress(true)
        // vehicleId must hold a number. When it does not, toInt throws before any request is sent.
        getApiService().getTracknovateTrip("getTracknovateTrip", helper.userId, vehicleId!!.toInt())
            .enqueue(object : Callback<ApiListResponse> {
                override fun onResponse(call: Call<ApiListResponse>, response: Response<ApiListResponse>) {
                    try {
                        val body = response.body()
                        if (body != null) {
                            showProgress(false)
                            if (body.result == "SUCCESS") {
                                if (body.data.size > 0) {
                                    val `object` = body.data[0]
                                    // DATETIME is epoch milliseconds as text. A value that
                                    // Long.valueOf cannot parse is caught below and shows "error"
                                    // without opening the dialog.
                                    dateTime = `object`.get("DATETIME").asString
                                    description = `object`.get("INFORMATION").asString
                                    dateFormat = `object`.get("DATEFORMAT").asString
                                    timeFormat = `object`.get("TIMEFORMAT").asString
                                    // showAddTripDialog builds its display pattern from
                                    // datePattern, so this copy decides the date layout of the
                                    // dialog.
                                    datePattern = dateFormat
                                    if (!dateTime.equals("", true) && !dateTime.equals("--", true)) {
                                        calAddTrip.time = Date(java.lang.Long.valueOf(dateTime))
                                    } else {
                                        calAddTrip.time = Date(System.currentTimeMillis())
                                    }
                                } else {
                                    calAddTrip.time = Date(System.currentTimeMillis())
                                }
                                showAddTripDialog()
                            } else {
                                showMessage(getString(R.string.try_again))
                            }
                        } else {
                            // An error status has no body.
                            showProgress(false)
                            showMessage(getString(R.string.oops_something_wrong_server))
                        }
                    } catch (e: Exception) {
                        showProgress(false)
                        showMessage("error")
                    }
                }

                override fun onFailure(call: Call<ApiListResponse>, t: Throwable) {
                    showProgress(false)
                    showMessage(getString(R.string.oops_something_wrong_server_internet))
                }
            })
    }


    // ACTION_DIAL only fills the dialer with the number and the user still starts the call, so no
    // call permission is needed.
    private fun dialPhone(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        activityContext().startActivity(intent)
    }


    // Requests fine location through RxPermissions' requestEach, which emits one Permission result
    // per requested permission. A grant starts location updates from lastLocation. A denial with
    // shouldShowRequestPermissionRationale false, reported once the user chose not to be asked
    // again, shows a dialog whose positive button opens the app settings. An ordinary denial does
    // nothing, so the locate-me button can ask again. Errors are ignored.
    private fun requestLocationPermissionWithRationale() {
        getRxPermissions().requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe(object : Observer<Permission> {
                override fun onComplete() {}
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(granted: Permission) {

                    if (granted.granted) {
                        // All requested permissions are granted
                        startLocationUpdates(lastLocation)
                    } else if (!granted.shouldShowRequestPermissionRationale) {
                        val locationAlert = getString(R.string.gps_location_permission)
                        val permissionAlert =
                            getString(R.string.you_must_enable_current_location_permission)
                        val settings = getString(R.string.go_to_settings)
                        val cancel = getString(R.string.cancel)
                        PermissionDialogs.showRationale(this@SingleVehicleActivity,
                            locationAlert,
                            permissionAlert,
                            settings,
                            cancel,
                            false,
                            object : PermissionDialogs.RationaleListener {
                                override fun onPositive() {
                                    openAppSettings()
                                }

                                override fun onNegative() {
                                }
                            })
                    }
                }

                override fun onError(th: Throwable) {}
            })
    }

    // With fine location already granted, location updates start at once. Otherwise an explanation
    // dialog comes first, and its button starts the runtime request. setupMapViews calls this on
    // start, and the locate-me button calls it again through runLocationRefresh.
    private fun checkLocationPermission() {
        if (!Utils.hasPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
            val locationAlert = getString(R.string.gps_location_permission)
            val permissionAlert =
                getString(R.string.you_must_enable_current_location_permission)
            val allow = getString(R.string.allow)
            PermissionDialogs.showAlert(this,
                locationAlert,
                permissionAlert,
                allow,
                false,
                object : PermissionDialogs.AlertListener {
                    override fun onPositive() {
                        requestLocationPermissionWithRationale()
                    }
                })
        } else {
            startLocationUpdates(lastLocation)
        }
    }


    // Distance between two points in the unit held in addressText, the part of the speed unit
    // before "/". SphericalUtil gives metres along the great circle. Example for 2500 m: "km" in
    // any case gives 2500 / 1000 = 2.5, "miles" gives 2500 / 1609.34 ≈ 1.5534, and any other text
    // gives 2500 × 0.000539957 ≈ 1.35 nautical miles.
    private fun convertDistance(from: LatLng, to: LatLng): Double {
        val rawDistance = SphericalUtil.computeDistanceBetween(from, to)

        // Kilometres and miles are rounded to float precision; any other unit is nautical miles
        val divisor: Double = if (addressText.equals("km", ignoreCase = true)) {
            1000.0
        } else if (addressText.equals("miles", ignoreCase = true)) {
            1609.34
        } else {
            return rawDistance * 0.000539957
        }

        return (rawDistance / divisor).toFloat().toDouble()
    }



    // Fetches the geofence list from the server, then on the main thread clears the drawn layers,
    // draws the list and applies the visibility saved in helper.isGeofence. The list is also
    // cached as JSON in helper; loadGeofences reads that cache, so later loads skip the network.
    // Request errors are ignored, and without a network only a notice is shown.
    private fun loadGeofenceData() {
        if (isNetworkAvailable()) {

            getApiService().fetchGeofenceData(
                "getGeofenceData",
                helper.userId,
                "Open", helper.liveTrackingScreenId, "Overview", 0,
                helper.subAction
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

                .subscribe(object : Observer<ApiResponse<ArrayList<GeofenceDataBean>>> {
                    override fun onComplete() {}
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(value: ApiResponse<ArrayList<GeofenceDataBean>>) {
                        clearGeofenceLayers()
                        refreshGeofenceUi()
                        drawGeofences(value.data)
                        applyGeofenceState(helper.isGeofence)
                        helper.setGeofenceData(Gson().toJson(value.data))
                    }

                    override fun onError(e: Throwable) {}
                })

        } else {

            showNoNetwork()
        }
    }

    // Maps a port name from the saved port list to the matching field of tooltipItem, ignoring
    // case: "Ignition" gives ignitionport and "SEATBELT" gives seatport. Names not listed return
    // "na". tooltipItem must already be set.
    private fun getPortValue(key:String): String {

        val lowerKey = key.lowercase(Locale.ENGLISH)


        return when (lowerKey) {
            "ignition" -> tooltipItem!!.ignitionport
            "ac" -> tooltipItem!!.acport
            "gps" -> tooltipItem!!.gpsport
            "door" -> tooltipItem!!.doorport
            "fuel" -> tooltipItem!!.fuelport
            "power" -> tooltipItem!!.powerport
            "seatbelt" -> tooltipItem!!.seatport

            else -> "na"
        }
    }

    // Fetches the vehicle's tooltip. On the main thread it takes the first item of the reply,
    // settles its heading and updates the marker and panels; an empty reply changes nothing. The
    // branch taken depends on isFirstLoad and on smooth movement, as traced below. Any exception
    // while handling the reply shows "Error in Tooltip".
    private fun loadTooltip(aliasName: String) {
        // Marks a request as in flight. onSuccess sets it back.
        isLoading = false

        apiService.request(
            "getToolTipData",
            helper.userId,
            aliasName,
            "VTS",
            "SingleVehicle",
            Utilty.currentTimeString()
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                BaseObserver<ApiResponse<ArrayList<TooltipItem>>>(this@SingleVehicleActivity) {

                override fun onSuccess(data: ApiResponse<ArrayList<TooltipItem>>?) {
                    isLoading = true
                    try {
                        if(data != null &&
                            data.data.size > 0){
                            tooltipItem = data.data[0]
                            // LAT, LON and the SMS and email flags are read with !!, so a null in
                            // any of them lands in the outer catch before the marker or panels
                            // change.
                            startLatitude = tooltipItem?.LAT!!
                            startLongitude = tooltipItem?.LON!!
                            isSmsConfigured = tooltipItem?.isSMSConfigured!!
                            isStopAlertsEnabled = tooltipItem?.isEmailConfigured!!
                            speedUnit = tooltipItem?.speedunit.toString()

                            // Everything before the first "/" is the distance unit: "Km/h" gives
                            // "Km" and "miles/h" gives "miles". A unit without "/" is taken whole.
                            distanceUnit = speedUnit
                                .split("/")[0]


                            try {
                                // The reply's angle is used unless the vehicle moved since its
                                // last reply; then the heading is computed from the two positions
                                // instead. computeHeading returns −180 to 180 degrees, so a
                                // negative result gets 360 added: −45 becomes 315.
                                var angle = tooltipItem!!.angle.toInt()

                                // A vehicle id seen for the first time has no previous position,
                                // so its reported angle is only stored for later.
                                if(lastLatLngTable.containsKey(tooltipItem?.getVEHICLE_ID())){
                                    val canMove = SphericalUtil.computeDistanceBetween(
                                        lastLatLngTable[tooltipItem!!.getVEHICLE_ID()] as LatLng,
                                        tooltipItem!!.position) > 0

                                    if(canMove){
                                        angle = SphericalUtil.computeHeading(
                                            lastLatLngTable[tooltipItem!!.getVEHICLE_ID()] as LatLng,
                                            tooltipItem!!.position).toFloat().toInt()

                                        if(angle < 0) angle += 360

                                        htPrevAngle[tooltipItem!!.getVEHICLE_ID()] = angle.toFloat()
                                    }
                                    else {
                                        // Keep the previous heading while the vehicle stands still
                                        if(angle.toDouble() == 0.0){
                                            angle =
                                                htPrevAngle[tooltipItem!!.getVEHICLE_ID()]!!.toInt()
                                        }

                                        if(angle < 0) angle += 360
                                    }
                                }
                                else{
                                    htPrevAngle[tooltipItem!!.getVEHICLE_ID()] = angle.toFloat()
                                }

                                // The new position is stored after the heading is settled, so the
                                // next reply compares against this one.
                                lastLatLngTable[tooltipItem!!.getVEHICLE_ID()] = tooltipItem!!.position

                                // The settled heading is written back into the item, and the
                                // marker code below rotates by it.
                                tooltipItem!!.angle = angle.toString()
                            }
                            catch (e: Exception){
                                Log.e("AngleProblem", e.message!!)
                            }

                            invokeRefresh()

                            // Holds the IMEI until a share request replaces it with the returned
                            // link.
                            shareLinkText = tooltipItem?.imeino

                            if(tooltipItem?.isimmobilize != null){
                                smsText = tooltipItem?.isimmobilize!!
                            }

                            if(tooltipItem?.issecurity != null){
                                emailShare = tooltipItem?.issecurity!!
                            }

                            shareUrl = tooltipItem?.vehicletype

                            // A reply enters this branch only while isFirstLoad is true.
                            // updateTooltip sets it false the first time it shows a reply. From
                            // then on every reply takes the plain redraw branch at the end.
                            if(isFirstLoad){
                                if(isTripRunningFlag){
                                    // Counts smooth-mode replies. From the second one on, the
                                    // collect-data hint is hidden.
                                    pendingIndex++

                                    if(pendingIndex > 1){
                                        tvCollectData.visibility = View.GONE
                                    }

                                    currentLatLng = lastLatLng

                                    destinationLatLng = tooltipItem!!.position

                                    if(destinationLatLng != null){
                                        // Collect the point only when the position has changed
                                        if(destinationLatLng != lastLatLng){
                                            alTooltipData.add(tooltipItem!!)
                                        }
                                        else {
                                            // While fewer than three replies are queued the
                                            // animation has not started, so a repeated position
                                            // refreshes the panels and icon directly.
                                            if(alTooltipData.size < 3){
                                                updateTooltip(tooltipItem!!)

                                                updateMarkerIcon(
                                                    tooltipItem?.vehiclestatus!!,
                                                    tooltipItem?.vehicletype!!
                                                )
                                            }
                                        }
                                    }
                                    else {
                                        // Set starting point when tooltip list is empty
                                        if(alTooltipData.size == 0){
                                            alTooltipData.add(tooltipItem!!)

                                            updateTooltip(tooltipItem!!)
                                        }
                                    }

                                    // A leg starts only once three replies are queued and
                                    // isFreshState (isMapReady) says no leg is running.
                                    if(alTooltipData.size > 2){
                                        if(isFreshState){
                                            // There must be an item after nextIndex to move
                                            // towards.
                                            if(alTooltipData.size > nextIndex + 1){

                                                currentPosition = 0

                                                // For the first leg nextIndex goes from 0 to 1 while
                                                // prevIndex stays 0, so the marker moves from item 0
                                                // to item 1.
                                                if(nextIndex == 0) selectedPosition =
                                                    nextIndex + 1

                                                // Interpolated points between the previous and the next position
                                                dummyLatLngs =
                                                    Utilty.duplicateLatlngs(
                                                        alTooltipData[prevIndex].position,
                                                        alTooltipData[nextIndex].position
                                                    )


                                                // Spreading 10000 ms over the points makes each leg
                                                // last about one poll period. Example: 40 points
                                                // give 250 ms per tick.
                                                sheetState = 10000 / dummyLatLngs.size


                                                // With 10000 divided by the point count, the
                                                // interval is under 5000 ms whenever there are three
                                                // points or more: 2 points give 5000, 3 give 3333.
                                                // The icon is drawn as running here. The next item's
                                                // own status text is used only when it already
                                                // equals RUNNING in any case.
                                                if(batteryThreshold < 5000){
                                                    var status = "RUNNING"

                                                    if(alTooltipData[nextIndex].vehiclestatus.equals("RUNNING", true)){
                                                        status =
                                                            alTooltipData[nextIndex].vehiclestatus
                                                    }

                                                    updateTooltip(tooltipItem!!)

                                                    updateMarkerIcon(
                                                        status,
                                                        tooltipItem?.vehicletype!!
                                                    )
                                                }

                                                // The interval stays above 1 ms for up to 5000
                                                // points (10000 / 5000 = 2). Clearing mapReady
                                                // pauses the poll until the step timer reaches the
                                                // last queued item.
                                                if(batteryThreshold > 1){
                                                    mapReady = false

                                                    updateZoom(batteryThreshold)
                                                }
                                            }
                                            else {
                                                updateTooltip(tooltipItem!!)

                                                updateMarkerIcon(
                                                    tooltipItem?.vehiclestatus!!,
                                                    tooltipItem?.vehicletype!!
                                                )
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Plain first load: the reply is queued and a trail segment is
                                    // drawn from the previous end. The marker is replaced at the
                                    // new position with the icon ImageHelper picks from the
                                    // vehicle type and status, and the panels are filled.
                                    alTooltipData.add(tooltipItem!!)

                                    addTooltip(tooltipItem)

                                    removeMarker(marker)

                                    marker = createMarker(tooltipItem?.position!!,
                                        imageHelper.getIconResource(
                                            tooltipItem?.vehicletype,
                                            tooltipItem?.vehiclestatus
                                        ), 0.5f, 0.5f, if(Utilty.isBlank(tooltipItem!!.vehicletype)) 0f else tooltipItem!!.angle.toFloat())

                                    updateTooltip(tooltipItem!!)

                                    // When the camera is not following the device, it moves to the
                                    // vehicle, and the position is kept as startPoint.
                                    if(!isTracking()){
                                        setCurrentLocation(tooltipItem!!.position)
                                        startPoint = tooltipItem!!.position
                                    }
                                }
                            }
                            else {
                                // Every later reply simply replaces the marker at the new position
                                // and refreshes the panels, without drawing a trail.
                                removeMarker(marker)

                                marker = createMarker(tooltipItem?.position!!,
                                    imageHelper.getIconResource(
                                        tooltipItem?.vehicletype,
                                        tooltipItem?.vehiclestatus
                                    ), 0.5f, 0.5f, if(Utilty.isBlank(tooltipItem!!.vehicletype)) 0f else tooltipItem!!.angle.toFloat())

                                updateTooltip(tooltipItem!!)

                                if(!isTracking()){
                                    setCurrentLocation(tooltipItem!!.position)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showError("Error in Tooltip")
                    }
                }
            })
    }

    // Reads the vehicle passed in the intent and creates the tables, lists, dialogs, adapters and
    // click listeners the rest of the screen uses. It has to run before the first poll:
    // loadTooltip and the step timer use the tables and lists made here without checks, and a
    // lateinit property read before this point throws.
    private fun setupViews() {
        hideNavigationBar()

        if (intent != null) {
            // getSerializableExtra returns null when the extra is absent, and the non-null cast
            // then throws, so the caller must always pass "openTooltipModel".
            liveTrackingItem = intent.getSerializableExtra("openTooltipModel") as LiveTrackingItem
            // The id as text. Requests send it as is or convert it with toInt.
            vehicleId = liveTrackingItem?.vehicleId.toString()
            title = liveTrackingItem?.vehicleNumber
            pendingAction = liveTrackingItem?.vehicleType
            collectDataEnabled = helper.isSmooth
            // The opened item must carry a position
            liveTrackingItem?.lat!!
            liveTrackingItem?.lon!!
            // In smooth mode a running vehicle shows the collect-data hint. loadTooltip hides it
            // from the second reply on, and the step timer hides it on its first tick.
            if (collectDataEnabled && autoPeek) {
                if (liveTrackingItem?.vehicleType?.lowercase(Locale.ENGLISH).equals("running", ignoreCase = true)) {
                    findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.VISIBLE
                }
            }
            updateTitle(liveTrackingItem?.vehicleNumber.toString())
        }

        imageHelper = ImageHelper(this)
        lastLatLngTable = Hashtable()
        distances = Hashtable()
        // Both names point to one table, so headings stored by loadTooltip under htPrevAngle are
        // the same entries as distances.
        htPrevAngle = distances
        tooltipItems = ArrayList()
        // Both names point to one list. The step animation reads it as alTooltipData and
        // tooltipData.
        alTooltipData = tooltipItems
        alDummyLatLng = ArrayList()
        routePoints = ArrayList()
        WindowUtils.setFullScreenMode(this, true, false)
        setupTooltipSheet()
        // The settings dialog is built once here. The gear icon's click only reloads its values
        // and shows it.
        showOverSpeedDialog()

        shareLocationDialog = AppCompatDialog(this, R.style.FullScreenDialogSideAnimation)
        shareLocationView = View.inflate(this, R.layout.dialog_share_location, null)
        shareLocationDialog.setContentView(shareLocationView)
        dialogShareLocation = shareLocationDialog
        dialogShareLocationView = shareLocationView
        setupMap(true)

        // Not cancelable: it closes only through its apply and cancel buttons, which onClick
        // handles.
        filterDialog = AlertDialog.Builder(this, R.style.AlerDialogTheme).create()
        filterDialogView = View.inflate(this, R.layout.lay_dialog, null)
        filterDialog.setView(filterDialogView)
        dialogView = filterDialogView
        filterDialog.setCancelable(false)
        mapSelectionAdapter = MapTypeAdapter()
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_right)
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        slideOpen = animation
        slideClose = blinkAnimation
        // Picking a row switches the map at once. The apply button then saves the chosen typeId in
        // helper.
        mapSelectionAdapter.setOnTypeSelectedListener { _, type ->
            setMapType(type.typeId)
        }
        // The add-trip icon is shown only for one particular application package.
        if (helper.packageName.equals("com.example.appone", ignoreCase = true)) {
            findViewById<AppCompatImageView>(R.id.iv_add_trip).visibility = View.VISIBLE
        }
        temperatureAdapter = TemperatureAdapter(this)
        findViewById<RecyclerView>(R.id.rv_temperature).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_temperature).adapter = temperatureAdapter
        tripCalendar = DateUtils2.getUserCalendar(this)
        // Both names point to one Calendar, which addTrip, showAddTripDialog and saveTrip share.
        calAddTrip = tripCalendar
        findViewById<RelativeLayout>(R.id.linear_ttSetting).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panelDriver).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.panelDriverDetail).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panel_share).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panel_play_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panel_alert).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.btn_google_map_route).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.btn_google_map).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.iv_add_trip).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_driver_no_1).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_driver_no_2).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_close_driver).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panelStoppage).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.panelLocation).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_setting).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.btnMapType).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.btnMapNavigation).setOnClickListener(this)
        // Hides the alert panel unless the permission id it checks is present.
        hideAlertPanel()
    }

    // Attaches the tooltip sheet's state callback and starts the sheet at peek height 0 until
    // fillTooltipSheet measures the location panel. When the sheet is expanded, the map padding
    // becomes the sheet height minus its handle. When it is collapsed, the padding is the location
    // panel height. In both cases the camera then returns to the last trail point unless it is
    // following the device.
    private fun setupTooltipSheet() {
        try {
            bottomSheetTooltip = BottomSheetBehavior.from<ViewGroup>(findViewById<ConstraintLayout>(R.id.sheet_tootltip))
            bottomSheetTooltip.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                @SuppressLint("SwitchIntDef")
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING -> {
                            if ("com.example.appthree".contains("appfour")) {
                                if (findViewById<RelativeLayout>(R.id.driver_data_panel)!!.visibility == View.VISIBLE) {
                                    getTooltipSheetBehavior(this@SingleVehicleActivity).state = BottomSheetBehavior.STATE_EXPANDED
                                }
                            }
                        }
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            // Only one particular application package lets the location text wrap
                            // while the sheet is expanded.
                            if (packageName == "com.example.apptwo") {
                                findViewById<TextView>(R.id.ttLocation).isSingleLine = false
                                findViewById<TextView>(R.id.ttLocation).isSelected = false
                            }
                            getTooltipSheetBehavior(this@SingleVehicleActivity).state = BottomSheetBehavior.STATE_EXPANDED
                            if (getPreviousPosition(this@SingleVehicleActivity) != null) {
                                setMapPadding(
                                    0,
                                    0,
                                    0,
                                    findViewById<ConstraintLayout>(R.id.sheet_tootltip).height - findViewById<View>(
                                        R.id.tooltipHandler
                                    ).height
                                )
                                if (!isTracking()) {
                                    moveCamera(getPreviousPosition(this@SingleVehicleActivity)!!)
                                }
                            }
                        }
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            if ("com.example.appthree".equals("com.example.apptwo", ignoreCase = true)) {
                                findViewById<TextView>(R.id.ttLocation).isSingleLine = true
                                findViewById<TextView>(R.id.ttLocation).isSelected = true
                                bottomSheet.postDelayed({
                                    getTooltipSheetBehavior(this@SingleVehicleActivity).peekHeight =
                                        findViewById<ConstraintLayout>(R.id.panelLocation)!!.height + findViewById<View>(
                                            R.id.tooltipHandler
                                        ).height
                                }, 250)
                            }
                            if (getPreviousPosition(this@SingleVehicleActivity) != null) {
                                setMapPadding(0, 0, 0, findViewById<ConstraintLayout>(R.id.panelLocation)!!.height)
                                if (!isTracking()) {
                                    moveCamera(getPreviousPosition(this@SingleVehicleActivity)!!)
                                }
                            }
                        }
                        else -> return
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
            // A peek height of 0 keeps the collapsed sheet out of sight until the first tooltip
            // sets the real height.
            bottomSheetTooltip.peekHeight = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Shows the map-type panel with the adapter's list and preselects the entry whose typeId
    // equals helper.mapTypePosition. When no entry matches, the adapter keeps its previous
    // selection. An empty list shows the no-data text instead. Apply and cancel are handled in
    // onClick.
    private fun showMapTypeFilter() {
        WindowUtils.setFullScreenMode(this, false, true)
        findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapSelectionAdapter
        findViewById<AppCompatButton>(R.id.btnApplyMapType).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnCancelMapType).setOnClickListener(this)

        val types = mapSelectionAdapter.getTypes()
        findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        if (types.size > 0) {
            for (i in 0 until types.size) {
                if (types[i].typeId == helper.mapTypePosition) {
                    mapSelectionAdapter.setSelectedPosition(i)
                    break
                }
            }
        } else {
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
        }
        mapSelectionAdapter.notifyDataSetChanged()
    }

    // Switches the shared dialog view to its settings layout, loads the geofence, battery
    // percentage and battery voltage check boxes from helper and shows the dialog. Tapping a row
    // toggles its check box. Apply and cancel go through onClick, where apply sends the choices to
    // the server.
    private fun showLiveTrackingFilter(){
        dialogView.findViewById<View>(R.id.layLiveTrackingFilter).visibility = View.GONE
        dialogView.findViewById<View>(R.id.layLiveTrackingSettingFilter).visibility = View.VISIBLE

        (dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked = helper.isGeofence

        (dialogView.findViewById<View>(R.id.layBatterPercentage) as ConstraintLayout).visibility = View.VISIBLE
        (dialogView.findViewById<View>(R.id.layBatterVoltage) as ConstraintLayout).visibility = View.VISIBLE
        (dialogView.findViewById<View>(R.id.chkBatterPercentageValue) as AppCompatCheckBox).isChecked = helper.isBatteryPercentage
        (dialogView.findViewById<View>(R.id.chkBatterVoltageValue) as AppCompatCheckBox).isChecked = helper.isBatteryVoltage

        dialogView.findViewById<View>(R.id.btnGeofence).setOnClickListener {
            (dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked = !(dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked
        }
        dialogView.findViewById<View>(R.id.btnLayBatterPercentage).setOnClickListener {
            (dialogView.findViewById<View>(R.id.chkBatterPercentageValue) as AppCompatCheckBox).isChecked = !(dialogView.findViewById<View>(R.id.chkBatterPercentageValue) as AppCompatCheckBox).isChecked
        }

        dialogView.findViewById<View>(R.id.btnLayBatterVoltage).setOnClickListener {
            (dialogView.findViewById<View>(R.id.chkBatterVoltageValue) as AppCompatCheckBox).isChecked = !(dialogView.findViewById<View>(R.id.chkBatterVoltageValue) as AppCompatCheckBox).isChecked
        }

        dialogView.findViewById<AppCompatButton>(R.id.btnApplySetting).setOnClickListener(this)
        dialogView.findViewById<AppCompatButton>(R.id.btnCancelSetting).setOnClickListener(this)

        filterDialog.show()
    }

    // Sends the share request with the values the send button collected: shareLatLng,
    // shareValidity, the mobile number, the email address and its body. On SUCCESS the returned
    // share_link fills the link row and searchText. The send button's text becomes the share
    // label, so the next tap opens the system share chooser, and the SMS and EMAIL results go to
    // updateShareDialog. tooltipItem and vehicleId must be set.
    private fun shareLocation() {
        if (isInternetAvailable()) {
            showProgress(true)
            apiService.getShareLocation("getShareLocation",
                helper.userId,
                tooltipItem!!.imeino,
                shareLatLng,
                shareValidity,
                vehicleId!!,
                shareMobileNumber,
                emailAddress,
                emailBody,
                tooltipItem!!.vehicletype)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ApiResponse<JsonObject>> {
                    override fun onNext(response: ApiResponse<JsonObject>) {
                        if (response.status != null) {
                            if (response.isSuccess) {
                                val jsonArray = response.data

                                // Both results are texts. updateShareDialog treats "--" as no
                                // result for that channel.
                                val smsStatus = jsonArray.get("SMS").asString
                                val emailStatus = jsonArray.get("EMAIL").asString
                                if (jsonArray.has("share_link")) {
                                    // The leading space separates the link from the label in the
                                    // dialog. searchText keeps the bare link for the shared
                                    // message.
                                    shareLinkText = " " + jsonArray.get("share_link").asString
                                    setSearchText(this@SingleVehicleActivity, jsonArray.get("share_link").asString)
                                }

                                // onClick compares the send button's text with the share label to
                                // choose between sending the request and opening the share
                                // chooser.
                                dialogShareLocationView.findViewById<AppCompatButton>(R.id.tv_send).setText(getString(R.string.share))
                                dialogShareLocationView.findViewById<TextView>(R.id.tv_share_link).setText(shareLinkText)
                                // Without a share_link key the row keeps whatever shareLinkText
                                // held, which loadTooltip sets to the IMEI. The row is hidden only
                                // when that text has at most one character.
                                val visibility = if (dialogShareLocationView.findViewById<TextView>(R.id.tv_share_link).length() > 1) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                                dialogShareLocationView.findViewById<TextView>(R.id.tv_share_link).setVisibility(visibility)

                                updateVehicleInfo(smsStatus, emailStatus)
                            } else {
                                showProgress(false)
                                showMessage(getString(R.string.try_again))
                            }
                        } else {
                            showMessage(getString(R.string.oops_something_wrong_server))
                        }
                    }

                    override fun onError(e: Throwable) {
                        showProgress(false)
                        showMessage(getString(R.string.oops_something_wrong_server))
                    }

                    override fun onComplete() {}

                    override fun onSubscribe(disposable: Disposable) {}
                })
        } else {
            showNoInternet()
        }
    }

    // Draws the geofences from the JSON cached in helper.geofenceData. Only the exact text "[]",
    // in any case, fetches them from the server instead. A JSON parse error is caught and only
    // logged.
    private fun loadGeofences() {
        try {
            if (helper.geofenceData.equals("[]", ignoreCase = true)) {
                loadGeofenceData()
            } else {
                val type = GeofenceListType().type
                val dataList =
                    Gson().fromJson<ArrayList<GeofenceDataBean>>(helper.geofenceData, type)

                // each resume draws them again: the ones drawn before go first
                clearGeofenceLayers()
                drawGeofences(dataList)
                // Applies the saved geofence switch to the layers just drawn.
                setGeofenceVisibility(helper.isGeofence)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // Parses the map-provider JSON in helper into the map-type list and marks the saved type. A
    // saved position of 0 means none was chosen, so the first type's typeId is saved and index 0
    // selected. Otherwise every type is copied, and index becomes the last one whose typeId
    // matches, staying 0 when none does. If the JSON parses to null or has no types, the adapter
    // is left unchanged.
    private fun loadMapTypes() {
        val mapTypeBean = Gson().fromJson(helper.mapProvider, MapTypeBean::class.java)
        if (mapTypeBean != null && mapTypeBean.types.size > 0) {
            val dataList: ArrayList<MapTypeBean.TypesEntity> = ArrayList()
            var index = 0
            if  (helper.mapTypePosition == 0) {
                helper.mapTypePosition = mapTypeBean.types[0].typeId
                dataList.addAll(mapTypeBean.types)
            } else {
                for (i in 0 until mapTypeBean.types.size) {
                    if (mapTypeBean.types[i].typeId == helper.mapTypePosition) {
                        helper.mapTypePosition = mapTypeBean.types[i].typeId
                        index = i
                    }
                    dataList.add(mapTypeBean.types[i])
                }
            }
            setupMapTypeList()
            mapSelectionAdapter.setSelectedPosition(index)
            mapSelectionAdapter.setItems(dataList)
        }
    }

    // Changes the marker icon without moving it. Callers pass the vehicle status as icon and the
    // vehicle type as speed, and getMarkerIconRes takes them in the order speed, icon. The marker
    // is cast to the class of the active map provider. A null marker is skipped through ?., and
    // any other provider does nothing.
    private fun updateMarkerIcon(icon: String, speed: String) {
        when (VTSApplication.instance.mapProvider) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                (marker as com.google.android.gms.maps.model.Marker?)?.setIcon(
                    BitmapDescriptorFactory.fromResource(imageHelper.getMarkerIconRes(speed, icon))
                )

            }

            MapProvider.MAP_PROVIDER_OSM -> {
                (marker as org.osmdroid.views.overlay.Marker?)?.setIcon(
                    BitmapDrawable(
                        resources,
                        BitmapFactory.decodeResource(
                            resources,
                            imageHelper.getMarkerIconRes(speed, icon)
                        )
                    )
                )
            }

            else -> {}
        }
    }


    // The alert panel stays visible only when ExtraKeys.permissions contains the id "1212". A
    // failure is only logged.
    private fun hideAlertPanel() {
        try {
            if(!ExtraKeys.permissions.contains("1212")) {
                findViewById<RelativeLayout>(R.id.panel_alert).visibility = View.GONE
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // Enables the gear button when the vehicle supports immobilize or security ("TRUE" in any
    // case). It disables it again for an INACTIVE vehicle when helper restricts inactive vehicles.
    // fillTooltipSheet shows or hides the gear from isEnabled, so updateTooltip calls this first.
    private fun updateSettingButton(tooltipItem: TooltipItem) {
        try {
            val ttSetting = findViewById<ImageView>(R.id.ttSetting)
            ttSetting.isEnabled = false

            val isStop = tooltipItem.isimmobilize.equals("TRUE", ignoreCase = true)
            val isAlarm = tooltipItem.issecurity.equals("TRUE", ignoreCase = true)
            if (isStop or isAlarm) {
                ttSetting.isEnabled = true
            }
            if (helper.isInactiveVehicleRestricted) {
                if (tooltipItem.vehiclestatus.equals("INACTIVE", ignoreCase = true)) {
                    ttSetting.isEnabled = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    // Saves the battery percentage and voltage switches on the server. Only on SUCCESS are they
    // stored in helper and applied to the vehicle and personal rows. updateTracking then hides the
    // battery divider when none of the battery texts is shown. Any other status, or a request
    // error, shows a server message.
    private fun setTooltips(isPercentage: Boolean, isVoltage: Boolean) {
        showProgress(true)


        getApiService().postTooltip("setTooltip", helper.userId, isPercentage, isVoltage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApiListResponse> {
                override fun onSubscribe(d: Disposable) {}
                override fun onComplete() {}
                override fun onError(e: Throwable) {
                    showProgress(false)
                    showMessage(getString(R.string.oops_something_wrong_server))
                }

                override fun onNext(apiResult: ApiListResponse) {
                    showProgress(false)
                    if (apiResult.status.equals("SUCCESS")) {
                        helper.batteryPercentage = isPercentage
                        helper.batteryVoltage = isVoltage
                        findViewById<TextView>(R.id.tv_percentage).visibility = if (isPercentage) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_voltage).visibility = if (isVoltage) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_percentage_personal).visibility = if (isPercentage) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_voltage_personal).visibility = if (isVoltage) View.VISIBLE else View.GONE
                        // true when none of the battery indicators is shown
                        updateTracking(findViewById<TextView>(R.id.tv_percentage).visibility == View.GONE &&
                                findViewById<TextView>(R.id.tv_voltage).visibility == View.GONE &&
                                findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility == View.GONE)
                    } else {
                        showMessage(getString(R.string.oops_something_wrong_server))
                    }
                }
            })

    }

    // Saves the geofence switch on the server. On SUCCESS it is stored in helper and the layers
    // are shown or hidden. Any other status shows an error, and a request error only hides the
    // progress.
    private fun updateGeofenceTooltip(isGeofence: Boolean) {
        showProgress(true)
        getApiService().postGeofenceTooltip("setGeofenceTooltip", helper.userId, isGeofence)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiListResponse> {
                override fun onSubscribe(d: Disposable) {}
                override fun onComplete() {}
                override fun onError(e: Throwable) {
                    showProgress(false)
                }

                override fun onNext(apiResult: ApiListResponse) {
                    showProgress(false)
                    if (apiResult.status.equals("SUCCESS")) {
                        helper.setGeofence(isGeofence)
                        updateGeofenceVisibility(isGeofence)
                    } else
                        showErrorMessage()
                }
            })

    }


    // Writes one tooltip into the bottom sheet: location, POI, parked tag, the personal or vehicle
    // layout and the gear row. It also fills distances, durations, date, time, speeds, alert
    // count, licence expiry, driver, and one TooltipPortView per saved port. The sheet and the
    // port row sit in separate try blocks, so a failure in one still lets the other fill.
    private fun fillTooltipSheet(liveTrackingItem: TooltipItem) {
        try {
            // With GET_GOOGLE_ADDRESS set, the address is looked up in a GlobalScope coroutine,
            // off the main thread, and posted back through runOnUiThread. Otherwise the LOCATION
            // text from the reply is shown.
            if (BuildConfig.GET_GOOGLE_ADDRESS) {
                GlobalScope.launch {
                    ToolTipLocationLoader(this@SingleVehicleActivity, liveTrackingItem).run()
                }
            } else {
                val convertedLocation = liveTrackingItem.LOCATION
                findViewById<TextView>(R.id.ttLocation).text = convertedLocation
            }

            findViewById<TextView>(R.id.ttPOI).visibility = View.GONE
            // The POI line is shown only for a non-blank name other than "na" (in any case) and
            // "--".
            if (!liveTrackingItem.nearestPOI.isNullOrBlank() && !liveTrackingItem.nearestPOI.equals("na", ignoreCase = true) && liveTrackingItem.nearestPOI != "--") {
                findViewById<TextView>(R.id.ttPOI).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ttPOI).text = getString(R.string.poi) + ": " + liveTrackingItem.nearestPOI
            }
            // Once the location panel is laid out, the tooltip sheet peeks exactly that panel plus its handle
            findViewById<ConstraintLayout>(R.id.panelLocation).also { constraintLayout ->
                constraintLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        bottomSheetTooltip.setPeekHeight(findViewById<ConstraintLayout>(R.id.panelLocation).height + findViewById<View>(R.id.tooltipHandler).height)
                        findViewById<ConstraintLayout>(R.id.panelLocation).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
            // The parked tag shows when the vehicle id, as text, is in helper.parkingObjectIds.
            findViewById<TextView>(R.id.tv_parked).visibility = if (helper.parkingObjectIds.contains(liveTrackingItem.VEHICLE_ID.toString())) View.VISIBLE else View.GONE

            // Personal trackers, with type "Personal Tracker", "Male" or "Female" in any case, get
            // the compact personal layout. The battery percent gets a "%" suffix and is hidden
            // when it is "NA".
            if (liveTrackingItem.VEHICLETYPE.equals("Personal Tracker", true) || liveTrackingItem.VEHICLETYPE.equals("Male", true) || liveTrackingItem.VEHICLETYPE.equals("Female", true)) {
                findViewById<LinearLayout>(R.id.view_personal_tooltip).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.view_vts_tooltip).visibility = View.GONE
                findViewById<FrameLayout>(R.id.nsv_tooltip).visibility = View.GONE
                findViewById<TextView>(R.id.tv_battery_percent_personal).text = liveTrackingItem.BATTERYPERCENT + "%"
                findViewById<TextView>(R.id.tv_battery_percent_personal).visibility = if (liveTrackingItem.BATTERYPERCENT.equals("NA", true)) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_device_type_personal).text = liveTrackingItem.DEVICEMODEL
            } else {
                findViewById<LinearLayout>(R.id.view_personal_tooltip).visibility = View.GONE
                findViewById<LinearLayout>(R.id.view_vts_tooltip).visibility = View.VISIBLE

            }
            if (findViewById<ImageView>(R.id.ttSetting).isEnabled) {
                findViewById<ImageView>(R.id.ttSetting).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_immobilize).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.linear_ttSetting).visibility = View.VISIBLE
                // The bottom row's weight sum counts the visible buttons: one more when the gear
                // shows, and one more again for one particular package. That gives 5 or 4 with the
                // gear and 4 or 3 without.
                findViewById<LinearLayout>(R.id.ll_bottom_tooltip).weightSum = when (
                    packageName) {
                    "com.taltator.rychletracking.vts" -> 5f
                    else -> 4f
                }
            } else {
                findViewById<ImageView>(R.id.ttSetting).visibility = View.GONE
                findViewById<TextView>(R.id.text_immobilize).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.linear_ttSetting).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_bottom_tooltip).weightSum = when (
                    packageName) {
                    "com.taltator.rychletracking.vts" -> 4f
                    else -> 3f
                }
            }
            findViewById<TextView>(R.id.ttOdometer).text = liveTrackingItem.ODOMETER
            findViewById<TextView>(R.id.ttSpeed).text = liveTrackingItem.SPEED + " " + liveTrackingItem.SPEEDUNIT
            findViewById<TextView>(R.id.tvLastDuration).text = liveTrackingItem.LASTRUNNINGDURATION
            findViewById<TextView>(R.id.tvTotalDuration).text = liveTrackingItem.TRAVELDURATION
            findViewById<TextView>(R.id.tvLastDistance).text = liveTrackingItem.LASTRUNNINGDISTANCE
            findViewById<TextView>(R.id.tvTotalDistance).text = liveTrackingItem.TRAVELDISTANCE
            findViewById<TextView>(R.id.tvLastParking).text = liveTrackingItem.LASTPARKDURATION
            findViewById<TextView>(R.id.tvTotalParking).text = liveTrackingItem.STOPDURATION
            findViewById<TextView>(R.id.ttFuel).text = liveTrackingItem.FUEL
            findViewById<TextView>(R.id.tv_vehicle_no).text = liveTrackingItem.VEHICLE_NUMBER
            try {
                // A date or time that does not parse only shows a short toast. The fields after it
                // are still filled.
                findViewById<TextView>(R.id.tv_date).text = DateUtils2.formatDate(helper.dateFormat, liveTrackingItem.DATA_RECEIVED_TIME)
                // Received times are read as "dd-MM-yyyy HH:mm:ss" and reformatted to the user's
                // time format.
                findViewById<TextView>(R.id.tv_time).text = DateUtils2.convertDate("dd-MM-yyyy HH:mm:ss", liveTrackingItem.DATA_RECEIVED_TIME, helper.userTimeFormat)
            } catch (e: Exception) {
                Toast.makeText(this, "Improper date format", Toast.LENGTH_SHORT).show()
            }

            findViewById<TextView>(R.id.tv_avg_value).text = liveTrackingItem.AVG_SPEED + " " + liveTrackingItem.SPEEDUNIT
            findViewById<TextView>(R.id.tv_max_value).text = liveTrackingItem.MAX_SPEED + " " + liveTrackingItem.SPEEDUNIT
            findViewById<TextView>(R.id.badge).text = liveTrackingItem.ALERT

            // For package names containing either listed word, the fuel row is hidden.
            if (packageName.contains("balin") || packageName.contains("routeinfotechtrackingsolution")) {
                findViewById<TextView>(R.id.ttFuel).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.panelFuel).visibility = View.GONE
            }

            // "--" means no licence expiry date, so the row is hidden.
            if (liveTrackingItem.VEHICLE_LICENCE_EXPIRE != "--") {
                findViewById<LinearLayout>(R.id.panel_license_date).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_vehicle_licence_expire).text = " : " + liveTrackingItem.VEHICLE_LICENCE_EXPIRE
            } else {
                findViewById<LinearLayout>(R.id.panel_license_date).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tvDriverName).text = driverName
            // Only one particular package shows the driver inline, and only while its driver panel
            // is visible.
            if (packageName.equals("com.taltator.rychletracking.vts", true)) {
                if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                    try {
                        findViewById<TextView>(R.id.tv_driver_no_1).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_driver_no_2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_driver_name).text = driverName
                        findViewById<TextView>(R.id.tv_driver_no_1).text = driverNumber1
                        findViewById<TextView>(R.id.tv_driver_no_2).text = driverNumber2

                        // An empty number or "NONUMBER" hides that number's line.
                        if (driverNumber1.equals("", true) || driverNumber1.equals(
                                "NONUMBER",
                                true
                            )
                        ) {
                            findViewById<TextView>(R.id.tv_driver_no_1).visibility = View.GONE
                        }
                        if (driverNumber2.equals("", true) || driverNumber2.equals(
                                "NONUMBER",
                                true
                            )
                        ) {
                            findViewById<TextView>(R.id.tv_driver_no_2).visibility = View.GONE
                        }

                        val defaultImage = R.drawable.delivery_man
                        // "0" shows the bundled picture. Any other id is loaded from the server's
                        // image page, with "/" appended to the base URL only when it does not
                        // already end with one.
                        if (defaultText == "0") {
                            findViewById<ImageView>(R.id.img_driver)
                                .setImageResource(defaultImage)
                        } else {
                            val sessionHelper = AppPrefs.getInstance(this)
                            val url: String = (if (sessionHelper.baseUrl.last().toString() != "/") sessionHelper.baseUrl + "/" else sessionHelper.baseUrl) +
                                    "jsp/showimage.jsp?imageId=" + defaultText
                            // Glide resizes the image to 200 by 200 pixels, crops it to a circle
                            // and caches it on disk.
                            Glide.with(this).load(url).override(200, 200).apply(RequestOptions.circleCropTransform()).diskCacheStrategy(DiskCacheStrategy.ALL).into(findViewById<ImageView>(R.id.img_driver))
                        }

                        // With autoPeek on, the peek height is reset to the location panel plus
                        // its handle, since the driver panel changes the sheet's content.
                        if (autoPeek) {
                            findViewById<ConstraintLayout>(R.id.panelLocation).also { constraintLayout ->
                                bottomSheetTooltip.setPeekHeight(constraintLayout.height + findViewById<View>(R.id.tooltipHandler).height)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // The saved port list is comma-separated text with trailing empty entries dropped, so
            // "IGNITION,AC,FUEL," gives three names. FUEL is skipped unless ExtraKeys.featureIds
            // contains "1449".
            val sPortInfo = AppPrefs.getInstance(this).portInfo
            if (sPortInfo != "") {
                var ports = sPortInfo.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // The port views are removed first, so each reply rebuilds the row instead of
                // adding to it.
                findViewById<LinearLayout>(R.id.panel_ports).removeAllViews()
                for (s in ports) {
                    if (s.equals("FUEL", true) && !ExtraKeys.featureIds.contains("1449")) {
                        continue
                    }
                    val portView = TooltipPortView(this)
                    val pValue = getPortValue(s)
                    portView.setPortData(s, pValue, getPortHelper().getPortStatus(s, pValue))
                    findViewById<LinearLayout>(R.id.panel_ports).addView(portView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // hide=true hides the battery divider and the flow of battery texts. hide=false shows the
    // divider again and leaves the flow as it was.
    private fun updateBatteryVisibility(hide: Boolean) {
        if (hide) {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.GONE
            findViewById<Flow>(R.id.flow).visibility = View.GONE
        } else {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.VISIBLE
        }
    }

    // builds the over-speed and tracking settings dialog
    private fun showOverSpeedDialog() {

        // The dialog is built once, from setupViews. Later opens only reload its values.
        dSetting = AppCompatDialog(this)
        dSetting.setContentView(R.layout.dialog_live_tracking_playback_setting)
        val window = dSetting.window!!
        val params = window.attributes.apply {
            gravity = Gravity.CENTER
        }
        window.attributes = params
        dSetting.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Not cancelable: only its two buttons close it.
        dSetting.setCancelable(false)

        etOverSpeed = dSetting.findViewById<EditText>(R.id.et_over_speed)!!
        overSpeedMinLabel = dSetting.findViewById<TextView>(R.id.tv_over_speed_min)!!
        geofenceCheckBox = dSetting.findViewById<AppCompatCheckBox>(R.id.ch_geofence)!!
        val stoppagePanel = dSetting.findViewById<RelativeLayout>(R.id.panel_stoppage)!!
        // The stoppage row is never shown on this screen.
        stoppagePanel.visibility = View.GONE
        overSpeedPanel = dSetting.findViewById<ViewGroup>(R.id.panel_over_speed)!!
        geofenceLine =  dSetting.findViewById<View>(R.id.line_geofence)!!


        batteryVoltageCheckBox = dSetting.findViewById<AppCompatCheckBox>(R.id.ch_battery_voltage)!!
        batteryPercentageCheckBox = dSetting.findViewById<AppCompatCheckBox>(R.id.ch_battery_percentage)!!

        batteryPercentagePanel = dSetting.findViewById<ViewGroup>(R.id.panel_battery_percentage)!!
        batteryVoltagePanel = dSetting.findViewById<ViewGroup>(R.id.panel_battery_voltage)!!
        // the gear icon's handler (onClick) reads the same views under these names
        chGeofence = geofenceCheckBox
        tvOverSpeedMin = overSpeedMinLabel
        panelOverSpeed = overSpeedPanel
        lineGeofence = geofenceLine
        chBatteryPercentage = batteryPercentageCheckBox
        chBatteryVoltage = batteryVoltageCheckBox
        panelBatteryPercentage = batteryPercentagePanel
        panelBatteryVoltage = batteryVoltagePanel



        val btnPositive: Button? = dSetting.findViewById<Button>(R.id.btn_positive)
        if (btnPositive != null) {
            btnPositive.setOnClickListener {
                // Speed is checked and saved only while its row is shown. Otherwise the field is
                // ignored and only the check boxes are applied.
                if (overSpeedPanel.visibility == View.VISIBLE) {
                    // Example: an empty field shows the valid-speed message, "250" shows the 200
                    // limit message, and "80" is saved as the over-speed value.
                    if (etOverSpeed.text.toString().trim { it <= ' ' } == "") {
                        showMessage(getString(R.string.please_enter_valid_speed))
                        return@setOnClickListener
                    }
                    val speed = etOverSpeed.text.toString().trim { it <= ' ' }.toInt()
                    if (speed > 200)
                    {
                        showMessage(getString(R.string.overspeed_must_be_smaller_than_200))
                        return@setOnClickListener
                    }
                    getHelper().setOverSpeed(speed)
                }
                // The speed is saved before this check. Offline, the speed is kept while the
                // geofence and battery choices are not sent.
                if (isInternetAvailable()) {
                    // setPlayingState sends the geofence switch and applyTrackingState sends the
                    // battery switches. Each is a separate server call with its own progress.
                    setPlayingState(geofenceCheckBox.isChecked)
                    applyTrackingState(batteryPercentageCheckBox.isChecked, batteryVoltageCheckBox.isChecked)
                } else {
                    showNoInternetDialog()
                }
                try {
                    DateUtils2.hideKeyboard(this@SingleVehicleActivity, etOverSpeed)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (dSetting.isShowing) {
                    dSetting.dismiss()
                }
            }
        }
        // Cancel closes the dialog without saving. The next open reloads the values from helper.
        val btnNegative: Button? = dSetting.findViewById<Button>(R.id.btn_negative)
        if (btnNegative != null) {
            btnNegative.setOnClickListener {
                try {
                    DateUtils2.hideKeyboard(this@SingleVehicleActivity, etOverSpeed)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (dSetting.isShowing) {
                    dSetting.dismiss()
                }
            }
        }


    }
    // Shows the share results after a request; callers pass the SMS result as successMsg and the
    // email result as errorMsg. With both channels configured, the two texts go on separate lines,
    // and "--" drops a text and the line break: "Sent" with "--" shows only "Sent". With only SMS,
    // its text shows; with only email, the email text shows. Then the validity row is hidden, the
    // link row is shown and every input is cleared.
    private fun updateShareDialog(successMsg: String, errorMsg: String?) {

       if (loading and emailShareEnabled)
       {
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email).visibility = View.GONE
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email_body).visibility = View.GONE
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_mobile_number).visibility = View.GONE
           dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).text=    (if(successMsg.equals("--",true)) "" else successMsg)
           dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).append(if(successMsg.equals("--",true)||errorMsg.equals("--",true)) "" else "\n")
           dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).append(if(errorMsg.equals("--",true)) "" else errorMsg)
       }
        else if (loading) {
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_mobile_number).visibility = View.GONE
           dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).text = successMsg
       } else if (emailShareEnabled) {
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email).visibility = View.GONE
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email_body).visibility = View.GONE
           dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).text = errorMsg
       }


        // The message line shows only when at least one channel is configured.
        if (!loading && !emailShareEnabled) {
            dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).visibility = View.GONE
        } else {
            dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).visibility = View.VISIBLE
        }
        dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_spinner).visibility = View.GONE
        dialogShareLocationView.findViewById<LinearLayout>(R.id.lay_share_link).visibility = View.VISIBLE
        showProgressDialog(false)

        dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_email).setText("")
        dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_email_body).setText("")
        dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_mobile_number).setText("")
        // The validity spinner goes back to its first entry for the next share.
        dialogShareLocationView.findViewById<AppCompatSpinner>(R.id.spiner_Validity).setSelection(0)

    }

    // Expands or collapses the tooltip sheet, setting the peek height to the location panel plus
    // the handle each time so a collapsed sheet shows exactly the location row. Collapsing changes
    // the state only when the sheet is expanded. Otherwise only the peek height is updated.
    private fun toggleTooltipSheet(showTooltip: Boolean) {
        try {
            if (showTooltip) {
                if (bottomSheetTooltip.state != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetTooltip.setState(BottomSheetBehavior.STATE_EXPANDED)
                }

                val peekHeight = (findViewById<ConstraintLayout>(R.id.panelLocation).height
                        + findViewById<View>(R.id.tooltipHandler).height)
                bottomSheetTooltip.setPeekHeight(peekHeight)
            } else {
                if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_EXPANDED) {

                    val peekHeight = (findViewById<ConstraintLayout>(R.id.panelLocation).height
                            + findViewById<View>(R.id.tooltipHandler).height)
                    bottomSheetTooltip.setPeekHeight(peekHeight)

                    bottomSheetTooltip.setState(BottomSheetBehavior.STATE_COLLAPSED)
                    // on sigvts builds the sheet is hidden completely while the driver panel is shown
                    if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                        if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                            bottomSheetTooltip.setPeekHeight(0)
                            bottomSheetTooltip.setHideable(true)
                            bottomSheetTooltip.setState(BottomSheetBehavior.STATE_HIDDEN)
                        }
                    }
                } else {

                    val peekHeight = (findViewById<ConstraintLayout>(R.id.panelLocation).height
                            + findViewById<View>(R.id.tooltipHandler).height)
                    bottomSheetTooltip.setPeekHeight(peekHeight)

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /** Moves the marker one step along the dummy points on every tick. */
    private fun startMoveTimer(markerAnimationTime: Int) {
        // Ticks start at once and repeat every markerAnimationTime milliseconds on the main thread
        // until the subscription is disposed. onSubscribe stores the subscription in
        // timerDisposable, so the end of a leg and stopTrip can stop the timer.
        Observable.interval(0L, markerAnimationTime.toLong(), TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onComplete() {
                    Log.e("TIME", "Call : onComplete")
                }

                override fun onSubscribe(d: Disposable) {
                    timerDisposable = d
                }

                override fun onNext(t: Long) {
                    Log.e("TIME", "Call : $t")

                    try {
                        // Ticks after the last point of the leg do nothing until the timer is
                        // disposed.
                        if (dummyLatLngs.size > 0 && countSmooth < dummyLatLngs.size) {
                            if (marker != null) {
                                // The collect-data hint goes away as soon as the marker starts
                                // moving.
                                findCachedView(R.id.tvCollectData)!!.visibility = View.GONE
                                Log.e("TIME", "Marker")
                                // lastLatLng trails one point behind, so the sheet callbacks
                                // re-center on the previous point.
                                lastLatLng = lastPoint
                                lastPoint = dummyLatLngs[countSmooth]
                                if (lastPoint != null && startPosition != null) {
                                    // A pending overlay is removed and the short segments merged
                                    // before the next segment is drawn.
                                    if (pendingData != null) {
                                        removeOverlay(pendingData!!)
                                        redrawRoute()
                                        pendingData = null
                                    }
                                    // Past 50 short segments, redrawRoute merges them into one
                                    // polyline. At 51 segments, all 51 are removed and replaced by
                                    // one line through their 102 stored points.
                                    if (getRouteSegments().size > 50) {
                                        redrawRoute()
                                    }

                                    // Each tick draws a segment from the previous point
                                    // (startPosition) to the new one and stores both ends, so a
                                    // later merge covers the same path.
                                    getRouteSegments().add(
                                        WindowUtils.createPolyline(
                                            this@SingleVehicleActivity,
                                            startPosition!!, lastPoint!!
                                        )
                                    )
                                    getPositions().add(startPosition!!)
                                    getPositions().add(lastPoint!!)

                                    // The new point becomes the start of the next tick's segment.
                                    sourceLatLng = lastPoint!!
                                    startPoint = lastPoint

                                    // The heading is computed only when the point changed, so a
                                    // repeated point keeps the last heading. Fixed-icon vehicle
                                    // types always use 0.
                                    if (startPosition != lastPoint) {

                                        distanceValue = SphericalUtil.computeHeading(
                                            startPosition!!,
                                            lastPoint!!
                                        )
                                        if (DateUtils2.isFixedIconType(tooltipItem!!.vehicletype)) {
                                            distanceValue = 0.0
                                        }
                                    }
                                }
                                zoomLevel++
                                // Every 20 ticks the camera follows the marker, unless tracking is on
                                if (zoomLevel == 20) {
                                    zoomLevel = 0
                                    if (!isTracking()) {
                                        // More than 400 points means ticks of at most 24 ms (10000
                                        // / 401), and the camera then jumps instead of animating.
                                        if (dummyLatLngs.size > 400) {
                                            moveCamera(
                                                dummyLatLngs[countSmooth]
                                            )
                                        } else {
                                            animateCamera(
                                                dummyLatLngs[countSmooth]
                                            )
                                        }
                                    }
                                }


                                // The marker is recreated at each point with the running icon and
                                // the last heading instead of being moved.
                                removeMarker(marker)

                                val position = dummyLatLngs[countSmooth]

                                val icon = imageHelper.getMarkerIcon(
                                    tooltipItem?.vehicletype,
                                    "RUNNING"
                                )
                                marker = addMarker(
                                    position,
                                    icon,
                                    0.5f,
                                    0.5f,
                                    if (DateUtils2.isFixedIconType(tooltipItem!!.vehicletype)) 0f else currentSpeed
                                        .toFloat()
                                )


                                countSmooth++

                                Log.d(
                                    "start",
                                    "ListSize Timer" + dummyLatLngs.size + " " + countSmooth
                                )
                                // End of the leg: the panels and icon take the item just reached,
                                // and the points list is emptied.
                                if (countSmooth == dummyLatLngs.size) {

                                    if (tooltipData[nextIndex] != null) {
                                        updateVehicleStatus(
                                            tooltipData[nextIndex].vehiclestatus!!,
                                            tooltipData[nextIndex].vehicletype!!
                                        )
                                        updateTooltip(tooltipData[nextIndex])
                                    }
                                    dummyLatLngs.clear()

                                    // With another queued item, the next leg starts. Both indices
                                    // move up one and its points are interpolated. The old timer
                                    // is disposed, and a new one starts with the new interval.
                                    if (tooltipData.size > nextIndex + 1) {
                                        Log.d("start", "ListSize Timer" + tooltipData.size)
                                        prevIndex = nextIndex
                                        nextIndex += 1
                                        // The icon stays running while the next leg moves. The
                                        // item's own status is used only when it already reads
                                        // RUNNING.
                                        if (tooltipData[nextIndex].vehiclestatus.equals(
                                                "RUNNING",
                                                ignoreCase = true
                                            )
                                        ) {
                                            updateVehicleStatus(
                                                tooltipData[nextIndex].vehiclestatus,
                                                tooltipData[nextIndex].vehicletype
                                            )
                                        } else {
                                            updateVehicleStatus(
                                                "RUNNING",
                                                tooltipData[nextIndex].vehicletype
                                            )
                                        }
                                        updateTooltip(tooltipData[nextIndex])
                                        dummyLatLngs = DateUtils2.duplicateLatlngs(
                                            tooltipData[prevIndex].position,
                                            tooltipData[nextIndex].position
                                        )

                                        // Disposing here ends the timer running this tick.
                                        // updateZoom below starts the next leg's timer.
                                        disposeSubscription()

                                        countSmooth = 0
                                        // Example: a leg of 25 points gives 400 ms per tick.
                                        sheetState = 10000 / dummyLatLngs.size

                                        updateZoom(batteryThreshold)

                                    } else {
                                        Log.d("start", "isStop$isFreshState")
                                        // Setting this lets the tooltip timer fetch again once the
                                        // last item has been reached.
                                        isMapReady = true

                                        // Both indices still advance, so nextIndex now points one
                                        // past the last queued item until more arrive.
                                        prevIndex = nextIndex
                                        nextIndex += 1

                                        val lastIndex = tooltipData.size - 1
                                        val lastItem = tooltipData[lastIndex]

                                        updateVehicleStatus(
                                            lastItem.vehiclestatus,
                                            lastItem.vehicletype
                                        )

                                        // With no queued item left, the panels and icon show the
                                        // last one and the timer stops.
                                        updateTooltip(tooltipData[tooltipData.size - 1])
                                        disposeSubscription()

                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onError(e: Throwable) {
                    Log.d("start", "ListSize " + e.message)
                }
            })
    }


    /** Every 10 seconds, while connected, fetches the vehicle's tooltip; offline it shows a notice. */
    private fun startTooltipTimer() {
        try {
            Observable.interval(0L, 10000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onComplete() {
                        Log.e("TOOLTIPTIME", "OnComplete")
                    }

                    override fun onSubscribe(d: Disposable) {
                        // The subscription joins disposables so stopTooltipTimer can cancel it.
                        // onResume clears before starting, so one poll runs at a time.
                        disposables?.add(d)
                    }

                    override fun onNext(t: Long) {

                        try {
                            if (isNetworkAvailable()) {
                                // No request is sent while a leg is running, since isMapReady is
                                // false then.
                                if (isMapReady) {
                                    loadTooltip(vehicleId!!)
                                }
                            } else {
                                showToast(getString(R.string.internet_connection_not_available))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun onError(e: Throwable) {
                        Log.e("TOOLTIPTIME", "Call : " + e.message)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getMapContainerId(): Int {
        return R.id.map_container
    }

    override fun getMapDialogContainerId(): Int {
        return R.id.mapDialogContainer
    }


    // CompositeDisposable.clear disposes the subscriptions but keeps the container usable, so
    // startTooltipTimer can add a new one later.
    private fun stopTooltipTimer() {
        if (disposables != null)
            disposables?.clear()
    }



    // Adds the vehicle marker only once and centers the camera on it
    private fun initMarker() {
        // Does nothing once a marker exists.
        if (marker == null) {
            resetMarker(marker)

            val position = tooltipItem?.position!!

            val icon = imageHelper.getVehicleIcon(tooltipItem?.getVEHICLETYPE(), tooltipItem?.getVEHICLESTATUS())

            // An empty vehicle type draws the marker unrotated.
            val rotation = if (DateUtils2.isEmptyString(tooltipItem!!.getVEHICLETYPE())) {
                0f
            } else {
                tooltipItem?.getANGLE()!!.toFloat()
            }

            marker = addMarker(position, icon, 0.5f, 0.5f, rotation)

            moveCamera(tooltipItem!!.position)

            // The trail and the locate-vehicle button both start from this position.
            lastLatLng = tooltipItem?.position!!
            destinationPosition = tooltipItem?.position!!
        }
    }






    // Sends the add-trip dialog's description and the picked time (calAddTrip in epoch
    // milliseconds) for this vehicle. On SUCCESS the field is cleared, the calendar is reset to
    // now, the keyboard is hidden and the dialog closes. Any other status keeps the dialog open
    // with a try-again toast. A request failure shows a server or internet message.
    private fun saveTrip() {

        showLoader(true)

        val desc = edDes.text.toString()


        apiService.addTripRequest(
            "addTrip",
            helper.userId,
            vehicleId!!.toInt(),
            calAddTrip.getTimeInMillis(),
            desc
        ).enqueue(object : Callback<ApiListResponse> {
            override fun onResponse(
                call: Call<ApiListResponse>,
                response: Response<ApiListResponse>
            ) {
                try {
                    val response = response.body()
                    if (response != null) {
                        val resultResponse = response
                        showLoader(false)
                        if (resultResponse.status == "SUCCESS") {
                            edDes.setText("")
                            calAddTrip.time = Date(System.currentTimeMillis())
                            showToast(getString(R.string.success))
                            DateUtils2.hideKeyboard(
                                this@SingleVehicleActivity,
                                edDes
                            )
                            dialogAddTrip.dismiss()
                        } else {
                            showToast(
                                getString(R.string.try_again)
                            )
                        }
                    }
                } catch (e: Exception) {
                    showLoader(false)
                    showToast("error")
                }
            }

            override fun onFailure(call: Call<ApiListResponse>, t: Throwable) {
                showLoader(false)
                showToast(
                    getString(R.string.oops_something_wrong_server_internet)
                )
            }
        })
    }


    // Stores the position in currentPosition2.
    fun updateCurrentPosition(position: Int) {
        currentPosition2 = position
    }

    // isTracking returns this flag, so the poll and the sheet leave the camera where it is while
    // it is true.
    fun setLocateMeActive(active: Boolean) {
        locateMeActive = active
    }

    // Map setup: draws the geofences, and once the map is ready collapses the sheet and calls
    // updateMapCamera when a reply and a current position exist. It wires the locate-me,
    // locate-vehicle and tap listeners and fills the map-type list. Setting isActive lets onResume
    // redraw the geofences from then on.
    override fun setupMapViews() {
        isActive = true
        loadGeofences()

        runWhenMapReady {

            refreshState(this, false)
            if ("com.example.brandapp".contains("sigvts")) {
                if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.GONE
                }
            }
            if(getTooltipItem(this) != null && getCurrentLatLng(this) !=null) {
                updateMapCamera()
                setSharing(this,true)
            }
        }


        // The camera starts out following the vehicle, not the device.
        locateMeActive = false
        setMapLoading(false)

        checkLocationPermission()

        // Locate me: the camera follows the device, and the location permission is checked again.
        findViewById<AppCompatImageButton>(R.id.btnLocateMe).setOnClickListener {
            setLocateMeActive(true)

            setMapLoading(true)

            runLocationRefresh(this)
        }

        // Locate vehicle: stops following the device and moves to destinationLatLng, which is null
        // until the first reply.
        findViewById<AppCompatImageButton>(R.id.btnLocateVehicle).setOnClickListener {
            setLocateMeActive(false)
            setMapLoading(false )
            moveCameraTo(getDestinationLatLng(this)!!)
        }
        setMapClickListener(MapClickListener(this))


        // A map tap collapses the sheet. With osmdroid it also closes the vehicle marker's open
        // info window.
        setOnMapTapListener {
            setSharing(this,false)
            refreshState(this,false)

            if(VTSApplication.instance.mapProvider == MapProvider.MAP_PROVIDER_OSM) {
                val marker = (getMarker(this) as Marker)

                if (marker.isInfoWindowShown) {
                    marker.closeInfoWindow()
                }
            }
        }

        loadMapTypes()
    }

    // Stops the step timer. With none started it does nothing.
    fun disposeSubscription() {
        disposable?.dispose()
    }

    // Applies one tooltip to the screen: the temperature list, panel visibility by which fields
    // are present, driver fields, the two map URLs and battery texts. It then calls
    // fillTooltipSheet, and on the first call the sheet is expanded. updateSettingButton runs
    // before fillTooltipSheet, which reads the gear state it sets.
    fun updateTooltip(tooltipItem: TooltipItem) {

        try {

            // The temperature row shows only when featureIds contains "1611" and the data list is
            // present. An empty list leaves the row as it was.
            if (ExtraKeys.featureIds.contains("1611") &&
                tooltipItem.temperaturE_DATA != null
            ) {

                val temperatureData = ArrayList<TemperatureItems>()

                if (tooltipItem.temperaturE_DATA.size > 0) {
                    findViewById<ConstraintLayout>(R.id.lay_temperature).visibility = View.VISIBLE

                    for (i in tooltipItem.temperaturE_DATA.indices) {

                        val temVal =
                            tooltipItem.temperaturE_DATA[i].TEMPERATURE
                        val tempPort =
                            tooltipItem.temperaturE_DATA[i].TEMPERATURE_PORT
                        val unit =
                            tooltipItem.temperaturE_DATA[i].UNIT
                        val battery =
                            tooltipItem.temperaturE_DATA[i].battery
                        val batteryport =
                            tooltipItem.temperaturE_DATA[i].batteryPort

                        temperatureData.add(
                            TemperatureItems(
                                temVal,
                                tempPort,
                                unit,
                                battery,
                                batteryport
                            ))
                    }
                    temperatureAdapter.updateItems(temperatureData)
                }

            } else {
                findViewById<ConstraintLayout>(R.id.lay_temperature).visibility = View.GONE
            }

            findViewById<ConstraintLayout>(R.id.panelSpeed).visibility = if(tooltipItem.isSpeed()) View.VISIBLE else View.GONE

            // getAllPortCheck returns the visibility value for the port row directly.
            findViewById<LinearLayout>(R.id.panel_ports).visibility = tooltipItem.getAllPortCheck()

            // For one particular package, the fuel, distance, duration, parking and odometer
            // panels keep the visibility the layout gives them.
            if(packageName != "com.example.partnerapp") {
                findViewById<ConstraintLayout>(R.id.panelFuel).visibility = if(tooltipItem.FUELPORT != null) View.VISIBLE else View.GONE
            }
            findViewById<ConstraintLayout>(R.id.panelLocation).visibility = if(tooltipItem.LOCATION.equals("--",true)) View.GONE else View.VISIBLE

            findViewById<ConstraintLayout>(R.id.panelDuration).visibility = if(tooltipItem.TRAVELDURATION != null) View.VISIBLE else View.GONE

            if(packageName != "com.example.partnerapp") {
                findViewById<ConstraintLayout>(R.id.panelLastKm).visibility = if(tooltipItem.LASTRUNNINGDISTANCE != null) View.VISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.panelLastDuration).visibility = if(tooltipItem.LASTRUNNINGDURATION != null) View.VISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.panelLastParking).visibility = if(tooltipItem.LASTPARKDURATION != null) View.VISIBLE else View.GONE
            }
            if (tooltipItem.driveR_INFO != null) {
                if (tooltipItem.driveR_INFO?.size!! > 0) {

                    try {
                        // The last driver in the list wins
                        for (i in tooltipItem.driveR_INFO?.indices!!) {

                            driverName = tooltipItem.driveR_INFO!![i].driveR_NAME
                            driverNumber1 = tooltipItem.driveR_INFO!![i].driveR_NO
                            driverNumber2 = tooltipItem.driveR_INFO!![i].driveR_NO2
                            defaultText = tooltipItem.driveR_INFO!![i].driverimg

                        }
                    }catch (ex:Exception){
                        ex.printStackTrace()
                    }

                } else {
                    // Without driver data only the name becomes "NODATA". The numbers and image id
                    // keep their previous values.
                    driverName = "NODATA"
                }
            } else {
                driverName = "NODATA"
            }

            setLastReceivedTime(tooltipItem.datA_RECEIVED_TIME)

            findViewById<RelativeLayout>(R.id.panel_alert).visibility = if(tooltipItem.ALERT != null) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.badge).visibility = if(tooltipItem.ALERT != null) View.VISIBLE else View.GONE

            findViewById<ConstraintLayout>(R.id.panelDistance).visibility = if(tooltipItem.TRAVELDISTANCE != null) View.VISIBLE else View.GONE

            if(packageName != "com.example.partnerapp") {
                findViewById<ConstraintLayout>(R.id.panelOdometer).visibility = if(tooltipItem.ODOMETER != null) View.VISIBLE else View.GONE
            }

            findViewById<ConstraintLayout>(R.id.panelParking).visibility = if(tooltipItem.STOPDURATION != null) View.VISIBLE else View.GONE

            updateSettingButton (tooltipItem)

            // "daddr" opens a route to the vehicle. The "q=loc:" link below shows just the point.
            directionsUrl =
                "http://maps.google.com/maps?daddr=" + tooltipItem.lat + "," + tooltipItem.lon

            filterQuery = "http://maps.google.com/maps?q=loc:" + tooltipItem.lat + "," + tooltipItem.lon

            val batteryPercentage = tooltipItem.internalbatterypercentage
            val batteryVoltage = tooltipItem.internalbatteryvoltage
            // The texts are built even when the value is "NA". The visibility rules below decide
            // whether they show.
            findViewById<TextView>(R.id.tv_percentage).text = "$batteryPercentage  %"
            findViewById<TextView>(R.id.tv_voltage).text = "$batteryVoltage v"
            findViewById<TextView>(R.id.tvExternalBatteryVoltage).text =
                tooltipItem.sensorData.externalPower

            findViewById<TextView>(R.id.tv_percentage_personal).text = "$batteryPercentage  %"
            findViewById<TextView>(R.id.tv_voltage_personal).text = "$batteryVoltage v"

            if (!getAppPrefs().packageName.equals(
                    "com.example.partnerapp",
                    true
                )
            ) {
                findViewById<TextView>(R.id.tv_voltage).visibility =
                    if (batteryVoltage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_percentage).visibility =
                    if (batteryPercentage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE

                findViewById<TextView>(R.id.tv_voltage_personal).visibility =
                    if (batteryVoltage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_percentage_personal).visibility =
                    if (batteryPercentage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE
            }

            // The battery switches in AppPrefs decide the final visibility of these four texts,
            // after the "NA" checks above.
            findViewById<TextView>(R.id.tv_percentage).visibility =
                if (getAppPrefs().isBatteryPercentage()) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.tv_voltage).visibility =
                if (getAppPrefs().isBatteryVoltage()) View.VISIBLE else View.GONE

            // External power shows when its text is non-empty and not exactly "NA".
            findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility =
                if (tooltipItem.sensorData.externalPower.length > 0 && tooltipItem.sensorData.externalPower != "NA")
                    View.VISIBLE
                else View.GONE

            findViewById<TextView>(R.id.tv_percentage_personal).visibility =
                if (getAppPrefs().isBatteryPercentage()) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.tv_voltage_personal).visibility =
                if (getAppPrefs().isBatteryVoltage()) View.VISIBLE else View.GONE

            // True when none of the three battery texts shows, which hides the battery divider.
            val isBatteryHidden =
                findViewById<TextView>(R.id.tv_percentage).visibility == View.GONE &&
                findViewById<TextView>(R.id.tv_voltage).visibility == View.GONE &&
                findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility == View.GONE

            updateBatteryVisibility(isBatteryHidden)
            fillTooltipSheet(tooltipItem)

            // The first tooltip expands the sheet once. Later ones leave its state alone.
            if (isFirstLoad) {
                toggleTooltipSheet(true)
                isFirstLoad = false
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Handles clicks by view id for the screen's panels and buttons and for the dialogs that
    // register this activity as their listener.
    override fun onClick(view: View) {
        when (view.id) {
            // The selected map type is saved and the map refreshed. The panel closes even without
            // a selection.
            R.id.btnApplyMapType -> {
                val selected = mapSelectionAdapter.getSelectedItem()
                if (selected != null) {
                    helper.setMapTypePosition(selected.typeId)
                    refreshMap()
                }
                findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.GONE
            }

            // Both settings are sent only with a valid session. The dialog closes either way.
            R.id.btnApplySetting -> {
                if (isSessionValid()) {
                    updateGeofenceTooltip(dialogView.findViewById<AppCompatCheckBox>(R.id.chkGeofenceValue).isChecked)
                    updateTooltips(
                        dialogView.findViewById<AppCompatCheckBox>(R.id.chkBatterPercentageValue).isChecked,
                        dialogView.findViewById<AppCompatCheckBox>(R.id.chkBatterVoltageValue).isChecked
                    )
                } else {
                    showNetworkError()
                }
                filterDialog.dismiss()
            }

            R.id.btnCancelMapType -> findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.GONE
            R.id.btnCancelSetting -> filterDialog.dismiss()
            // Opening plays the slide-in and points the arrow at −90°. Closing plays the
            // slide-out, hides the panel only when that animation ends, and then points the arrow
            // at 90°.
            R.id.btnMapNavigation -> {
                if (findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility != View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(slideOpen)
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.btnMapNavigation).rotation = -90f
                } else {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(slideClose)
                    slideClose.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(animation: Animation) {
                            run {
                                findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility = View.GONE
                                findViewById<AppCompatImageView>(R.id.btnMapNavigation).rotation = 90f
                            }
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                        override fun onAnimationStart(animation: Animation) {}
                    })
                }
            }

            R.id.btnMapType -> showMapTypeFilter()
            // Opens the point with any app that handles the URL. A failure is only logged.
            R.id.btn_google_map -> try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(filterQuery)))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            R.id.btn_google_map_route -> try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(directionsUrl)))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Each open reloads the checkboxes and the overspeed value from helper, so edits that
            // were not applied are lost. The battery and overspeed rows are shown and the
            // geofence divider is hidden.
            R.id.img_setting -> {
                chGeofence.isChecked = helper.isGeofence
                etOverSpeed.setText(helper.overSpeed.toString())
                panelBatteryPercentage.visibility = View.VISIBLE
                panelBatteryVoltage.visibility = View.VISIBLE
                chBatteryPercentage.isChecked = helper.isBatteryPercentage
                chBatteryVoltage.isChecked = helper.isBatteryVoltage
                panelOverSpeed.visibility = View.VISIBLE
                lineGeofence.visibility = View.GONE
                if (!dSetting.isShowing) {
                    dSetting.show()
                    // The unit label shows the last reply's speed unit, or nothing before the
                    // first reply.
                    tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""
                }
                dSetting.show()
                tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""
            }

            R.id.iv_add_trip -> addTrip()
            R.id.iv_close_driver -> {
                findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.VISIBLE
                // Needs a reply: with tooltipItem null it throws.
                fillTooltipSheet(tooltipItem ?: throw NullPointerException())
                toggleTooltipSheet(true)
            }

            // The immobilize screen gets the vehicle number, the IMEI, both flags and vehicleId.
            // Nothing opens before the first reply.
            R.id.linear_ttSetting -> {
                if (isSessionValid()) {
                    if (tooltipItem != null) {
                        val intent = Intent(this@SingleVehicleActivity, ImmobilizeActivity::class.java)
                        intent.putExtra("vehicleNumber", tooltipItem!!.VEHICLE_NUMBER)
                        intent.putExtra("imeiNo", tooltipItem!!.IMEINO)
                        intent.putExtra("isImmobilize", tooltipItem!!.ISIMMOBILIZE)
                        intent.putExtra("isSecurity", tooltipItem!!.ISSECURITY)
                        intent.putExtra("vehicleId", vehicleId)
                        startActivity(intent)
                    }
                } else {
                    showNetworkError()
                }
            }

            R.id.panelDriver -> {
                // This application package shows the driver details inline instead of opening DriverActivity
                if (packageName.equals("com.taltator.rychletracking.vts", ignoreCase = true)) {
                    findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.GONE
                    tooltipItem?.let { fillTooltipSheet(it) }
                } else {
                    // With neither driver number known, only a toast is shown.
                    if (driverNumber1.equals("NONUMBER", ignoreCase = true) && driverNumber2.equals("NONUMBER", ignoreCase = true)) {
                        showToast(getString(R.string.driver_number_not_available))
                    } else if (tooltipItem != null) {
                        val intent = Intent(this@SingleVehicleActivity, DriverActivity::class.java)
                        intent.putExtra("DRIVER_INFO", tooltipItem ?: throw NullPointerException())
                        startActivity(intent)
                    }
                }
            }

            R.id.panelDriverDetail -> {
                // Only "NONUMBER" counts as absent here. With two numbers, a choice dialog starts
                // on the first and dials the checked one. With one number, the dialer opens
                // directly.
                if (driverNumber1.equals("NONUMBER", ignoreCase = true) && driverNumber2.equals("NONUMBER", ignoreCase = true)) {
                    showToast(getString(R.string.driver_number_not_available))
                } else if (!driverNumber1.equals("NONUMBER", ignoreCase = true) && !driverNumber2.equals("NONUMBER", ignoreCase = true)) {
                    val numbers = arrayOf(driverNumber1, driverNumber2)
                    AlertDialog.Builder(this@SingleVehicleActivity, R.style.SingleChoiceDialog)
                        .setSingleChoiceItems(numbers, 0, null)
                        .setPositiveButton(R.string.call) { dialog, _ ->
                            val items = (dialog as AlertDialog).listView.checkedItemPosition
                            callDialPhone(this@SingleVehicleActivity, numbers[items])
                            dialog.dismiss()
                        }
                        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                } else {
                    val driverNumber = when {
                        !driverNumber1.equals("NONUMBER", ignoreCase = true) -> driverNumber1
                        !driverNumber2.equals("NONUMBER", ignoreCase = true) -> driverNumber2
                        else -> return
                    }
                    dialPhone(driverNumber)
                }
            }

            R.id.panelLocation -> {
                // Tapping the location row toggles between collapsed and expanded. From any other
                // state it collapses.
                bottomSheetTooltip.state = if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    BottomSheetBehavior.STATE_EXPANDED
                } else {
                    BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            R.id.panelStoppage -> {
                // The stoppage report opens only with a valid session and screen id "1217". The
                // poll stops first, and onResume starts it again.
                if (isSessionValid() && ExtraKeys.screenIds.contains("1217")) {
                    stopTooltipTimer()
                    startActivity(
                        Intent(this@SingleVehicleActivity, RoutInfoReportsActivity::class.java)
                            .putExtra("ScreenName", "stoppageSummary")
                            .putExtra("vehicleId", vehicleId)
                    )
                }
            }

            R.id.panel_alert -> {
                if (tooltipItem != null) {
                    // ALERT "0" means no alerts, so a toast is shown instead of the report.
                    if (tooltipItem!!.ALERT == "0") {
                        Toast.makeText(this@SingleVehicleActivity, getString(R.string.no_alert_is_available), Toast.LENGTH_LONG).show()
                    } else {
                        val intent = Intent(this@SingleVehicleActivity, AlertReport::class.java)
                        intent.putExtra("vehicleId", vehicleId ?: throw NullPointerException())
                        startActivity(intent)
                    }
                }
            }

            R.id.panel_play_back -> {
                if (tooltipItem != null) {
                    // The poll stops before playback opens. onResume starts it again when the user
                    // returns.
                    stopTooltipTimer()
                    val intent = Intent(this@SingleVehicleActivity, PlaybackActivity::class.java)
                    intent.putExtra("vehicletype", tooltipItem!!.VEHICLETYPE)
                    intent.putExtra(ExtraKeys.SPEED_UNIT, tooltipItem!!.SPEEDUNIT)
                    intent.putExtra("vehicleId", (vehicleId ?: throw NullPointerException()).toInt())
                    startActivity(intent)
                }
            }

            R.id.panel_share -> {
                // Puts the share dialog back into input mode, with the link row hidden until a
                // request returns a link.
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_spinner).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email_body).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_mobile_number).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<LinearLayout>(R.id.lay_share_link).visibility = View.GONE

                // The label and key arrays are read in parallel. tv_send picks the key at the
                // spinner's position.
                val validityList = resources.getStringArray(R.array.validity_list)
                validityLabels = ArrayList(validityList.toList())
                val keyList = resources.getStringArray(R.array.validity_list_key)
                validityKeys = ArrayList(keyList.toList())

                val adapter = ArrayAdapter(this@SingleVehicleActivity, R.layout.spinner_dropdown_item, validityLabels ?: throw NullPointerException())
                adapter.setDropDownViewResource(R.layout.spinner_selection_item)
                dialogShareLocationView.findViewById<AppCompatSpinner>(R.id.spiner_Validity).adapter = adapter
                dialogShareLocationView.findViewById<AppCompatButton>(R.id.tv_send).setOnClickListener(this@SingleVehicleActivity)
                // Back clears the inputs, resets the validity, hides the keyboard and closes the
                // dialog without sending.
                dialogShareLocationView.findViewById<AppCompatImageButton>(R.id.btnBack)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_email).setText("")
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_email_body).setText("")
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_mobile_number).setText("")
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<AppCompatSpinner>(R.id.spiner_Validity).setSelection(0)
                            DateUtils2.hideKeyboard(this@SingleVehicleActivity, getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_mobile_number))
                            getDialogShareLocation(this@SingleVehicleActivity).dismiss()
                        }
                    })
                // The validity row opens the spinner's list.
                dialogShareLocationView.findViewById<View>(R.id.btnValidity)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<AppCompatSpinner>(R.id.spiner_Validity).performClick()
                        }
                    })
                dialogShareLocation.show()
            }

            R.id.tv_driver_no_1 -> startActivity(Intent("android.intent.action.DIAL").apply { data = Uri.parse("tel:$driverNumber1") })
            R.id.tv_driver_no_2 -> startActivity(Intent("android.intent.action.DIAL").apply { data = Uri.parse("tel:$driverNumber2") })
            // Two modes, chosen by the button's text. After a successful request it reads the
            // share label, so the tap opens the share chooser and the label returns to "send
            // location". Otherwise the inputs are checked and the request is sent.
            R.id.tv_send -> {
                if (tooltipItem != null) {
                    if (dialogShareLocationView.findViewById<AppCompatButton>(R.id.tv_send).text.toString()
                            .equals(getString(R.string.share), ignoreCase = true)
                    ) {
                        dialogShareLocation.dismiss()
                        // An empty LOCATION or "--" means the location is unknown, and nothing is
                        // shared.
                        if (tooltipItem?.LOCATION != "") {
                            if (!tooltipItem?.LOCATION?.trim { it <= ' ' }?.equals("--", ignoreCase = true)!!) {
                                // The message carries the vehicle number, the current date and
                                // time in the device locale, the location and the share link.
                                val message = getString(R.string.vehicle_number) + " : " +
                                        tooltipItem!!.VEHICLE_NUMBER +
                                        "\n" + getString(R.string.date_time) + " : " +
                                        SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(Date()) +
                                        "\n" + getString(R.string.location) + " : " +
                                        tooltipItem!!.LOCATION +
                                        "\nTrack your vehicle : $searchText"

                                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                    putExtra(Intent.EXTRA_TEXT, message)
                                    type = "text/plain"
                                }
                                try {
                                    startActivity(Intent.createChooser(shareIntent, "Select an action"))
                                } catch (e: ActivityNotFoundException) {
                                    Log.e("error", "try again")
                                }
                            } else {
                                Toast.makeText(this@SingleVehicleActivity, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@SingleVehicleActivity, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show()
                        }
                        dialogShareLocationView.findViewById<AppCompatButton>(R.id.tv_send).text = getString(R.string.send_location)
                    } else {
                        if (tooltipItem?.LOCATION != "") {
                            if (!tooltipItem?.LOCATION?.trim { it <= ' ' }?.equals("--", ignoreCase = true)!!) {
                                emailAddress = dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_email).text!!.toString().trim()
                                emailBody = dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_email_body).text!!.toString().trim()
                                shareMobileNumber = dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_mobile_number).text!!.toString().trim()
                                // The chosen spinner position indexes validityKeys. Its key is
                                // stored in shareValidity.
                                shareValidity = validityKeys?.get(dialogShareLocationView.findViewById<AppCompatSpinner>(R.id.spiner_Validity).selectedItemPosition)

                                // Email is optional and validated only when something was typed.
                                // An invalid address stops the send.
                                if (emailAddress!!.length > 0) {
                                    if (!DateUtils2.isValidEmail(emailAddress)) {
                                        showToast(getString(R.string.enter_valid_email))
                                        return
                                    }
                                    DateUtils2.hideKeyboard(this@SingleVehicleActivity, dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_mobile_number))
                                }
                                // The position sent is "LAT,LON" from the last reply.
                                shareLatLng = tooltipItem!!.LAT.toString() + "," + tooltipItem!!.LON.toString()
                            } else {
                                Toast.makeText(this@SingleVehicleActivity, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show()
                                return
                            }
                        } else {
                            Toast.makeText(this@SingleVehicleActivity, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show()
                            return
                        }

                        // The mobile number is optional: empty is accepted, 1 to 9 characters are
                        // refused, and 10 or more are sent.
                        if (shareMobileNumber!!.length > 0 && shareMobileNumber!!.length < 10) {
                            showToast(getString(R.string.mobile_number_must_be_between_10_to_15))
                        } else {
                            shareLocation()
                        }
                    }
                }
            }
            else -> {}
        }
    }


    // Marks the screen inactive, clears the trail and step timer, and stops the poll and location
    // updates before the base class finishes.
    override fun onDestroy() {
        isActive = false
        resetTripState()
        stopTooltipTimer()
        stopLocationUpdates()
        super.onDestroy()
    }

    // The layout and disposables come first because the poll timer, the map and setupViews use
    // them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_vehicle)
        disposables = CompositeDisposable()
        initState()
        initMap()
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_vehicle_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Restarts the poll on every resume, and clearing before starting keeps one timer running. The
    // last reply is shown again, and the geofences are redrawn once setupMapViews has run.
    override fun onResume() {
        super.onResume()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        updateSpeedUnit()
        stopTooltipTimer()
        startTooltipTimer()
        refreshDisplay()
        if (isActive) {
            loadGeofences()
        }
    }

    // The poll stops whenever the screen leaves the foreground.
    override fun onPause() {
        super.onPause()
        stopTooltipTimer()
    }

    // The settings menu item opens the battery and geofence filter dialog.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_setting) {
            showLiveTrackingFilter()
        }
        return super.onOptionsItemSelected(item)
    }

    // Draws a segment from the end of the trail to the item's position into overlays and makes
    // that position the new end. The first call only records it. Example: items at A, B and C give
    // the segments A–B and B–C.
    fun addTooltip(item: TooltipItem?) {
        lastLatLng?.let {
            overlays.add(
                ActivityUtils.WindowUtils.createSegment(
                    this,
                    it,
                    item!!.position
                )
            )
        }
        lastLatLng = item!!.position
    }

    // Replaces the short step segments with one polyline through linePoints, kept in overlays so
    // stopTrip can remove it. linePoints then starts empty for the next batch.
    fun redrawRoute() {
        for (m in routeSegments) removeOverlay(m)
        routeSegments.clear()
        overlays.add(
            ActivityUtils.WindowUtils.createPolyline(
                this,
                points = linePoints
            )
        )
        linePoints.clear()
    }

    // Builds and shows the add-trip dialog with the description and time that addTrip loaded. The
    // display pattern joins datePattern with a 12- or 24-hour time. Example: "dd-MM-yyyy" with
    // time format "12" gives "dd-MM-yyyy hh:mm a". Picking a date updates tripCalendar and the
    // shown text.
    fun showAddTripDialog() {
        val timeFormat = this.timeFormat ?: helper.getTimeFormat()
        is24Hour = true
        // is24Hour is false only when the time format is "12"; the date picker receives it
        // through set24Hour.
        val pattern: String = if (timeFormat == "12") {
            is24Hour = false
            "hh:mm a"
        } else {
            is24Hour = true
            "HH:mm"
        }
        displayDateFormat = SimpleDateFormat("$datePattern $pattern", Locale.ENGLISH)
        // Times are shown in the zone saved in AppPrefs.
        displayDateFormat.timeZone =
            TimeZone.getTimeZone(AppPrefs.getInstance(this).getTimeZone())
        val dialogBuilder = AlertDialog.Builder(this, R.style.MyDialogStyle)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dailog_add_trip, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val tvDate = dialogView.findViewById<TextView>(R.id.tv_date_time)
        descriptionField = dialogView.findViewById(R.id.ed_description)
        edDes = descriptionField
        val fromDate = ContextCompat.getDrawable(this, R.drawable.from_date)!!
        fromDate.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
        tvDate.setCompoundDrawablesWithIntrinsicBounds(fromDate, null, null, null)
        descriptionField.setText(description)
        tvDate.text = displayDateFormat.format(tripCalendar.timeInMillis)
        dateListener = object : DateSelectListener {
            override fun onDateSelected(date: Date) {
                tripCalendar.time = date
                tvDate.text = displayDateFormat.format(date)
            }
        }
        tvDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder = DatePickerBuilder(supportFragmentManager)
                builder.setListener(dateListener)
                builder.setInitialDate(tripCalendar.time)
                builder.setMode(2)
                builder.set24Hour(is24Hour)
                // The picker's earliest date is the current time of the user calendar.
                builder.setMinDate(Utilty.getUserCalendar(this@SingleVehicleActivity).time)
                builder.setColor(Color.parseColor("#1B9FCF"))
                builder.build().show()
            }
        })
        dialogBuilder.setNegativeButton(
            getString(R.string.cancel),
            null
        )
        dialogBuilder.setPositiveButton(getString(R.string.save), null)
        addTripDialog = dialogBuilder.create()
        dialogAddTrip = addTripDialog
        // The buttons are wired once the dialog shows, because an AlertDialog button's own handler
        // always closes the dialog. These listeners keep it open when the description is empty.
        addTripDialog.setOnShowListener { dialog ->
            val addButton: Button = addTripDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelButton: Button = addTripDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            addButton.setOnClickListener {
                // A non-blank description sends the trip through saveTrip. Otherwise an error is
                // set on the field.
                if (validateTripInput()) {
                    invokeRefreshAlt(this@SingleVehicleActivity)
                } else {
                    showTripError()
                }
            }
            cancelButton.setOnClickListener {
                Utilty.hideKeyboard(this@SingleVehicleActivity, descriptionField)
                addTripDialog.dismiss()
            }
        }
        addTripDialog.show()
    }

    // The same jobs under the names some callers use.
    private fun updateTooltips(isPercentage: Boolean, isVoltage: Boolean) = setTooltips(isPercentage, isVoltage)

    private fun updateVehicleInfo(successMsg: String, errorMsg: String?) = updateShareDialog(successMsg, errorMsg)

    private fun updateTracking(hide: Boolean) = updateBatteryVisibility(hide)

    private fun updateVehicleStatus(icon: String, speed: String) = updateMarkerIcon(icon, speed)

    // The argument is the tick interval in milliseconds for the step timer.
    private fun updateZoom(markerAnimationTime: Int) = startMoveTimer(markerAnimationTime)

    // Runs stopTrip.
    private fun resetTripState() = stopTrip()

    private fun setPlayingState(isGeofence: Boolean) = updateGeofenceTooltip(isGeofence)

    private fun applyTrackingState(isPercentage: Boolean, isVoltage: Boolean) = updateTooltips(isPercentage, isVoltage)

    /** While the camera follows the device (locate me), vehicle updates leave it there. */
    override fun isTracking(): Boolean = locateMeActive

    /** The toolbar (with back navigation) and the window of a map screen. */
    private fun initState() {
        initViews()
        ActivityUtils.WindowUtils.applyWindowFlags(this)
    }

    /** The newest fix is the vehicle's current position, where "locate vehicle" goes. */
    private fun invokeRefresh() {
        currentLatLng = tooltipItem?.position
        destinationLatLng = tooltipItem?.position
    }

    private fun setLastReceivedTime(time: String?) {
        lastReceivedTime = time
    }

    /** The unit of the last tooltip, for the screens opened from here. */
    private fun updateSpeedUnit() {
        tooltipItem?.speedunit?.let { speedUnit = it }
    }

    /** Shows the last tooltip again. */
    private fun refreshDisplay() {
        tooltipItem?.let { updateTooltip(it) }
    }

    // Puts the map-type adapter on its list.
    private fun setupMapTypeList() {
        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapSelectionAdapter
    }

    // A description of only spaces counts as empty.
    private fun validateTripInput(): Boolean = descriptionField.text.toString().trim().isNotEmpty()

    // Marks the field with an error, and the dialog stays open.
    private fun showTripError() {
        descriptionField.error = getString(R.string.enter_trip_description)
    }

    // The members MapClickListener calls: a tap puts the distance marker at the point and shows
    // how far it is from the vehicle.
    private var touchedLatLng: LatLng? = null
    private var distanceMarker: Any? = null

    // Replaces the previous distance marker with one at the tapped point.
    fun setTouchedLatLng(latLng: LatLng) {
        touchedLatLng = latLng
        removeMarker(distanceMarker)
        distanceMarker = createMarker(latLng, R.drawable.ic_marker_data_point, 0.5f, 0.5f, 0f)
    }

    // True once a vehicle marker exists.
    fun isDistanceMode(): Boolean = marker != null

    fun getDistanceMarker(): Any? = distanceMarker

    fun getDistanceTarget(): LatLng? = touchedLatLng

    fun getVehicleLatLng(): LatLng? = tooltipItem?.position

    fun calculateDistance(from: LatLng, to: LatLng): Double = convertDistance(from, to)

    fun getDistanceLabel(): String = distanceUnit

    // Puts the distance with two decimals and its unit into the marker title and opens the info
    // window. Example: 2.5 with "Km" gives "2.50 Km". Only Google Maps and osmdroid markers are
    // handled, and anything else is ignored.
    fun showDistance(marker: Any?, distance: Double, label: String) {
        val text = String.format(Locale.ENGLISH, "%.2f %s", distance, label)
        when (marker) {
            is Marker -> {
                marker.title = text
                marker.showInfoWindow()
            }
            is com.google.android.gms.maps.model.Marker -> {
                marker.title = text
                marker.showInfoWindow()
            }
        }
    }


    // Static accessors through which listeners and helper classes reach the activity's private
    // members.
    companion object {

        /**
         * Runs in the GlobalScope coroutine from fillTooltipSheet. The address lookup happens off
         * the main thread, and only the result is posted to the location text. A null item does
         * nothing.
         */
        class ToolTipLocationLoader(val activity: SingleVehicleActivity, private val liveTrackingItem: TooltipItem?) : Runnable {
            override fun run() {
                if (liveTrackingItem != null) {
                    val address = activity.getAddress(liveTrackingItem.LATITUDE, liveTrackingItem.LONGITUDE)
                    activity.runOnUiThread {
                        activity.findViewById<TextView>(R.id.ttLocation).text = address
                    }
                }
            }
        }

        /**
         * Like ToolTipLocationLoader but for a list item. When the lookup throws, it shows the
         * coordinates through the lat_lng string instead.
         */
        class UpdateTooltipLocationLoader(val activity: SingleVehicleActivity, private val liveTrackingItem: LiveTrackingItem?) : Runnable {

            override fun run() {
                if (liveTrackingItem != null) {
                    try {
                        val address = activity.getAddress(liveTrackingItem.LATITUDE, liveTrackingItem.LONGITUDE)
                        activity.runOnUiThread {
                            activity.findViewById<TextView>(R.id.ttLocation).text = address
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            try {
                                activity.findViewById<TextView>(R.id.ttLocation).text = activity.getString(R.string.lat_lng, liveTrackingItem.LATITUDE, liveTrackingItem.LONGITUDE)
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
            }
        }


        /**
         * Forwards to updateTooltips, which calls setTooltips.
         */
        fun applyTrackingState(activity: SingleVehicleActivity, a : Boolean, b :Boolean){
            activity.updateTooltips(a, b)
        }
        fun setPlayingState(activity: SingleVehicleActivity, v : Boolean){
            activity.updateGeofenceTooltip(v)
        }
        fun getSpeedUnit(activity: SingleVehicleActivity) : String{
            return activity.speedUnit
        }

        fun getDisposables(activity: SingleVehicleActivity) : CompositeDisposable?{
            return activity.disposables
        }

        /**
         * Returns destinationLatLng, the newest position.
         */
        fun getCurrentPosition(activity: SingleVehicleActivity) : LatLng?{
            return activity.destinationLatLng
        }
        fun getLastLatLng(activity: SingleVehicleActivity) : LatLng? {
            return activity.lastLatLng
        }

        /**
         * Stores the share link that the shared message ends with.
         */
        fun setSearchText(activity: SingleVehicleActivity, text: String){
            activity.searchText = text
        }

        // The state the map callbacks and the dialogs reach from inside their listeners.
        fun refreshState(activity: SingleVehicleActivity, showTooltip: Boolean) = activity.toggleTooltipSheet(showTooltip)
        fun getTooltipItem(activity: SingleVehicleActivity): TooltipItem? = activity.tooltipItem
        fun getCurrentLatLng(activity: SingleVehicleActivity): LatLng? = activity.currentLatLng
        fun setSharing(activity: SingleVehicleActivity, sharing: Boolean) {
            activity.isSharing = sharing
        }
        fun runLocationRefresh(activity: SingleVehicleActivity) = activity.checkLocationPermission()
        fun getDestinationLatLng(activity: SingleVehicleActivity): LatLng? = activity.destinationLatLng
        fun getMarker(activity: SingleVehicleActivity): Any? = activity.marker
        fun getTooltipSheetBehavior(activity: SingleVehicleActivity): BottomSheetBehavior<ViewGroup> = activity.bottomSheetTooltip
        /**
         * Returns lastLatLng, the end of the trail.
         */
        fun getPreviousPosition(activity: SingleVehicleActivity): LatLng? = getLastLatLng(activity)
        fun getDialogShareLocationView(activity: SingleVehicleActivity): View = activity.dialogShareLocationView
        fun getDialogShareLocation(activity: SingleVehicleActivity): AppCompatDialog = activity.dialogShareLocation
        /**
         * Opens the dialer through dialPhone.
         */
        fun callDialPhone(activity: SingleVehicleActivity, number: String) = activity.dialPhone(number)
        /** Saves the trip of the add-trip dialog. */
        fun invokeRefreshAlt(activity: SingleVehicleActivity) = activity.saveTrip()
    }
}
