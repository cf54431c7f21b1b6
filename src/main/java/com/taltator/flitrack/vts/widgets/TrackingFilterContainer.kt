/*
 * A clickable vertical LinearLayout that inflates the filter section layout into itself and sets
 * the header title from its filterTitle attribute.
 */
package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R

/**
 * One section of the tracking filter: a header with the section's title and count of chosen
 * rows, and below it the hidden list with its search, its "All" box and its no-data text.
 */
class TrackingFilterContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        // A clickable view takes the touches that reach it, so taps on the section don't fall
        // through to views beneath.
        isClickable = true
        LayoutInflater.from(context).inflate(R.layout.lay_filter_container, this, true)
        val styled = context.obtainStyledAttributes(attrs, R.styleable.TrackingFilterContainer)
        findViewById<TextView>(R.id.tvFilterTitle).text = styled.getString(R.styleable.TrackingFilterContainer_filterTitle)
        // Styled attributes must be recycled after they are read.
        styled.recycle()
    }
}
