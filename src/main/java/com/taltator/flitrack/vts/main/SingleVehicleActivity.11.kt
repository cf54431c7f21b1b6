package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.reports.AlertReport
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Map screen for one vehicle. This single click handler serves the map-type panel, the settings
 * dialog, the navigation panel, the driver and tooltip panels, reports, playback and location
 * sharing, dispatching on the view id.
 */
class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var tooltipItem: TooltipItem? = null
    private lateinit var dSetting: i_2
    private lateinit var etOverSpeed: EditText
    private lateinit var tvOverSpeedMin: TextView
    private var mapTypeIndex: Int = 0
    private lateinit var chGeofence: AppCompatCheckBox
    private var overSpeedLimit: Int = 0
    private lateinit var panelOverSpeed: ViewGroup
    private lateinit var lineGeofence: View
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private var routePoints: ArrayList<LatLng>? = null
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var panelBatteryPercentage: ViewGroup
    private lateinit var panelBatteryVoltage: ViewGroup
    private var currentLatLng: LatLng? = null
    private var pendingAction: String? = null
    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: View
    private lateinit var mapSelectionAdapter: MapTypeAdapter
    private lateinit var slideOpen: Animation
    private lateinit var slideClose: Animation
    private lateinit var dialogShareLocation: i_2
    private lateinit var dialogShareLocationView: View
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private var recentVehicleIds: ArrayList<String>? = null
    private var validityKeys: ArrayList<String>? = null
    private var driverName2: String? = null
    private var emailAddress: String? = null
    private var driverPhone: String? = null
    private var currentStatus: String? = null
    private var vehicleId: String? = null
    private var defaultText = "0"
    private var driverNumber1: String = "NONUMBER"
    private var driverNumber2: String = "NONUMBER"
    private var directionsUrl: String = ""
    private var filterQuery: String = ""
    private var emailBody = ""
    private var searchText = ""
    private var isLoading: Boolean = true

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnApplyMapType -> {
                val selected = mapSelectionAdapter.getSelectedItem()
                if (selected != null) {
                    // The chosen type is saved through helper before the map is redrawn. The panel
                    // closes even when nothing was selected.
                    helper.setMapTypePosition(selected.typeId)
                    refreshMap()
                }
                findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.GONE
            }

            R.id.btnApplySetting -> {
                // Settings are applied only while the session is valid. The dialog closes either
                // way, so the choices are dropped on a network error.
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
            R.id.btnMapNavigation -> {
                // The panel's own visibility is the open/closed state, so nothing else needs to
                // track whether it is shown.
                if (findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility != View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(slideOpen)
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.btnMapNavigation).rotation = -90f
                } else {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(slideClose)
                    // The close listener is attached to the shared slideClose animation on every
                    // close. It hides the panel and turns the arrow only when the slide ends, so
                    // the panel stays drawn while it animates out. Opening hides nothing and
                    // rotates at once.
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
            // Any failure to open the URL, such as no app handling it, is printed and otherwise
            // ignored.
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
            // were not applied are lost. The battery rows are shown and the overspeed row and
            // geofence divider are hidden.
            R.id.img_setting -> {
                chGeofence.isChecked = helper.isGeofence
                etOverSpeed.setText(helper.overSpeed.toString())
                panelBatteryPercentage.visibility = View.VISIBLE
                panelBatteryVoltage.visibility = View.VISIBLE
                chBatteryPercentage.isChecked = helper.isBatteryPercentage
                chBatteryVoltage.isChecked = helper.isBatteryVoltage
                panelOverSpeed.visibility = View.GONE
                lineGeofence.visibility = View.GONE
                if (!dSetting.isShowing) {
                    dSetting.show()
                    tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""
                }
                dSetting.show()
                tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.SPEEDUNIT else ""
            }

            R.id.iv_add_trip -> addTrip()
            R.id.iv_close_driver -> {
                findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.VISIBLE
                // Throws when no tooltip data has been loaded yet.
                updateTooltip2(tooltipItem ?: throw NullPointerException())
                toggleTooltipSheet(true)
            }

            R.id.linear_ttSetting -> {
                if (isSessionValid()) {
                    // The immobilize screen opens only with a valid session and loaded tooltip
                    // data. It receives the vehicle's number, IMEI, immobilize and security flags,
                    // and id.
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
                    tooltipItem?.let { updateTooltip2(it) }
                } else {
                    // "NONUMBER" (any case) marks a missing driver number. The driver screen opens
                    // only when at least one number exists.
                    if (driverNumber1.equals("NONUMBER", ignoreCase = true) && driverNumber2.equals("NONUMBER", ignoreCase = true)) {
                        showToast(getString(R.string.driver_number_not_available))
                    } else if (tooltipItem != null) {
                        val intent = Intent(this@SingleVehicleActivity, DriverActivity::class.java)
                        // The whole tooltip item is passed to the driver screen as DRIVER_INFO.
                        intent.putExtra("DRIVER_INFO", tooltipItem ?: throw NullPointerException())
                        startActivity(intent)
                    }
                }
            }

            R.id.panelDriverDetail -> {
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
                    // Exactly one number is set here, and it is dialled directly.
                    val driverNumber = when {
                        !driverNumber1.equals("NONUMBER", ignoreCase = true) -> driverNumber1
                        !driverNumber2.equals("NONUMBER", ignoreCase = true) -> driverNumber2
                        else -> return
                    }
                    dialPhone(driverNumber)
                }
            }

            R.id.panelLocation -> {
                // Tapping toggles the sheet. Any state other than collapsed, including while it is
                // settling, collapses it.
                bottomSheetTooltip.state = if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    BottomSheetBehavior.STATE_EXPANDED
                } else {
                    BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            R.id.panelStoppage -> {
                // The stoppage summary opens only with a valid session and "1217" in
                // ExtraKeys.screenIds. Otherwise the tap does nothing and no message is shown.
                if (isSessionValid() && ExtraKeys.screenIds.contains("1217")) {
                    disposeSubscription2()
                    startActivity(
                        Intent(this@SingleVehicleActivity, RoutInfoReportsActivity::class.java)
                            .putExtra("ScreenName", "stoppageSummary")
                            .putExtra("vehicleId", vehicleId)
                    )
                }
            }

            R.id.panel_alert -> {
                if (tooltipItem != null) {
                    // An ALERT value of "0" means there is nothing to list, so a toast is shown
                    // instead of opening the report.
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
                    disposeSubscription2()
                    val intent = Intent(this@SingleVehicleActivity, PlaybackActivity::class.java)
                    intent.putExtra("vehicletype", tooltipItem!!.VEHICLETYPE)
                    intent.putExtra(" ", tooltipItem!!.SPEEDUNIT)
                    // Playback takes the id as an Int. A null id throws NullPointerException and a
                    // non-numeric one throws NumberFormatException.
                    intent.putExtra("vehicleId", (vehicleId ?: throw NullPointerException()).toInt())
                    startActivity(intent)
                }
            }

            R.id.panel_share -> {
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_spinner).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_email_body).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<ConstraintLayout>(R.id.lay_mobile_number).visibility = View.VISIBLE
                dialogShareLocationView.findViewById<LinearLayout>(R.id.lay_share_link).visibility = View.GONE

                val validityList = resources.getStringArray(R.array.validity_list)
                recentVehicleIds = ArrayList(validityList.toList())
                val keyList = resources.getStringArray(R.array.validity_list_key)
                validityKeys = ArrayList(keyList.toList())

                val adapter = ArrayAdapter(this@SingleVehicleActivity, R.layout.spinner_dropdown_item, recentVehicleIds ?: throw NullPointerException())
                adapter.setDropDownViewResource(R.layout.spinner_selection_item)
                dialogShareLocationView.findViewById<AppCompatSpinner>(R.id.spiner_Validity).adapter = adapter
                // Send is routed back into this same onClick, where the tv_send branch handles it.
                dialogShareLocationView.findViewById<AppCompatButton>(R.id.tv_send).setOnClickListener(this@SingleVehicleActivity)
                dialogShareLocationView.findViewById<AppCompatImageButton>(R.id.btnBack)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Back clears all three inputs, resets validity to the first entry,
                            // hides the keyboard and closes the dialog. The next open then starts
                            // blank.
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_email).setText("")
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_email_body).setText("")
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_mobile_number).setText("")
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<AppCompatSpinner>(R.id.spiner_Validity).setSelection(0)
                            DateUtils2.hideKeyboard(this@SingleVehicleActivity, getDialogShareLocationView(this@SingleVehicleActivity).findViewById<TextInputEditText>(R.id.ed_mobile_number))
                            getDialogShareLocation(this@SingleVehicleActivity).dismiss()
                        }
                    })
                dialogShareLocationView.findViewById<View>(R.id.btnValidity)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            getDialogShareLocationView(this@SingleVehicleActivity).findViewById<AppCompatSpinner>(R.id.spiner_Validity).performClick()
                        }
                    })
                dialogShareLocation.show()
            }

            // ACTION_DIAL only fills in the dialer, so no call permission is needed.
            R.id.tv_driver_no_1 -> startActivity(Intent("android.intent.action.DIAL").apply { data = Uri.parse("tel:$driverNumber1") })
            R.id.tv_driver_no_2 -> startActivity(Intent("android.intent.action.DIAL").apply { data = Uri.parse("tel:$driverNumber2") })
            R.id.tv_send -> {
                if (tooltipItem != null) {
                    // tv_send has two modes, chosen by its label. When it reads "share" it opens
                    // the system share sheet and then resets the label to send_location. Otherwise
                    // it validates the form and calls shareLocation().
                    if (dialogShareLocationView.findViewById<AppCompatButton>(R.id.tv_send).text.toString()
                            .equals(getString(R.string.share), ignoreCase = true)
                    ) {
                        dialogShareLocation.dismiss()
                        if (tooltipItem?.LOCATION != "") {
                            // A location counts as missing when it is empty or, after trimming
                            // control characters and spaces, equals "--". Both cases show
                            // location_not_available.
                            if (!tooltipItem?.LOCATION?.trim { it <= ' ' }?.equals("--", ignoreCase = true)!!) {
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
                                // When no app can take the share intent, the failure is only
                                // logged and no message is shown.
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
                                driverName2 = dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_mobile_number).text!!.toString().trim()
                                // The chosen spinner position indexes validityKeys. Its key is
                                // stored in driverPhone.
                                driverPhone = validityKeys?.get(dialogShareLocationView.findViewById<AppCompatSpinner>(R.id.spiner_Validity).selectedItemPosition)

                                // Email is optional and validated only when something was typed.
                                // An invalid address stops the send. currentStatus becomes
                                // "lat,lon" only on this path.
                                if (emailAddress!!.length > 0) {
                                    if (!DateUtils2.isValidEmail(emailAddress)) {
                                        showToast(getString(R.string.enter_valid_email))
                                        return
                                    }
                                    DateUtils2.hideKeyboard(this@SingleVehicleActivity, dialogShareLocationView.findViewById<TextInputEditText>(R.id.ed_mobile_number))
                                    currentStatus = tooltipItem!!.LAT.toString() + "," + tooltipItem!!.LON.toString()
                                }
                            } else {
                                Toast.makeText(this@SingleVehicleActivity, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show()
                                return
                            }
                        } else {
                            Toast.makeText(this@SingleVehicleActivity, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show()
                            return
                        }

                        // The mobile number is optional. A value of 1 to 9 characters is rejected
                        // with a toast. An empty field, or one with 10 or more characters, goes on
                        // to shareLocation().
                        if (driverName2!!.length > 0 && driverName2!!.length < 10) {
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

}
