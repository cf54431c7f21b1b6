package com.taltator.flitrack.vts.main

import android.view.View
import android.view.animation.Animation
import android.widget.EditText

import androidx.appcompat.app.i_2
import app.data.remote.api.model.ApiListResponse
import com.google.android.gms.maps.model.LatLng
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import m.a.n.a

import s.d
import s.f
import s.t

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var vehicleId: String? = null
    private var vehicleNumber = "NONUMBER"
    private var tooltipItem:TooltipItem? = null

    val positions = ArrayList<LatLng>()
    val markers = ArrayList<Any>()


    private var vehicleCount = 0
    var loading = false
    private var currentStatus = ""

    private var lastLatLng: LatLng? = null
    private var currentLatLng: LatLng? = null
    private var currentPosition = 0

    private var zoomLevel = 0
    private var isMapReady = true
    private var disposables: a? = null
    private var pendingAction = ""

    private var stringList: ArrayList<String>? = null
    private var tripDate: String? = null
    private var marker: Any? = null

    private var isTracking = false
    private var isLiveTracking = true
    private var centerMap = true

    private var distance = 0.0
    private var startPosition: LatLng? = null
    private var destinationPosition: LatLng? = null
    private var settingDialog: i_2? = null
    private lateinit var edDes: EditText
    private lateinit var calAddTrip: Calendar

    private lateinit var imageHelper: ImageHelper
    private lateinit var sdfDisplay: SimpleDateFormat

    private var blinkAnimation: Animation? = null

    private var addressText: String? = null
    private var searchText: String? = null
    var currentItemPage: Int=0


    override fun getMapContainerId(): Int {
        return R.id.map_container
    }

    override fun getMapDialogContainerId(): Int {
        return R.id.mapDialogContainer
    }


    private fun disposeSubscription2() {
        if (disposables != null)
            disposables?.d()
    }



    // Adds the vehicle marker only once and centers the camera on it
    private fun initMarker() {
        if (marker == null) {
            resetMarker(marker)

            val position = tooltipItem?.position!!

            val icon = imageHelper.getVehicleIcon(tooltipItem?.getVEHICLETYPE(), tooltipItem?.getVEHICLESTATUS())

            // Rotation is 0 when the vehicle type is empty; otherwise the tooltip angle is used,
            // and a null angle throws here.
            val rotation = if (DateUtils2.isEmptyString(tooltipItem!!.getVEHICLETYPE())) {
                0f
            } else {
                tooltipItem?.getANGLE()!!.toFloat()
            }

            marker = addMarker(position, icon, 0.5f, 0.5f, rotation)

            moveCamera(tooltipItem!!.position)

            // Both the last and the destination position start at the marker's initial position.
            lastLatLng = tooltipItem?.position!!
            destinationPosition = tooltipItem?.position!!
        }
    }






    private fun addTrip() {

        showLoader(true)

        val desc = edDes.text.toString()


        val apiService1 = apiService
        // vehicleId must be non-null and numeric; otherwise this throws before any request is
        // built.
        val call1 = apiService1.addTripRequest(
            "addTrip",
            helper.userId,
            vehicleId!!.toInt(),
            calAddTrip.getTimeInMillis(),
            desc
        )
        call1.Q(object : f<ApiListResponse> {
            override fun a(
                call: d<ApiListResponse>,
                response: t<ApiListResponse>
            ) {
                try {
                    // This shadows the parameter, so from here on `response` means the body.
                    val response = response.a()
                    if (response != null) {
                        val resultResponse = response
                        // The loader is hidden before the status check, so both the success and
                        // retry branches clear it.
                        showLoader(false)
                        if (resultResponse.status == "SUCCESS") {
                            edDes.setText("")
                            // After success the form resets: the description is cleared and the
                            // trip time goes back to now.
                            calAddTrip.time = Date(System.currentTimeMillis())
                            showToast(getString(R.string.success))
                            DateUtils2.hideKeyboard(
                                this@SingleVehicleActivity,
                                edDes
                            )
                            // The dialog closes only on SUCCESS; on any other status it stays open
                            // with the entered text.
                            dialogAddTrip.dismiss()
                        } else {
                            showToast(
                                getString(R.string.try_again)
                            )
                        }
                    }
                } catch (e: Exception) {
                    // This catches exceptions raised while handling the body, including from the
                    // toast, keyboard or dialog calls.
                    showLoader(false)
                    showToast("error")
                }
            }

            // This receives the Throwable of a failed call and shows the server or internet
            // message.
            override fun b(call: d<ApiListResponse>, t: Throwable) {
                showLoader(false)
                showToast(
                    getString(R.string.oops_something_wrong_server_internet)
                )
            }
        })
    }

}
