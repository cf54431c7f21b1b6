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
import androidx.appcompat.app.i_2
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
import core.app.lib.common.api.ApiListResponse
import core.app.lib.common.api.ApiResponse
import core.app.lib.common.dialogs.PermissionDialogs
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import m.a.h
import s.d
import s.f
import s.t

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var distances: Hashtable<Int, Float>? = null
    private var lastLatLngTable: Hashtable<Int, LatLng>? = null
    private var lastLatLng: LatLng? = null
    private var marker: Any? = null
    private var timeFormat: String? = null
    private var tooltipItem: TooltipItem? = null
    private var etOverSpeed: EditText? = null
    private var isActive = false
    private var settingDialog: i_2? = null
    private var currentLatLng2: LatLng? = null
    private var descriptionField: EditText? = null
    private var currentLatLng3: LatLng? = null
    private var timestampText: TextView? = null
    private var overSpeedLimit = 0
    private lateinit var chGeofence: AppCompatCheckBox
    private var mapTypeIndex = 0
    private var batteryPercentagePanel: ViewGroup? = null
    private lateinit var alTooltipData: ArrayList<TooltipItem>
    private var geofenceLine: View? = null
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private lateinit var alDummyLatLng: ArrayList<LatLng>
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private var currentPosition = 0
    private var batteryVoltagePanel: ViewGroup? = null
    private var disposable: m.a.n.b? = null
    private var overSpeedPanel: ViewGroup? = null
    private var currentLatLng: LatLng? = null
    private var emailShareEnabled = false
    private var lastPoint: LatLng? = null
    private var pendingData: Any? = null
    private var isSharing = false
    private var lastReceivedTime: String? = null
    private var startPoint: LatLng? = null
    private var currentSpeed = 0.0
    private var endPoint: LatLng? = null
    private var pendingIndex = 0
    private var shareLocationDialog: AlertDialog? = null
    private var batteryThreshold = 0
    private var shareLocationView: View? = null
    private var driverName: String? = null
    private var mapSelectionAdapter: MapTypeAdapter? = null
    private var driversLicenseNumber: String? = null
    private var animation: Animation? = null
    private var userEmail: String? = null
    private var blinkAnimation: Animation? = null
    private var liveTrackingItem: LiveTrackingItem? = null
    private var filterDialog: i_2? = null
    private var speedUnit: String = "Km/h"
    private var pickerView: View? = null
    private var distance = 0.0
    private var isMapReady = false
    private var startLongitude = 0.0
    private var disposables: m.a.n.a? = null
    private var temperatureAdapter: TemperatureAdapter? = null
    private var driverNumber1 = "NONUMBER"
    private var driverNumber2 = "NONUMBER"
    private var emailAddress: String? = null
    private var driverName2 = ""
    private var driverPhone = ""
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private var isLoading = true
    private var validityKeys: ArrayList<String>? = null
    private var recentVehicleIds: ArrayList<String>? = null
    private var pendingAction: String? = null
    private var pendingValue: String? = null
    private var filterQuery: String = ""
    private var emailBody: String? = null
    private var shareLinkUrl: String? = null
    private var searchText: String = ""
    private var locateMeActive = false
    private var collectDataEnabled = false
    private lateinit var calAddTrip: Calendar
    private var pendingIndex2: Int = 0
    private var displayDateFormat: SimpleDateFormat? = null
    private var vehicleId: String? = null
    private var dateListener: DateSelectListener? = null
    private var imageHelper: ImageHelper? = null
    private var addTripDialog: AlertDialog? = null
    private var defaultText: String = "0"
    private var linePoints = ArrayList<LatLng>()
    private var markers2 = ArrayList<Any>()
    private var overlays = ArrayList<Any>()
    private var autoPeek = true
    private var isCollecting = true
    private var dateTime: String = ""
    private var description: String = ""
    private var dateFormat: String = "dd-MM-yyyy"
    private var isFirstLoad = true
    /**
     * Selects the distance unit used by convertDistance.
     */
    private var addressText: String = ""
    private var isInitialLoad = true

    private fun drawGeofences(value: ArrayList<GeofenceDataBean>?) {

        try {

            // A null list throws here and is caught below, so nothing is drawn. An exception on
            // one bean also skips every bean after it.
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

    private fun stopTrip() {
        autoPeek = false
        isCollecting = true
        lastLatLng = null
        disposeSubscription()
        pendingData?.let {
            removeOverlay(it)
            pendingData = null
        }
        // Overlays are removed from the map while the lists still hold them, and only then are the
        // lists cleared.
        for (o in markers2) removeOverlay(o)
        for (o in overlays) removeOverlay(o)
        clearMarkerList(markers2)
        clearMarkerList(overlays)
        markers2.clear()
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
        // The map reset and geofence reload run only when a marker exists. With no marker, the
        // geofence layers are left as they are.
        marker?.let {
            removeMarker(it)
            marker = null
            clearMapMarkers()
            clearGeofenceLayers()
            loadGeofences()
        }
    }

    private fun addTrip() {
        // Both fields are reset before the request so an earlier trip's values are not shown if
        // this response carries none.
        description = " "
        dateTime = " "
        showProgress(true)
        // vehicleId must be set and numeric, or this throws before any request is made.
        getApiService().getTracknovateTrip("getTracknovateTrip", helper.userId, vehicleId!!.toInt())
            .Q(object : f<ApiListResponse> {
                override fun a(call: d<ApiListResponse>, response: t<ApiListResponse>) {
                    try {
                        val body = response.a()
                        if (body != null) {
                            showProgress(false)
                            if (body.result == "SUCCESS") {
                                // With no rows the dialog still opens, preset to the current time.
                                if (body.data.size > 0) {
                                    val `object` = body.data[0]
                                    dateTime = `object`.L("DATETIME").B()
                                    description = `object`.L("INFORMATION").B()
                                    dateFormat = `object`.L("DATEFORMAT").B()
                                    timeFormat = `object`.L("TIMEFORMAT").B()
                                    // DATETIME is parsed as epoch milliseconds. An empty value or
                                    // "--" means no stored time, so the current time is used. Any
                                    // other non-numeric text throws, and the catch below shows
                                    // "error".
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
                        }
                    } catch (e: Exception) {
                        showProgress(false)
                        showMessage("error")
                    }
                }

                // Reached on transport failure; a non-success result from the server is handled
                // above instead.
                override fun b(call: d<ApiListResponse>, t: Throwable) {
                    showProgress(false)
                    showMessage(getString(R.string.oops_something_wrong_server_internet))
                }
            })
    }


    private fun dialPhone(phoneNumber: String) {
        // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call,
        // so no call permission is needed.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        activityContext().startActivity(intent)
    }


    private fun requestLocationPermissionWithRationale() {
        getRxPermissions().l(Manifest.permission.ACCESS_FINE_LOCATION)
            .c(object : h<k.g.a.a> {
                override fun a() {}
                override fun b(b: m.a.n.b) {}

                override fun g(granted: k.g.a.a) {

                    if (granted.b) {
                        // All requested permissions are granted
                        startLocationUpdates(lastLocation)
                    } else if (!granted.c) {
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
                                // Intentionally does nothing; only the negative choice leads to
                                // the app settings.
                                override fun onPositive() {
                                }

                                override fun onNegative() {
                                    openAppSettings()
                                }
                            })
                    }
                }

                override fun d(th: Throwable) {}
            })
    }

    private fun checkLocationPermission() {
        // If permission is already held, updates start at once. Otherwise the request runs only
        // after the user accepts the explanatory alert.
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


    /**
     * Picks the unit from addressText, ignoring case. Anything other than "km" or "miles",
     * including the initial empty value, takes the third branch. For a raw value of 2500: "km"
     * gives 2.5, "miles" gives about 1.5534, and any other value gives about 1.3499.
     */
    private fun convertDistance(latLng: LatLng, latLng1: LatLng): Double {
        val rawDistance = k.c.d.a.h.b(latLng, latLng1)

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



    private fun loadGeofenceData() {
        if (isNetworkAvailable()) {

            getApiService().fetchGeofenceData(
                "getGeofenceData",
                helper.userId,
                "Open", helper.liveTrackingScreenId, "Overview", 0,
                helper.subAction
            ).M(m.a.t.a.b()).E(m.a.m.b.a.a())

                .c(object : h<ApiResponse<ArrayList<GeofenceDataBean>>> {
                    override fun a() {}
                    override fun b(b: m.a.n.b) {}
                    override fun g(value: ApiResponse<ArrayList<GeofenceDataBean>>) {
                        // Old geofence layers are cleared before drawing so shapes are not
                        // duplicated. The saved toggle is applied after drawing so new shapes
                        // follow it.
                        clearGeofenceLayers()
                        refreshGeofenceUi()
                        drawGeofences(value.data)
                        applyGeofenceState(helper.isGeofence)
                        // The received list is stored through helper only after it has been drawn.
                        helper.setGeofenceData(k.c.c.f().r(value.data))
                    }

                    // Errors are ignored, so the geofences already on the map stay unchanged.
                    override fun d(e: Throwable) {}
                })

        } else {

            // Offline, no request is made and the current geofences stay.
            showNoNetwork()
        }
    }

    private fun getPortValue(key:String): String {

        val lowerKey = key.lowercase(Locale.ENGLISH)


        // Keys are lowercased with Locale.ENGLISH so matching does not depend on the device
        // locale. Known keys need tooltipItem to be non-null. Unknown keys return "na" without
        // reading it.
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

}
