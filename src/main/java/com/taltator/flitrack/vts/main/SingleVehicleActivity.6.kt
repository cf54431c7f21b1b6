package com.taltator.flitrack.vts.main

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.BuildConfig
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.SessionHelper
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.TooltipPortView
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import java.util.Hashtable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {
    private var liveTrackingItem: LiveTrackingItem? = null

    private lateinit var imageHelper: ImageHelper
    private var defaultText = "0"

    private var temperatureAdapter: TemperatureAdapter? = null

    private var driverNumber1: String = "NONUMBER"
    private var driverNumber2: String = "NONUMBER"

    private var driverName: String? = null
    private var currentStatus: String? = null
    private var tooltipItems: ArrayList<TooltipItem>? = null
    private var currentPosition2 = 0


    private var currentLatLng: LatLng? = null
    private var currentLatLng2: LatLng? = null
    private lateinit var htPrevAngle: Hashtable<Int, Float>
    private var directionsUrl = ""
    private var mapTypeIndex = 0

    private var isFirstLoad = true
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>

    private var autoPeek = true

    companion object {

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

        class UpdateTooltipLocationLoader(val activity: SingleVehicleActivity, private val liveTrackingItem: LiveTrackingItem?) : Runnable {

            override fun run() {
                if (liveTrackingItem != null) {
                    try {
                        val address = activity.getAddress(liveTrackingItem.LATITUDE, liveTrackingItem.LONGITUDE)
                        activity.runOnUiThread {
                            activity.findViewById<TextView>(R.id.ttLocation).text = address
                        }
                    } catch (e: Exception) {
                        // If the address lookup throws, the raw latitude and longitude are shown
                        // instead. Any failure while showing them is ignored.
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
    }

    /**
     * Fills the tooltip sheet from one item. Its two try blocks are independent, so a failure
     * while filling the fields still lets the port panel below be rebuilt.
     */
    private fun updateTooltip2(liveTrackingItem: TooltipItem) {
        try {
            if (BuildConfig.GET_GOOGLE_ADDRESS) {
                // The address lookup runs off the main thread. The loader writes the result back
                // through runOnUiThread because views may only be touched on the main thread.
                GlobalScope.launch {
                    ToolTipLocationLoader(this@SingleVehicleActivity, liveTrackingItem).run()
                }
            } else {
                val convertedLocation = liveTrackingItem.LOCATION
                findViewById<TextView>(R.id.ttLocation).text = convertedLocation
            }

            findViewById<TextView>(R.id.ttPOI).visibility = View.GONE
            // The POI row starts hidden on every call. It is shown only when the value is not
            // blank, not "na" in any case and not "--".
            if (!liveTrackingItem.nearestPOI.isNullOrBlank() && !liveTrackingItem.nearestPOI.equals("na", ignoreCase = true) && liveTrackingItem.nearestPOI != "--") {
                findViewById<TextView>(R.id.ttPOI).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ttPOI).text = getString(R.string.poi) + ": " + liveTrackingItem.nearestPOI
            }
            // Once the location panel is laid out, the tooltip sheet peeks exactly that panel plus its handle
            findViewById<ConstraintLayout>(R.id.panelLocation).also { constraintLayout ->
                constraintLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        bottomSheetTooltip.setPeekHeight(findViewById<ConstraintLayout>(R.id.panelLocation).height + findViewById<View>(R.id.tooltipHandler).height)
                        // The listener removes itself after its first callback, so each call to
                        // this method sets the peek height once rather than on every later layout
                        // pass.
                        findViewById<ConstraintLayout>(R.id.panelLocation).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
            // The parked badge matches on the vehicle id as a string against the helper's parking
            // ids.
            findViewById<TextView>(R.id.tv_parked).visibility = if (helper.parkingObjectIds.contains(liveTrackingItem.VEHICLE_ID.toString())) View.VISIBLE else View.GONE

            // These three vehicle types get the compact personal panel, and the vehicle panel and
            // scroll area are hidden.
            if (liveTrackingItem.VEHICLETYPE.equals("Personal Tracker", true) || liveTrackingItem.VEHICLETYPE.equals("Male", true) || liveTrackingItem.VEHICLETYPE.equals("Female", true)) {
                findViewById<LinearLayout>(R.id.view_personal_tooltip).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.view_vts_tooltip).visibility = View.GONE
                findViewById<FrameLayout>(R.id.nsv_tooltip).visibility = View.GONE
                findViewById<TextView>(R.id.tv_battery_percent_personal).text = liveTrackingItem.BATTERYPERCENT + "%"
                // The text is set even when the value is "NA", but the view is then hidden, so
                // "NA%" is never visible.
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
                // The weight sum grows by one when the setting button is visible. This keeps the
                // bottom row's children in proportion, for example 4 instead of 3 for most
                // packages.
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
            // A date that does not parse only shows a toast. The fields after this block are still
            // filled.
            try {
                findViewById<TextView>(R.id.tv_date).text = DateUtils2.formatDate(helper.dateFormat, liveTrackingItem.DATA_RECEIVED_TIME)
                // Received times are read as "dd-MM-yyyy hh:mm:ss" and reformatted to the user's
                // time format.
                findViewById<TextView>(R.id.tv_time).text = DateUtils2.convertDate("dd-MM-yyyy hh:mm:ss", liveTrackingItem.DATA_RECEIVED_TIME, helper.timeFormat)
            } catch (e: Exception) {
                Toast.makeText(this, "Improper date format", Toast.LENGTH_SHORT).show()
            }

            findViewById<TextView>(R.id.tv_avg_value).text = liveTrackingItem.AVG_SPEED + " " + liveTrackingItem.SPEEDUNIT
            findViewById<TextView>(R.id.tv_max_value).text = liveTrackingItem.MAX_SPEED + " " + liveTrackingItem.SPEEDUNIT
            findViewById<TextView>(R.id.badge).text = liveTrackingItem.ALERT

            if (packageName.contains("balin") || packageName.contains("routeinfotechtrackingsolution")) {
                findViewById<TextView>(R.id.ttFuel).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.panelFuel).visibility = View.GONE
            }

            if (liveTrackingItem.VEHICLE_LICENCE_EXPIRE != "--") {
                findViewById<LinearLayout>(R.id.panel_license_date).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_vehicle_licence_expire).text = " : " + liveTrackingItem.VEHICLE_LICENCE_EXPIRE
            } else {
                findViewById<LinearLayout>(R.id.panel_license_date).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tvDriverName).text = driverName
            if (packageName.equals("com.taltator.rychletracking.vts", true)) {
                // Driver details are filled only while the driver panel is already visible. This
                // method never shows that panel itself.
                if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                    try {
                        findViewById<TextView>(R.id.tv_driver_no_1).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_driver_no_2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_driver_name).text = driverName
                        findViewById<TextView>(R.id.tv_driver_no_1).text = driverNumber1
                        findViewById<TextView>(R.id.tv_driver_no_2).text = driverNumber2

                        // An empty number or the "NONUMBER" default hides that number's row.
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
                        // "0" means no driver image id, so the bundled drawable is used and no
                        // network request is made.
                        if (defaultText == "0") {
                            findViewById<ImageView>(R.id.img_driver)
                                .setImageResource(defaultImage)
                        } else {
                            val sessionHelper = SessionHelper.getInstance(this)
                            // A "/" is appended only when the base URL lacks one, so exactly one
                            // separator comes before "jsp/showimage.jsp". An empty base URL makes
                            // last() throw, which the catch below absorbs, leaving the image as it
                            // was.
                            val url: String = (if (sessionHelper.baseUrl.last().toString() != "/") sessionHelper.baseUrl + "/" else sessionHelper.baseUrl) +
                                    "jsp/showimage.jsp?imageId=" + defaultText
                            Glide.with(this).load(url).override(200, 200).apply(com.bumptech.glide.q.f.m0()).diskCacheStrategy(DiskCacheStrategy.ALL).into(findViewById<ImageView>(R.id.img_driver))
                        }

                        // This sets the peek height at once from the current heights, in addition
                        // to the layout listener above.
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
            val sPortInfo = SessionHelper.getInstance(this).portInfo
            if (sPortInfo != "") {
                // Trailing empty entries are dropped, so "FUEL,AC," yields two ports. Empty
                // entries between commas are kept.
                var newStr = sPortInfo.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Old port views are cleared first so repeated updates do not stack duplicates.
                findViewById<LinearLayout>(R.id.panel_ports).removeAllViews()
                for (s in newStr) {
                    // The FUEL port is skipped unless feature id "1449" is present.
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

    /**
     * Passing true hides both the divider and the flow. Passing false shows only the divider and
     * leaves the flow's visibility unchanged.
     */
    private fun updateBatteryVisibility(hide: Boolean) {
        if (hide) {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.GONE
            findViewById<Flow>(R.id.flow).visibility = View.GONE
        } else {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.VISIBLE
        }
    }
}
