/*
 * Builds and shows a dialog that picks a date and then a time. Each builder setter writes straight
 * into one DatePickerFragment and returns the builder for chaining, and show() attaches that
 * fragment under the tag "datePicker". When the dialog is created, a calendar starts at
 * initialDate. The date picker's choice sets its day, then a time picker completes it before the
 * listener gets the Date.
 */
package com.taltator.flitrack.vts.slideDatePicker.picker

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.taltator.flitrack.vts.extra.Utilty
import com.taltator.flitrack.vts.slideDatePicker.DateSelectListener
import java.util.Calendar
import java.util.Date

/**
 * Picks a date and then a time, starting at the initial date, not before the minimum date; the
 * listener is told the result.
 */
class DatePickerBuilder(private val fragmentManager: FragmentManager) {

    private val picker = DatePickerFragment()

    fun setListener(listener: DateSelectListener?) = apply { picker.listener = listener }

    fun setInitialDate(date: Date) = apply { picker.initialDate = date }

    fun setMinDate(date: Date) = apply { picker.minDate = date }

    /** The picker's theme (0: the default one). */
    fun setMode(mode: Int) = apply { picker.mode = mode }

    /** Whether the time is picked on a 24-hour clock. */
    fun set24Hour(is24Hour: Boolean) = apply { picker.is24Hour = is24Hour }

    fun setColor(color: Int) = apply { picker.color = color }

    fun build(): Shown = Shown()

    inner class Shown {
        fun show() = picker.show(fragmentManager, "datePicker")
    }
}

class DatePickerFragment : DialogFragment() {
    var listener: DateSelectListener? = null
    var initialDate = Date()
    var minDate: Date? = null
    var is24Hour = true
    var mode = 0
    var color = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // the user's time zone, as the rest of the app shows times
        val calendar = Utilty.getUserCalendar(activity).apply { time = initialDate }
        // Only the year, month and day change here. The hour and minute stay from initialDate
        // until the time picker sets them, and the seconds are never touched.
        val dates = DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            // The listener hears nothing until a time is chosen, so cancelling this second dialog
            // leaves it untold.
            TimePickerDialog(activity, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                listener?.onDateSelected(calendar.time)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // minDate bounds only the days offered; the time picker has no lower limit.
        minDate?.let { dates.datePicker.minDate = it.time }
        return dates
    }
}
