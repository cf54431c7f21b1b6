/*
 * Drives Robolectric's paused main looper and reads views and dialogs so tests can act like a user
 * and wait for results. waitUntil and settle both alternate a short real sleep, which lets
 * background threads progress, with 20 ms of simulated main-looper time, and the tapping helpers
 * settle afterwards so a click takes effect before the next read. The date helpers build calendars
 * in the Asia/Kolkata zone so values match what the app's pickers write.
 */
package com.taltator.flitrack.vts

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helpers: wait for the app to settle, read what a screen shows. */
object Screens {

    /** Runs the main looper until [done] holds; requests to the server stand-in answer meanwhile. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // The deadline is wall-clock, 10 seconds, and fail throws, so the loop never outlives it.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
            // Each pass advances the looper by 20 ms of simulated time, running posted and delayed
            // work that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Runs [block] with the server requests held until it calls the release it is given. */
    fun holdingRequests(block: (release: () -> Unit) -> Unit) {
        // Every Schedulers.io() call made while the handler is set returns this TestScheduler, so
        // that work only runs when triggerActions is called.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            block { io.triggerActions() }
        } finally {
            // reset clears all RxJava hooks, not just the io one, so a handler a test set earlier
            // is gone afterwards too.
            RxJavaPlugins.reset()
        }
    }

    /** Lets posted work and layout passes run. */
    fun settle() {
        repeat(10) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The texts shown by the rows of the list. */
    fun rowTexts(list: RecyclerView): List<String> =
        (0 until list.childCount).map { i -> run.AppSession.texts(list.getChildAt(i)).joinToString(" | ") }

    /** Picks the menu entry [itemId] of the activity's options menu. */
    fun menu(activity: android.app.Activity, itemId: Int) {
        shadowOf(activity).clickMenuItem(itemId)
        settle()
    }

    /**
     * The row must already be laid out: findViewHolderForAdapterPosition returns null otherwise,
     * and the !! then throws.
     */
    fun clickRow(list: RecyclerView, position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    /** The message of the newest dialog, if it is showing. */
    fun dialogMessage(): String? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        // Null when there is no dialog, when the newest one is hidden, or when it has no
        // android.R.id.message view.
        if (!dialog.isShowing) return null
        return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /**
     * isShown is true only if the view and all its ancestors are visible and it is attached to a
     * window.
     */
    fun shown(view: View?): Boolean = view != null && view.isShown

    /** The date-range picker's sheet, the newest bottom sheet shown. */
    fun sheet(): Dialog = ShadowDialog.getShownDialogs().last { it is com.google.android.material.bottomsheet.BottomSheetDialog }

    /** Whether no request's progress dialog is showing. */
    fun loaded(): Boolean = ShadowDialog.getShownDialogs().none { it is com.taltator.flitrack.vts.widgets.LoadingDialog && it.isShowing }

    /** Sets the showing date-range picker to [from]..[to] through its date (and time) pickers, then taps Apply. */
    fun pickRange(from: java.util.Calendar, to: java.util.Calendar) {
        val sheet = sheet()
        for ((fields, day) in listOf((R.id.tvFromDate to R.id.tvFromTime) to from, (R.id.tvToDate to R.id.tvToTime) to to)) {
            sheet.findViewById<View>(fields.first).performClick()
            // The tap on the date field must have opened a DatePickerDialog as the newest dialog,
            // or the cast throws.
            val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
            picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH))
            picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
            // The time field is used only while it shows, so on a date-only picker just the day is
            // set; seconds are never passed.
            if (shown(sheet.findViewById(fields.second))) {
                sheet.findViewById<View>(fields.second).performClick()
                val clock = ShadowDialog.getLatestDialog() as android.app.TimePickerDialog
                clock.updateTime(day.get(java.util.Calendar.HOUR_OF_DAY), day.get(java.util.Calendar.MINUTE))
                clock.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
                settle()
            }
        }
        sheet.findViewById<View>(R.id.btnPickerApply).performClick()
        settle()
    }

    /** A day counted back from today as the date pickers write it. */
    fun dayText(back: Int): String =
        java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getTimeZone("Asia/Kolkata") }
            .format(day(back, 12, 0).time)

    /** A day counted back from today in the data set's time zone, at a time of day. */
    fun day(back: Int, hour: Int, minute: Int): java.util.Calendar {
        // Starts from the current instant in that zone; adding a negative day count rolls back
        // across month and year ends, and milliseconds keep their current value.
        val day = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
        day.add(java.util.Calendar.DAY_OF_MONTH, -back)
        day.set(java.util.Calendar.HOUR_OF_DAY, hour)
        day.set(java.util.Calendar.MINUTE, minute)
        day.set(java.util.Calendar.SECOND, 0)
        return day
    }
}
