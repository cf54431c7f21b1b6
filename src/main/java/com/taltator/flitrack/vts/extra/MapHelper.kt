package com.taltator.flitrack.vts.extra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.taltator.eagleeyetrackingsolutions.vts.R

/** Marker icons of the map screens. */
class MapHelper(private val context: Context) {

    /** The stop marker, with the stop's number written on it when [numbered]. */
    fun getStoppageMarker(stopNo: String, numbered: Boolean): Bitmap =
        if (numbered) ImageHelper(context).numbered(R.drawable.ic_stop_location, stopNo)
        else BitmapFactory.decodeResource(context.resources, R.drawable.ic_stop_location)
}
