/*
 * Inflates the fuel tooltip layout into this frame and keeps its value text, which the graph's
 * details panel fills with one reading.
 */
package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R

/** One value of the fuel graph's details panel (level, speed, distance, ignition). */
class FuelTooltipView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val tvFuelTooltipValue: TextView

    init {
        // The flag true attaches the layout to this frame, so findViewById finds its views.
        LayoutInflater.from(context).inflate(R.layout.lay_fuel_tooltip, this, true)
        tvFuelTooltipValue = findViewById(R.id.tvFuelTooltipValue)
    }
}
