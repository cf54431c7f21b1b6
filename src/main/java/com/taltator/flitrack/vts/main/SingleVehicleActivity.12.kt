package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.SessionHelper
import com.taltator.flitrack.vts.extra.Utilty
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.DateSelectListener
import com.taltator.flitrack.vts.slideDatePicker.picker.DatePickerBuilder
import com.taltator.flitrack.vts.widgets.map.ActivityUtils
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {
    private lateinit var displayDateFormat: SimpleDateFormat

    private lateinit var tripCalendar: Calendar

    private var dateListener: DateSelectListener? = null

    private lateinit var addTripDialog: AlertDialog

    private lateinit var descriptionField: EditText
    private var description: String = ""

    private var datePattern = "dd-MM-yyyy"
    private var mapCentered = true

    private var liveTrackingItem: LiveTrackingItem? = null

    private var overlays: ArrayList<Any> = ArrayList()
    private var markers2: ArrayList<Any> = ArrayList()
    private var lastLatLng: LatLng? = null
    private var linePoints: ArrayList<LatLng> = ArrayList()

    private var pendingAction: String? = null
    private var label: String? = null

    private var disposables: m.a.n.a? = null

    private var isActive: Boolean = false

    private var speedUnit = "Km/h"

    private var marker: Any? = null
    private var routePoints: ArrayList<LatLng>? = null

    private var mapTypeIndex: Int = 0
    private var collectDataEnabled: Boolean = false

    override fun onDestroy() {
        isActive = false
        resetTripState()
        disposeSubscription2()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_vehicle)
        disposables = m.a.n.a()
        initState()
        initMap()
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_vehicle_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        updateSpeedUnit()
        disposeSubscription2()
        startTooltipTimer()
        refreshDisplay()
        // Geofences load only while isActive is set. onDestroy clears it.
        if (isActive) {
            loadGeofences()
        }
    }

    override fun onPause() {
        super.onPause()
        disposeSubscription2()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_setting) {
            showLiveTrackingFilter()
        }
        return super.onOptionsItemSelected(item)
    }

    fun addTooltip(item: TooltipItem?) {
        // The first tooltip only records a position. Each later one adds a segment from the
        // previous position to the new one.
        lastLatLng?.let {
            overlays.add(
                ActivityUtils.WindowUtils.createSegment(
                    this,
                    it,
                    item!!.position
                )
            )
        }
        // This throws if item is null.
        lastLatLng = item!!.position
    }

    fun redrawRoute() {
        for (m in markers2) removeOverlay(m)
        markers2.clear()
        overlays.add(
            ActivityUtils.WindowUtils.createPolyline(
                this,
                points = linePoints
            )
        )
        // linePoints is empty after each redraw, so the next polyline starts from new points.
        linePoints.clear()
    }

    fun showAddTripDialog() {
        val timeFormat = helper.getTimeFormat()
        mapCentered = true
        // mapCentered is false only when the time format is "12"; the date picker receives it
        // through setMapCentered.
        val pattern: String = if (timeFormat == "12") {
            mapCentered = false
            "hh:mm a"
        } else {
            mapCentered = true
            "HH:mm"
        }
        // The pattern is the date plus the time, so a time shows as "02:30 PM" in 12-hour mode and
        // "14:30" in 24-hour mode.
        displayDateFormat = SimpleDateFormat("$datePattern $pattern", Locale.ENGLISH)
        // Times are shown in the session's time zone, not the device's.
        displayDateFormat.timeZone =
            TimeZone.getTimeZone(SessionHelper.getInstance(this).getTimeZone())
        val dialogBuilder = AlertDialog.Builder(this, R.style.MyDialogStyle)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dailog_add_trip, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val tvDate = dialogView.findViewById<TextView>(R.id.tv_date_time)
        descriptionField = dialogView.findViewById(R.id.ed_description)
        val fromDate = ContextCompat.getDrawable(this, R.drawable.from_date)!!
        fromDate.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
        tvDate.setCompoundDrawablesWithIntrinsicBounds(fromDate, null, null, null)
        // This restores any description kept from earlier.
        descriptionField.setText(description)
        tvDate.text = displayDateFormat.format(tripCalendar.timeInMillis)
        // The date is written to tripCalendar and to the label together, so the saved value
        // matches what is shown.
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
                builder.setMapCentered(mapCentered)
                // The picker's minimum is the user's current calendar time, so earlier dates
                // cannot be chosen.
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
        // Save and Cancel get their handlers here, after the dialog is shown, because the buttons
        // exist only then. Handlers set this way replace the default ones, so the dialog no longer
        // closes on its own when a button is pressed.
        addTripDialog.setOnShowListener { dialog ->
            val addButton: Button = addTripDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelButton: Button = addTripDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            addButton.setOnClickListener {
                // When validation fails, the dialog stays open with the typed input so the user
                // can correct it.
                if (validateTripInput()) {
                    invokeRefreshAlt(this@SingleVehicleActivity)
                } else {
                    showTripError()
                }
            }
            cancelButton.setOnClickListener {
                // The keyboard is hidden before dismissing, because descriptionField may still
                // have focus.
                Utilty.hideKeyboard(this@SingleVehicleActivity, descriptionField)
                addTripDialog.dismiss()
            }
        }
        addTripDialog.show()
    }
}
