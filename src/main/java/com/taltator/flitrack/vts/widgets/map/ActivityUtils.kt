package com.taltator.flitrack.vts.widgets.map

import android.app.Activity
import android.graphics.Bitmap
import android.view.WindowManager
import com.google.android.gms.maps.model.LatLng

/** Window and map helpers that the map screens share. */
object ActivityUtils {

    object WindowUtils {

        /** A map screen stays lit while it is shown. */
        @JvmStatic
        fun applyWindowFlags(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        /** The marker of the vehicle on the screen's map. */
        @JvmStatic
        @JvmOverloads
        fun addVehicleMarker(activity: Activity, position: LatLng, icon: Bitmap, anchorU: Float, anchorV: Float, rotation: Float = 0f): Any? =
            (activity as BaseMapActivity).addMarker(position, icon, anchorU, anchorV, rotation)

        /** The map's zoom buttons, and its compass (Google's map only). */
        @JvmStatic
        @JvmOverloads
        fun setMapControls(activity: Activity, zoomControls: Boolean = true, compass: Boolean = false) =
            (activity as BaseMapActivity).setMapControls(zoomControls, compass)

        /** Puts the point in the middle of the map at [zoom]. */
        @JvmStatic
        @JvmOverloads
        fun moveCamera(activity: Activity, position: LatLng, zoom: Double = BaseMapActivity.DEFAULT_ZOOM) =
            (activity as BaseMapActivity).moveCamera(position, zoom)
    }
}
