package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.network.ApiResponse
import com.taltator.flitrack.vts.slideDatePicker.DateSelectListener
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Calendar

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {
    private lateinit var mapSelectionAdapter: MapTypeAdapter
    private var mapTypeIndex = 0
    private var vehicleId: String? = null
    private var tooltipItem: TooltipItem? = null
    private lateinit var imageHelper: ImageHelper
    private var marker: Any?=null
    private var isCollecting = true
    private var distance = 0.0
    private var currentLatLng2: LatLng? = null
    private var directionsUrl: String= ""
    private var currentStatus: String?=null
    private var driverNumber1: String="NONUMBER"
    private var driverName: String?=null
    private var lastLatLng: LatLng?=null

    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: View
    private var routePoints: ArrayList<LatLng>?=null
    private var currentSpeed = 0.0
    private var speedUnit: String?="Km/h"
    private var driverPhone: String?=null
    private var emailBody= ""
    private var emailAddress: String?=null
    private var driverName2: String?=null
    private var tripCalendar: Calendar ?= null
    private var shareMessage= ""
    private var shareLinkText: String?=null
    private var emailText: String?=null

    private lateinit var dialogShareLocation: i_2
    private lateinit var dialogShareLocationView: View
    private var recentVehicleIds: ArrayList<String>?=null
    private var currentPosition: LatLng?=null
    private var filterQuery= ""
    private var pendingAction: String?=null
    private lateinit var dateTimeListner: DateSelectListener
    private var temperatureAdapter: TemperatureAdapter? = null
    private lateinit var dialogAddTrip: AlertDialog
    private var lastReceivedTime: String?=null


    private lateinit var edDes: EditText
    private lateinit var etOverSpeed: EditText
    private var startLongitude: Double= 0.0

    /**
     * Swaps the filter panel for the settings panel inside the shared dialog view and seeds each
     * checkbox from the saved setting on every call, so edits left unapplied from an earlier
     * showing are discarded.
     */
    private fun showLiveTrackingFilter(){
        dialogView.findViewById<View>(R.id.layLiveTrackingFilter).visibility = View.GONE
        dialogView.findViewById<View>(R.id.layLiveTrackingSettingFilter).visibility = View.VISIBLE

        (dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked = helper.isGeofence

        (dialogView.findViewById<View>(R.id.layBatterPercentage) as ConstraintLayout).visibility = View.VISIBLE
        (dialogView.findViewById<View>(R.id.layBatterVoltage) as ConstraintLayout).visibility = View.VISIBLE
        (dialogView.findViewById<View>(R.id.chkBatterPercentageValue) as AppCompatCheckBox).isChecked = helper.isBatteryPercentage
        (dialogView.findViewById<View>(R.id.chkBatterVoltageValue) as AppCompatCheckBox).isChecked = helper.isBatteryVoltage

        // Tapping the row flips its checkbox. Setting a listener again replaces the earlier one,
        // so repeated calls do not stack toggles.
        dialogView.findViewById<View>(R.id.btnGeofence).setOnClickListener {
            (dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked = !(dialogView.findViewById<View>(R.id.chkGeofenceValue) as AppCompatCheckBox).isChecked
        }
        dialogView.findViewById<View>(R.id.btnLayBatterPercentage).setOnClickListener {
            (dialogView.findViewById<View>(R.id.chkBatterPercentageValue) as AppCompatCheckBox).isChecked = !(dialogView.findViewById<View>(R.id.chkBatterPercentageValue) as AppCompatCheckBox).isChecked
        }

        dialogView.findViewById<View>(R.id.btnLayBatterVoltage).setOnClickListener {
            (dialogView.findViewById<View>(R.id.chkBatterVoltageValue) as AppCompatCheckBox).isChecked = !(dialogView.findViewById<View>(R.id.chkBatterVoltageValue) as AppCompatCheckBox).isChecked
        }

        // Apply and Cancel are routed to this activity's onClick rather than handled here.
        dialogView.findViewById<AppCompatButton>(R.id.btnApplySetting).setOnClickListener(this)
        dialogView.findViewById<AppCompatButton>(R.id.btnCancelSetting).setOnClickListener(this)

        filterDialog.show()
    }

    /**
     * Needs tooltipItem and vehicleId to be set beforehand; the non-null assertions throw if
     * either is still null.
     */
    private fun shareLocation() {
        if (isInternetAvailable()) {
            showProgress(true)
            apiService.getShareLocation("getShareLocation",
                helper.userId,
                tooltipItem!!.imeino,
                currentStatus,
                driverPhone,
                vehicleId!!,
                driverName2,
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

                                // SMS and EMAIL are read without a has() check, unlike share_link.
                                val smsStatus = jsonArray.get("SMS").asString
                                val emailStatus = jsonArray.get("EMAIL").asString
                                // Without share_link in the response, shareLinkText keeps its
                                // value from the previous share, which starts as null.
                                if (jsonArray.has("share_link")) {
                                    shareLinkText = " " + jsonArray.get("share_link").asString
                                }

                                dialogShareLocationView.findViewById<AppCompatButton>(R.id.tv_send).setText(getString(R.string.share))
                                dialogShareLocationView.findViewById<TextView>(R.id.tv_share_link).setText(shareLinkText)
                                // The link carries a leading space, so a length of 1 means the
                                // server sent an empty link. For example, " " stays hidden, while
                                // " x" has length 2 and is shown.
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

    private fun loadGeofences() {
        try {
            // A cached "[]" means nothing is stored yet, so the data is fetched instead of parsed.
            if (helper.geofenceData.equals("[]", ignoreCase = true)) {
                loadGeofenceData()
            } else {
                val type = object : TypeToken<ArrayList<GeofenceDataBean>>() {}.type
                val dataList =
                    Gson().fromJson<ArrayList<GeofenceDataBean>>(helper.geofenceData, type)

                drawGeofences(dataList)
                setGeofenceVisibility(helper.isGeofence)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun loadMapTypes() {
        // mapTypePosition holds a typeId, not a list index. Zero means no type has been chosen
        // yet.
        val mapTypeBean = Gson().fromJson(helper.mapProvider, MapTypeBean::class.java)
        if (mapTypeBean != null && mapTypeBean.types.size > 0) {
            val dataList: ArrayList<MapTypeBean.TypesEntity> = ArrayList()
            var index = 0
            if  (helper.mapTypePosition == 0) {
                // The first provider type becomes the saved choice, and the selection index stays
                // 0.
                helper.mapTypePosition = mapTypeBean.types[0].typeId
                dataList.addAll(mapTypeBean.types)
            } else {
                // Finds the list index of the saved typeId. For typeIds 3, 5 and 7 with 5 saved,
                // index becomes 1. If the saved typeId is absent, index stays 0.
                for (i in 0 until mapTypeBean.types.size) {
                    if (mapTypeBean.types[i].typeId == helper.mapTypePosition) {
                        helper.mapTypePosition = mapTypeBean.types[i].typeId
                        index = i
                    }
                    dataList.add(mapTypeBean.types[i])
                }
            }
            // mapSelectionAdapter is lateinit and must be initialized before the two calls below.
            setupMapTypeList()
            mapSelectionAdapter.setSelectedPosition(index)
            mapSelectionAdapter.setItems(dataList)
        }
    }

    /**
     * marker is held as Any? because its class depends on the active map provider. The cast must
     * match that provider, and a null marker is skipped by the safe call. Other providers leave
     * the icon unchanged.
     */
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


    private fun hideAlertPanel() {
        try {
            // The alert panel stays visible only when the permissions list contains this code.
            if(!ExtraKeys.permissions.contains("1212")) {
                findViewById<RelativeLayout>(R.id.panel_alert).visibility = View.GONE
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun updateSettingButton(tooltipItem: TooltipItem) {
        try {
            val ttSetting = findViewById<ImageView>(R.id.ttSetting)
            // The button starts disabled on every call, so it is enabled only by the current
            // item's flags.
            ttSetting.isEnabled = false

            val isStop = tooltipItem.isimmobilize.equals("TRUE", ignoreCase = true)
            val isAlarm = tooltipItem.issecurity.equals("TRUE", ignoreCase = true)
            // Non-short-circuit or: both flags are already computed, and either one enables the
            // button.
            if (isStop or isAlarm) {
                ttSetting.isEnabled = true
            }
            // This check runs last so that the inactive-vehicle restriction overrides any enable
            // above.
            if (helper.isInactiveVehicleRestricted) {
                if (tooltipItem.vehiclestatus.equals("INACTIVE", ignoreCase = true)) {
                    ttSetting.isEnabled = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
