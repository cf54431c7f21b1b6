/*
 * DatePickerFragment calls it once, after both the date and the time are chosen.
 */
package com.taltator.flitrack.vts.slideDatePicker

import java.util.Date

/** Told the date and time the user picked. */
interface DateSelectListener {
    fun onDateSelected(date: Date)
}
