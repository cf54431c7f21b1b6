package com.taltator.flitrack.vts.main

import android.util.Log
import android.view.View
import app.core.data.remote.api.ApiResponse
import app.core.data.remote.observer.ApiServiceObserver
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.taltator.flitrack.vts.extra.Utilty
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SingleVehicleActivity: BaseMapActivity(), View.OnClickListener {

    private var lastRunningVehicleId: Int = 0

    private var selectedStartPoint: LatLng? = null

    private lateinit var shareLocationView: View

    private var startLatitude: Double = 0.0

    private var disposables: m.a.n.a? = null

    private var recentVehicleIds: ArrayList<String>? = null

    private var tableRecentId: String? = null

    private var isCollecting = true

    private var speedUnit: String = "Km/h"

    private var driverNumber: String = "NONUMBER"

    private var isFirstTime = true

    private var isLoading: Boolean = true

    private fun loadTooltip(aliasName: String) {
        // isLoading stays false while the request is in flight and is set back to true only in
        // onSuccess.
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
                ApiServiceObserver<ApiResponse<ArrayList<TooltipItem>>>(this@SingleVehicleActivity) {

                override fun onSuccess(data: ApiResponse<ArrayList<TooltipItem>>?) {
                    isLoading = true
                    try {
                        // A null response or an empty list leaves the marker and all state
                        // untouched.
                        if(data != null &&
                            data.data.size > 0){
                            tooltipItem = data.data[0]
                            startLatitude = tooltipItem?.LAT!!
                            startLongitude = tooltipItem?.LON!!
                            isSmsConfigured = tooltipItem?.isSMSConfigured!!
                            isStopAlertsEnabled = tooltipItem?.isEmailConfigured!!
                            // toString() on a null speedunit yields the text "null".
                            speedUnit = tooltipItem?.speedunit.toString()

                            distanceUnit = speedUnit
                                .split("/")[0]


                            try {
                                // angle is parsed as an integer string. A value that does not
                                // parse throws here and is caught below, leaving tooltipItem.angle
                                // unchanged.
                                var angle = tooltipItem!!.angle.toInt()

                                if(lastLatLngTable.containsKey(tooltipItem?.getVEHICLE_ID())){
                                    // Identical fixes give a distance of 0 and no usable heading,
                                    // so a new heading is computed only when the vehicle has
                                    // actually moved.
                                    val canMove = SphericalUtil.computeDistanceBetween(
                                        lastLatLngTable[tooltipItem!!.getVEHICLE_ID()] as LatLng,
                                        tooltipItem!!.position) > 0

                                    if(canMove){
                                        angle = SphericalUtil.computeHeading(
                                            lastLatLngTable[tooltipItem!!.getVEHICLE_ID()] as LatLng,
                                            tooltipItem!!.position).toFloat().toInt()

                                        // computeHeading returns degrees in [-180, 180), so a
                                        // negative heading is shifted into [0, 360). For example,
                                        // -90 becomes 270.
                                        if(angle < 0) angle += 360

                                        htPrevAngle[tooltipItem!!.getVEHICLE_ID()] = angle.toFloat()
                                    }
                                    else {
                                        // Keep the previous heading while the vehicle stands still
                                        if(angle.toDouble() == 0.0){
                                            // A reported angle of 0 while standing still falls
                                            // back to the heading stored for this vehicle in
                                            // htPrevAngle, so the marker keeps its last direction.
                                            angle =
                                                htPrevAngle[tooltipItem!!.getVEHICLE_ID()]!!.toInt()
                                        }

                                        if(angle < 0) angle += 360
                                    }
                                }
                                else{
                                    htPrevAngle[tooltipItem!!.getVEHICLE_ID()] = angle.toFloat()
                                }

                                // This is stored only after the heading has been computed, so the
                                // comparison above uses the previous fix and the next response
                                // compares against this one.
                                lastLatLngTable[tooltipItem!!.getVEHICLE_ID()] = tooltipItem!!.position

                                // The adjusted angle is written back into tooltipItem so the
                                // marker rotation read from it later in this method uses it.
                                tooltipItem!!.angle = angle.toString()
                            }
                            catch (e: Exception){
                                Log.e("AngleProblem", e.message!!)
                            }

                            invokeRefresh()

                            shareLinkText = tooltipItem?.imeino

                            if(tooltipItem?.isimmobilize != null){
                                smsText = tooltipItem?.isimmobilize!!
                            }

                            if(tooltipItem?.issecurity != null){
                                emailShare = tooltipItem?.issecurity!!
                            }

                            shareUrl = tooltipItem?.vehicletype

                            if(isFirstLoad){
                                if(isTripRunningFlag){
                                    pendingIndex++

                                    if(pendingIndex > 1){
                                        tvCollectData.visibility = View.GONE
                                    }

                                    currentLatLng = lastLatLng

                                    destinationLatLng = tooltipItem!!.position

                                    if(currentPosition2 != null){
                                        // Collect the point only when the position has changed
                                        if(currentPosition2 != lastLatLng){
                                            alTooltipData.add(tooltipItem!!)
                                        }
                                        else {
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

                                    // Animation along interpolated points starts only once more
                                    // than two collected points exist.
                                    if(alTooltipData.size > 2){
                                        if(isFreshState){
                                            // nextIndex must point inside alTooltipData before it
                                            // is read below.
                                            if(alTooltipData.size > nextIndex + 1){

                                                currentPosition = 0

                                                if(nextIndex == 0) selectedPosition =
                                                    nextIndex + 1

                                                // Interpolated points between the previous and the next position
                                                dummyLatLngs =
                                                    Utilty.duplicateLatlngs(
                                                        alTooltipData[prevIndex].position,
                                                        alTooltipData[nextIndex].position
                                                    )


                                                // Integer division. With 20 interpolated points the
                                                // result is 10000 / 20 = 500. An empty list throws
                                                // ArithmeticException, which reaches the outer
                                                // catch.
                                                sheetState = 10000 / dummyLatLngs.size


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
                                    alTooltipData.add(tooltipItem!!)

                                    addTooltip(tooltipItem)

                                    // The old marker is removed before a new one is created, so
                                    // only one marker is shown for the vehicle.
                                    removeMarker(marker)

                                    marker = createMarker(tooltipItem?.position!!,
                                        imageHelper.getIconResource(
                                            tooltipItem?.vehicletype,
                                            tooltipItem?.vehiclestatus
                                        ), 0.5f, 0.5f, if(Utilty.isBlank(tooltipItem!!.vehicletype)) 0f else tooltipItem!!.angle.toFloat())

                                    updateTooltip(tooltipItem!!)

                                    if(!isTracking){
                                        setCurrentLocation(tooltipItem!!.position)
                                        startPoint = tooltipItem!!.position
                                    }
                                }
                            }
                            else {
                                // The old marker is removed before a new one is created, so only
                                // one marker is shown for the vehicle.
                                removeMarker(marker)

                                marker = createMarker(tooltipItem?.position!!,
                                    imageHelper.getIconResource(
                                        tooltipItem?.vehicletype,
                                        tooltipItem?.vehiclestatus
                                    ), 0.5f, 0.5f, if(Utilty.isBlank(tooltipItem!!.vehicletype)) 0f else tooltipItem!!.angle.toFloat())

                                updateTooltip(tooltipItem!!)

                                if(!isTracking){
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
}
