/*
 * Thin date helpers over Utilty in the user's time zone; a range with either end missing reads as
 * an empty string rather than failing.
 */
package com.taltator.flitrack.vts.extra

import android.content.Context
import java.util.Calendar

object DateUtil {

    fun formatDate(pattern: String, millis: Long): String = Utilty.userFormat(pattern).format(millis)

    fun getCurrentCalendar(context: Context): Calendar = Utilty.getUserCalendar(context)

    fun getDateRangeText(context: Context, from: Calendar?, to: Calendar?): String =
        if (from == null || to == null) "" else Utilty.formatDateRange(context, from, to)
}
