package com.taltator.flitrack.vts.main

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.taltator.eagleeyetrackingsolutions.vts.BuildConfig
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import java.util.ArrayList

/**
 * Map screen for a single vehicle. It keeps its dialogs and the bottom sheet in lateinit fields
 * that are set when each one is built.
 */
class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private  lateinit var currentLatLng2: LatLng
    private  var distance: Double = 0.0
    private  var overSpeedLimit: Int = 0
    private  var batteryThreshold: Int = 0
    private lateinit  var routePoints: ArrayList<LatLng>


    private lateinit var dSetting: AppCompatDialog

    private lateinit var etOverSpeed: EditText


    private lateinit var overSpeedMinLabel: TextView

    private lateinit var geofenceCheckBox: AppCompatCheckBox
    private lateinit var geofenceLine: View
    private lateinit var overSpeedPanel: ViewGroup


    private lateinit var batteryPercentageCheckBox: AppCompatCheckBox
    private lateinit var batteryVoltageCheckBox: AppCompatCheckBox

    private lateinit var batteryPercentagePanel: ViewGroup
    private  lateinit var batteryVoltagePanel: ViewGroup


    private lateinit var pendingAction: String

    private lateinit var dialogShareLocationView: View

    private var isFirstLoad = true
    private  var loading : Boolean = false
    private  var emailShareEnabled : Boolean = false
    private  var isLoading : Boolean = true
    private  var mapTypeIndex : Int = 0
    private  var directionsUrl = ""
    private  lateinit var temperatureAdapter: TemperatureAdapter

    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>

    private var isSharing: Boolean = false



    // builds the over-speed and tracking settings dialog
    private fun showOverSpeedDialog() {

        // A new dialog is built on each call, and every view field below is re-bound to it, so
        // handlers always act on the dialog that is currently open.
        dSetting = AppCompatDialog(this)
        dSetting.setContentView(R.layout.dialog_live_tracking_playback_setting)
        val window = dSetting.window!!
        val params = window.attributes.apply {
            gravity = Gravity.CENTER
        }
        window.attributes = params
        dSetting.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Not cancelable, so only the two buttons close it.
        dSetting.setCancelable(false)

        etOverSpeed = dSetting.findViewById<EditText>(R.id.et_over_speed)!!
        overSpeedMinLabel = dSetting.findViewById<TextView>(R.id.tv_over_speed_min)!!
        geofenceCheckBox = dSetting.findViewById<AppCompatCheckBox>(R.id.ch_geofence)!!
        val stoppagePanel = dSetting.findViewById<RelativeLayout>(R.id.panel_stoppage)!!
        stoppagePanel.visibility = View.GONE
        overSpeedPanel = dSetting.findViewById<ViewGroup>(R.id.panel_over_speed)!!
        geofenceLine =  dSetting.findViewById<View>(R.id.line_geofence)!!


        batteryVoltageCheckBox = dSetting.findViewById<AppCompatCheckBox>(R.id.ch_battery_voltage)!!
        batteryPercentageCheckBox = dSetting.findViewById<AppCompatCheckBox>(R.id.ch_battery_percentage)!!

        batteryPercentagePanel = dSetting.findViewById<ViewGroup>(R.id.panel_battery_percentage)!!
        batteryVoltagePanel = dSetting.findViewById<ViewGroup>(R.id.panel_battery_voltage)!!



        val btnPositive: Button? = dSetting.findViewById<Button>(R.id.btn_positive)
        if (btnPositive != null) {
            btnPositive.setOnClickListener {
                // Speed is checked and saved only while isFirstLoad is set. Otherwise the field is
                // ignored and only the check boxes are applied.
                if (isFirstLoad) {
                    if (etOverSpeed.text.toString().trim { it <= ' ' } == "") {
                        showMessage(getString(R.string.please_enter_valid_speed))
                        return@setOnClickListener
                    }
                    val speed = etOverSpeed.text.toString().trim { it <= ' ' }.toInt()
                    // 200 itself is accepted and 201 is rejected.
                    if (speed > 200)
                    {
                        showMessage(getString(R.string.overspeed_must_be_smaller_than_200))
                        return@setOnClickListener
                    }
                    getHelper().setOverSpeed(speed)
                }
                // When offline the check box choices are not applied, but the dialog still closes
                // below.
                if (isInternetAvailable()) {
                    setPlayingState(geofenceCheckBox.isChecked)
                    applyTrackingState(batteryPercentageCheckBox.isChecked, batteryVoltageCheckBox.isChecked)
                } else {
                    showNoInternetDialog()
                }
                // Failures here are swallowed so the dialog is still dismissed.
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
    /**
     * Shows the outcome of a share. The two flags decide which input rows collapse, and "--" (any
     * case) in either message means there is nothing to show.
     */
    private fun updateShareDialog(successMsg: String, errorMsg: String?) {

       // With both flags set, the success and error texts share one view. For example, success
       // "Sent" and error "--" give just "Sent".
       if (loading and emailShareEnabled)
       {
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email).visibility = View.GONE
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email_body).visibility = View.GONE
           dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_mobile_number).visibility = View.GONE
           dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).text=    (if(successMsg.equals("--",true)) "" else successMsg)
           // The newline goes in only when both messages are real, so a lone message has no blank
           // line.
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


        // The message view is shown only when one of the branches above filled it.
        if (!loading && !emailShareEnabled) {
            dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).visibility = View.GONE
        } else {
            dialogShareLocationView.findViewById<TextView>(R.id.tv_email_sms_msg).visibility = View.VISIBLE
        }
        // Whatever the branch, the form gives way to the share link view. Inputs and the validity
        // spinner are reset so the next share starts empty.
        dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_spinner).visibility = View.GONE
        dialogShareLocationView.findViewById<LinearLayout>(R.id.lay_share_link).visibility = View.VISIBLE
        showProgressDialog(false)

        dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_email).setText("")
        dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_email_body).setText("")
        dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_mobile_number).setText("")
        dialogShareLocationView.findViewById<AppCompatSpinner>(R.id.spiner_Validity).setSelection(0)

    }

    /**
     * A collapsed sheet peeks by the location panel plus the handle, so both stay visible. For
     * example, 120 + 24 gives a peek of 144 px.
     */
    private fun toggleTooltipSheet(showTooltip: Boolean) {
        try {
            if (showTooltip) {
                if (bottomSheetTooltip.state != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetTooltip.setState(BottomSheetBehavior.STATE_EXPANDED)
                }

                // Heights are read at call time, so before layout they are 0.
                val overscroll = (findViewById<ConstraintLayout>(R.id.panelLocation).height
                        + findViewById<View>(R.id.tooltipHandler).height)
                bottomSheetTooltip.setPeekHeight(overscroll)
            } else {
                if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_EXPANDED) {

                    val overscroll = (findViewById<ConstraintLayout>(R.id.panelLocation).height
                            + findViewById<View>(R.id.tooltipHandler).height)
                    // The peek is set before collapsing so the sheet settles at the current panel
                    // height.
                    bottomSheetTooltip.setPeekHeight(overscroll)

                    bottomSheetTooltip.setState(BottomSheetBehavior.STATE_COLLAPSED)
                    // on sigvts builds the sheet is hidden completely while the driver panel is shown
                    if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                        if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                            // The peek drops to 0 and the sheet becomes hideable before
                            // STATE_HIDDEN is requested, because a sheet that is not hideable does
                            // not take that state.
                            bottomSheetTooltip.setPeekHeight(0)
                            bottomSheetTooltip.setHideable(true)
                            bottomSheetTooltip.setState(BottomSheetBehavior.STATE_HIDDEN)
                        }
                    }
                } else {

                    val overscroll = (findViewById<ConstraintLayout>(R.id.panelLocation).height
                            + findViewById<View>(R.id.tooltipHandler).height)
                    bottomSheetTooltip.setPeekHeight(overscroll)

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
