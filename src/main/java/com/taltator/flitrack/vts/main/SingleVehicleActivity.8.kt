package com.taltator.flitrack.vts.main

import android.util.Log
import android.view.View
import android.view.animation.Animation
import com.google.android.gms.maps.model.LatLng
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.widgets.map.ActivityUtils.WindowUtils
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var currentPosition: LatLng? = null
    private var lastLatLng: LatLng? = null
    private var routePoints: ArrayList<LatLng>? = null
    private var currentLatLng2: LatLng? = null
    private var animation: Animation? = null

    private var liveTrackingItem: LiveTrackingItem? = null
    private var disposables: CompositeDisposable? = null

    private var temperatureAdapter: TemperatureAdapter? = null
    private var viewCache: HashMap<*, *>? = null
    private var recentVehicleIds: ArrayList<String>? = null
    private var driverName2: String? = null
    private var currentStatus: String? = null

    private var speedUnit = "Km/h"
    private var isFirstLoad = true

    private var searchText: String = ""
    private var isLoading: Boolean = true

    /** Moves the marker one step along the dummy points on every tick. */
    private fun startMoveTimer(markerAnimationTime: Int) {
        // The first step runs at once, then one runs every markerAnimationTime ms. onNext runs on
        // the main thread, so map and view calls are allowed there.
        Observable.interval(0L, markerAnimationTime.toLong(), TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onComplete() {
                    Log.e("TIME", "Call : onComplete")
                }

                override fun onSubscribe(d: Disposable) {
                    // Kept in timerDisposable rather than disposables, so this timer is tracked
                    // apart from the tooltip timer.
                    timerDisposable = d
                }

                override fun onNext(t: Long) {
                    Log.e("TIME", "Call : $t")

                    try {
                        // Ticks after the point list runs out, or while it is empty, do nothing.
                        if (dummyLatLngs.size > 0 && countSmooth < dummyLatLngs.size) {
                            if (marker != null) {
                                findCachedView(R.id.tvCollectData)!!.visibility = View.GONE
                                Log.e("TIME", "Marker")
                                // Keeps the point from before this step, which getLastLatLng
                                // exposes.
                                lastLatLng = lastPoint
                                lastPoint = dummyLatLngs[countSmooth]
                                if (lastPoint != null && startPosition != null) {
                                    // A pending overlay is removed and the route redrawn once,
                                    // before the new segment goes on. Clearing the field stops
                                    // this repeating.
                                    if (pendingData != null) {
                                        removeOverlay(pendingData!!)
                                        redrawRoute()
                                        pendingData = null
                                    }
                                    // Once more than 50 segments exist, the route is redrawn
                                    // before another one is added.
                                    if (getMarkers().size > 50) {
                                        redrawRoute()
                                    }

                                    getMarkers().add(
                                        WindowUtils.createPolyline(
                                            this@SingleVehicleActivity,
                                            startPosition!!, lastPoint!!
                                        )
                                    )
                                    // Each step adds both ends of its segment, so positions grow
                                    // by two per tick.
                                    getPositions().add(startPosition!!)
                                    getPositions().add(lastPoint!!)

                                    sourceLatLng = lastPoint!!
                                    startPoint = lastPoint

                                    // Distance is only computed when the points differ, and it is
                                    // forced to 0 for fixed icon types.
                                    if (startPosition != lastPoint) {

                                        distanceValue = k.c.d.a.h.c(
                                            startPosition!!,
                                            lastPoint!!
                                        )
                                        if (DateUtils2.isFixedIconType(vehicleNumber!!)) {
                                            distanceValue = 0.0
                                        }
                                    }
                                }
                                zoomLevel++
                                // Every 20 ticks the camera follows the marker, unless tracking is on
                                if (zoomLevel == 20) {
                                    zoomLevel = 0
                                    if (!isTracking()) {
                                        // Above 400 points the camera jumps to the point instead
                                        // of animating there.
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


                                // The old marker is removed before the new one is added, so only
                                // one marker shows at a time.
                                removeMarker(marker)

                                val latlngs = dummyLatLngs[countSmooth]

                                val d = imageHelper.getMarkerIcon(
                                    tooltipItem?.vehicletype,
                                    "RUNNING"
                                )
                                // The last argument is 0 for fixed icon types; otherwise it is
                                // currentSpeed.
                                marker = addMarker(
                                    latlngs,
                                    d,
                                    0.5f,
                                    0.5f,
                                    if (DateUtils2.isFixedIconType(tooltipItem!!.vehicletype)) 0f else currentSpeed
                                        .toFloat()
                                )


                                // Advanced only after the marker is placed, so reaching the list
                                // size below means the last point has just been drawn.
                                countSmooth++

                                Log.d(
                                    "start",
                                    "ListSize Timer" + dummyLatLngs.size + " " + countSmooth
                                )
                                if (countSmooth == dummyLatLngs.size) {

                                    if (tooltipData[nextIndex] != null) {
                                        updateVehicleStatus(
                                            tooltipData[nextIndex].vehiclestatus!!,
                                            tooltipData[nextIndex].vehicletype!!
                                        )
                                        updateTooltip(tooltipData[nextIndex])
                                    }
                                    dummyLatLngs.clear()

                                    if (tooltipData.size > nextIndex + 1) {
                                        Log.d("start", "ListSize Timer" + tooltipData.size)
                                        prevIndex = nextIndex
                                        nextIndex += 1
                                        // While moving toward the next item, the status shown is
                                        // always RUNNING, whatever status that item carries.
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
                                        // The next leg's points run from the previous item's
                                        // position to the next item's position.
                                        dummyLatLngs = DateUtils2.duplicateLatlngs(
                                            tooltipData[prevIndex].position,
                                            tooltipData[nextIndex].position
                                        )

                                        disposeSubscription()

                                        countSmooth = 0
                                        // Each tick moves one point, so this value shrinks as the
                                        // list grows: 40 points give 250 and 200 points give 50.
                                        // An empty list would throw here, and the catch below logs
                                        // it.
                                        sheetState = 10000 / dummyLatLngs.size

                                        updateZoom(batteryThreshold)

                                    } else {
                                        Log.d("start", "isStop$isFreshState")
                                        // Setting this lets the tooltip timer start calling
                                        // showMessage once the last item has been reached.
                                        isMapReady = true

                                        prevIndex = nextIndex
                                        nextIndex += 1

                                        val lastIndex = tooltipData.size - 1
                                        // Uses the final element directly, because nextIndex now
                                        // points one past the end of tooltipData.
                                        val lastItem = tooltipData[lastIndex]

                                        updateVehicleStatus(
                                            lastItem.vehiclestatus,
                                            lastItem.vehicletype
                                        )

                                        updateTooltip(tooltipData[tooltipData.size - 1])
                                        disposeSubscription()

                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A failure in one tick is only logged, so the interval keeps running and
                        // the next tick tries again.
                        e.printStackTrace()
                    }
                }

                override fun onError(e: Throwable) {
                    Log.d("start", "ListSize " + e.message)
                }
            })
    }


    /** Every 10 seconds, while connected, calls showMessage with the vehicle id; offline it shows a notice. */
    private fun startTooltipTimer() {
        try {
            // The first check runs at once, then every 10 s. If disposables is null, the
            // subscription is not kept.
            Observable.interval(0L, 10000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onComplete() {
                        Log.e("TOOLTIPTIME", "OnComplete")
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables?.add(d)
                    }

                    override fun onNext(t: Long) {

                        try {
                            if (isNetworkAvailable()) {
                                if (isMapReady) {
                                    showMessage(vehicleId)
                                }
                            } else {
                                // While offline, this toast repeats on every tick.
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

    /**
     * These accessors let outside callers read or drive this activity's private state.
     */
    companion object {

        /**
         * This forwards to updateTooltips, and setPlayingState forwards to updateGeofenceTooltip.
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

        fun getCurrentPosition(activity: SingleVehicleActivity) : LatLng?{
            return activity.currentPosition
        }
        fun getLastLatLng(activity: SingleVehicleActivity) : LatLng? {
            return activity.lastLatLng
        }

        fun setSearchText(activity: SingleVehicleActivity, text: String){
            activity.searchText = text
        }
    }

}
