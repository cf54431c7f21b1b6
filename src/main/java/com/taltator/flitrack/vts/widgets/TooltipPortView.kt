/*
 * A vertical column of an image view above a text view for one port, built in code.
 */
package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** One port of the tooltip sheet: its state icon above its name. */
class TooltipPortView(context: Context) : LinearLayout(context) {

    private val icon = ImageView(context)
    private val name = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Width 0 with weight 1 gives each port an equal share of a horizontal LinearLayout.
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        addView(icon)
        addView(name)
    }

    /** [status] is the icon of the port's state (ImageHelper's port icons). */
    fun setPortData(port: String, value: String, status: Int) {
        name.text = port
        icon.setImageResource(status)
        // The value isn't shown on screen and reaches only the description, e.g. "P1 On".
        contentDescription = "$port $value"
    }
}
