/*
 * Shows the playback's display choices in a full-screen dialog and reports them back only through
 * the listener. showSettings copies the current PlaybackSettingItem onto the switches, the minute
 * fields, the above/below radios and the speed list. Apply then reads the widgets, not the
 * settings object, and calls each listener method in a fixed order, then onFiltersApplied, then
 * dismiss. Clear resets to a fresh PlaybackSettingItem and tells the listener at once without
 * closing the dialog. setSettings may come before or after the dialog is shown.
 */
package com.taltator.flitrack.vts.widgets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.SpeedAdapter
import com.taltator.flitrack.vts.models.PlaybackSettingItem

/**
 * The playback's customization, full screen: stops (and their shortest halt), the route coloured
 * by a speed (above it red, or up to it green), alerts, idles (and their shortest time), inactive
 * periods, the route and the data points. Apply hands each choice to the listener.
 */
class FullScreenFilterDialog(context: Context, themeResId: Int, private val speedUnit: String) : Dialog(context, themeResId) {

    /**
     * Arguments follow each signature: the stoppage call takes the minutes first, but the idle
     * call takes the switch first.
     */
    interface OnFilterChangeListener {
        fun onSpeedSettingChanged(polyLineFlag: Boolean, polyGreater: Boolean, speed: String)
        fun onInactiveVisibilityChanged(visible: Boolean)
        fun onAlertVisibilityChanged(visible: Boolean)
        fun onIdleSettingChanged(visible: Boolean, idleMinutes: Int)
        fun onRouteVisibilityChanged(visible: Boolean)
        fun onStoppageSettingChanged(stoppageLimit: Int, visible: Boolean)
        fun onSettingsCleared()
        fun onDataPointVisibilityChanged(visible: Boolean)
        /** After the choices above: they are all in. */
        fun onFiltersApplied()
    }

    private var listener: OnFilterChangeListener? = null
    /**
     * The speed choices, as text; selectedSpeed is an index into this array, e.g. 2 for "60".
     */
    private val speeds = arrayOf("20", "40", "60", "80", "100", "120")
    /**
     * -1 when no speed is chosen; set by showSettings and by a tap in the speed list.
     */
    private var selectedSpeed = -1
    private var settings = PlaybackSettingItem()
    private lateinit var speedAdapter: SpeedAdapter

    fun setListener(listener: OnFilterChangeListener) {
        this.listener = listener
    }

    /** The choices shown: the customization in force. */
    fun setSettings(settings: PlaybackSettingItem) {
        this.settings = settings
        // Before onCreate the adapter and views don't exist yet, so the settings are only kept,
        // and onCreate shows them.
        if (::speedAdapter.isInitialized) showSettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lay_full_screen_filter)
        speedAdapter = SpeedAdapter(context, speeds, speedUnit, object : SpeedAdapter.OnSpeedSelectedListener {
            override fun onSpeedSelected(position: Int) {
                selectedSpeed = position
            }
        })
        findViewById<RecyclerView>(R.id.rvFilterSpeed).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = speedAdapter
        }
        // Runs only after the adapter is built, since showSettings passes it the selected
        // position.
        showSettings()
        findViewById<android.view.View>(R.id.btnFilterClose).setOnClickListener { dismiss() }
        findViewById<android.view.View>(R.id.btnFilterClear).setOnClickListener {
            // A fresh item holds the defaults; here the listener hears only onSettingsCleared, and
            // the other choices reach it at the next Apply.
            settings = PlaybackSettingItem()
            showSettings()
            listener?.onSettingsCleared()
        }
        findViewById<android.view.View>(R.id.btnFilterApply).setOnClickListener { apply() }
    }

    private fun showSettings() {
        switch(R.id.swFilterStoppage).isChecked = settings.showStoppage
        findViewById<EditText>(R.id.etFilterStoppage).setText(minutesText(settings.stoppage))
        switch(R.id.swFilterSpeed).isChecked = settings.applySpeed
        // speedType 0 checks Below; any other value checks Above.
        findViewById<RadioButton>(if (settings.speedType != 0) R.id.rbFilterAbove else R.id.rbFilterBelow).isChecked = true
        // A speed of 60 gives "60" and index 2; a speed not among the choices gives -1.
        selectedSpeed = speeds.indexOf(settings.speed.toString())
        speedAdapter.setSelectedPosition(selectedSpeed)
        switch(R.id.swFilterAlert).isChecked = settings.showAlert
        switch(R.id.swFilterIdle).isChecked = settings.showIdle
        findViewById<EditText>(R.id.etFilterIdle).setText(minutesText(settings.idle))
        switch(R.id.swFilterInactive).isChecked = settings.showInactive
        switch(R.id.swFilterRoute).isChecked = settings.showRoute
        switch(R.id.swFilterDataPoint).isChecked = settings.showdatapoints
    }

    private fun apply() {
        // With no listener, Apply does nothing and the dialog stays open.
        val filterListener = listener ?: return
        // When no speed is chosen, the speed is sent as empty text.
        val speed = if (selectedSpeed >= 0) speeds[selectedSpeed] else ""
        filterListener.onSpeedSettingChanged(switch(R.id.swFilterSpeed).isChecked, findViewById<RadioButton>(R.id.rbFilterAbove).isChecked, speed)
        filterListener.onStoppageSettingChanged(minutesIn(R.id.etFilterStoppage), switch(R.id.swFilterStoppage).isChecked)
        filterListener.onAlertVisibilityChanged(switch(R.id.swFilterAlert).isChecked)
        filterListener.onIdleSettingChanged(switch(R.id.swFilterIdle).isChecked, minutesIn(R.id.etFilterIdle))
        filterListener.onInactiveVisibilityChanged(switch(R.id.swFilterInactive).isChecked)
        filterListener.onRouteVisibilityChanged(switch(R.id.swFilterRoute).isChecked)
        filterListener.onDataPointVisibilityChanged(switch(R.id.swFilterDataPoint).isChecked)
        filterListener.onFiltersApplied()
        dismiss()
    }

    private fun switch(id: Int) = findViewById<SwitchCompat>(id)

    /**
     * 0 or less shows an empty field, which minutesIn reads back as 0.
     */
    private fun minutesText(value: Int) = if (value > 0) value.toString() else ""

    /** The minutes typed in the field; none is 0. */
    private fun minutesIn(field: Int) = findViewById<EditText>(field).text.toString().toIntOrNull() ?: 0
}
