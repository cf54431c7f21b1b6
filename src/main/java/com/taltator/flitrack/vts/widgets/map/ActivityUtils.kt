package com.taltator.flitrack.vts.widgets.map

import android.app.Activity
import android.view.WindowManager

/** Window and map helpers that the map screens share. */
object ActivityUtils {

    object WindowUtils {

        /** A map screen stays lit while it is shown. */
        @JvmStatic
        fun applyWindowFlags(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
