/*
 * Builds and shows AppCompat alert dialogs from the caller's texts and passes each button press to
 * a one-method or two-method listener.
 */
package com.taltator.flitrack.vts.widgets

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** The dialogs that explain a permission before it is asked for, or after it was refused. */
object PermissionDialogs {

    interface RationaleListener {
        fun onPositive()
        fun onNegative()
    }

    interface AlertListener {
        fun onPositive()
    }

    /**
     * Either button calls its listener method and then closes the dialog. When cancelable, back or
     * a tap outside closes it with neither method called.
     */
    fun showRationale(activity: Activity, title: String, message: String, positive: String, negative: String,
                      cancelable: Boolean, listener: RationaleListener) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(positive) { _, _ -> listener.onPositive() }
            .setNegativeButton(negative) { _, _ -> listener.onNegative() }
            .show()
    }

    /**
     * Works like showRationale, with a single button.
     */
    fun showAlert(activity: Activity, title: String, message: String, positive: String, cancelable: Boolean,
                  listener: AlertListener) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(positive) { _, _ -> listener.onPositive() }
            .show()
    }
}
