/*
 * Static helpers, callable from Java through @JvmStatic, for window flags and for drawing on a map
 * screen. Every map helper casts the activity to BaseMapActivity and forwards the call. Any other
 * activity makes the cast throw ClassCastException. Results come back as Any, holding the map
 * library's own line or marker.
 */
package com.taltator.flitrack.vts.widgets.map

import android.app.Activity
import android.view.View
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

        /** The status bar hides in full screen; [showBars] brings the system bars back. */
        @JvmStatic
        fun setFullScreenMode(activity: Activity, fullScreen: Boolean, showBars: Boolean) {
            // FLAG_FULLSCREEN is added or cleared on every call, so the same call also leaves full
            // screen.
            if (fullScreen) activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // With showBars false, the system UI flags are left as they are.
            if (showBars) activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        /** A line on the map screen's map from [from] to [to]. */
        @JvmStatic
        fun createPolyline(activity: Activity, from: LatLng, to: LatLng): Any = createPolyline(activity, arrayListOf(from, to))

        /**
         * Two points make one straight segment; a longer list draws the whole route as one line.
         */
        @JvmStatic
        fun createPolyline(activity: Activity, points: ArrayList<LatLng>): Any = (activity as BaseMapActivity).drawPolyline(points)

        /** One leg of a vehicle's route. */
        @JvmStatic
        fun createSegment(activity: Activity, from: LatLng, to: LatLng): Any = createPolyline(activity, from, to)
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
