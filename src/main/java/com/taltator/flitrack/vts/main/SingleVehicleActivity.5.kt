package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.gms.maps.model.LatLng
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import core.tracking.app.base.api.ApiListResponse
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Hashtable

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var isCollecting: Boolean = true
    private var currentLatLng2: LatLng? = null
    private var liveTrackingItem: LiveTrackingItem? = null
    private var addTripDialog: AlertDialog? = null
    private var speedUnit: String = "Km/h"
    private var mapTypeIndex: Int = 0

    private lateinit var htLastLatLng: Hashtable<Int, LatLng>
    private var lastLatLng: LatLng? = null
    private var distances: Hashtable<Int, Float>? = null
    private var cachedObject: Any? = null
    private var sharedObject: Any? = null
    private var disposable: Disposable? = null
    private var lastReading: Double = 0.0

    /**
     * Saves the battery-percentage and voltage tooltip choices on the server. The stored flags and
     * the four views change only when the reply status is exactly "SUCCESS". A failed request or
     * any other status leaves them as they were and shows the server error message.
     */
    private fun setTooltips(boolean: Boolean, isVoltage: Boolean) {
        showProgress(true)


        getApiService().postTooltip("setTooltip", helper.userId, boolean, isVoltage)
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
                        helper.batteryPercentage = boolean
                        helper.batteryVoltage = isVoltage
                        // The check below also reads tvExternalBatteryVoltage, which this method
                        // never changes, so its current visibility helps decide what
                        // updateTracking receives.
                        findViewById<TextView>(R.id.tv_percentage).visibility = if (boolean) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_voltage).visibility = if (isVoltage) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_percentage_personal).visibility = if (boolean) View.VISIBLE else View.GONE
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

    private fun updateGeofenceTooltip(b: Boolean) {
        showProgress(true)
        getApiService().postGeofenceTooltip("setGeofenceTooltip", helper.userId, b)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiListResponse> {
                override fun onSubscribe(d: Disposable) {}
                override fun onComplete() {}
                // A failed request only hides the progress indicator; the stored geofence flag is
                // not changed.
                override fun onError(e: Throwable) {
                    showProgress(false)
                }

                override fun onNext(apiResult: ApiListResponse) {
                    showProgress(false)
                    if (apiResult.status.equals("SUCCESS")) {
                        helper.setGeofence(b)
                        // Visibility follows the dialog checkbox as it stands when the reply
                        // arrives, not b.
                        updateGeofenceVisibility(dialogView.findViewById<AppCompatCheckBox>(R.id.chkGeofenceValue).isChecked)
                    } else
                        showErrorMessage()
                }
            })

    }

}
