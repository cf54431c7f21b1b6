/*
 * Formats dates with English names, either in the user's time zone (format and the start and end
 * calendars) or in the zone of the calendar passed in, so a calendar from getEndCalendar keeps the
 * user's zone.
 */
package com.taltator.flitrack.vts.extra

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dates as the server takes them and as the screens show them. */
class DateUtils {
    companion object {

        fun format(pattern: String, date: Date): String = Utilty.userFormat(pattern).format(date)

        /** The start of today. */
        fun getStartCalendar(): Calendar {
            // Starts from now in the user's zone and zeroes the time, so 14:35:20.500 becomes
            // 00:00:00.000 of the same day there.
            val calendar = getEndCalendar()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar
        }

        /** Now, in the user's time zone. */
        fun getEndCalendar(): Calendar = Utilty.getUserCalendar(VTSApplication.getInstance())

        fun formatDateTime(calendar: Calendar): String = formatIn("dd-MM-yyyy HH:mm:ss", calendar)

        fun toDateStringWithoutTimeStamp(calendar: Calendar): String = formatIn("dd-MM-yyyy", calendar)

        private fun formatIn(pattern: String, calendar: Calendar): String {
            val format = SimpleDateFormat(pattern, Locale.ENGLISH)
            format.timeZone = calendar.timeZone
            return format.format(calendar.time)
        }
    }
}
