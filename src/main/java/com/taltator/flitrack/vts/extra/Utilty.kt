/*
 * Used by DateUtils, DateUtil and DateUtils2: builds calendars and English-locale formats in the
 * time zone stored in AppPrefs, formats ranges in the user's own date and time patterns, and
 * interpolates marker positions. Every format is created anew per call, so no instance is shared
 * between callers.
 */
package com.taltator.flitrack.vts.extra

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Time, text and position helpers of the screens, in the user's time zone and formats. */
object Utilty {

    /** Steps a vehicle marker takes from one reported position to the next. */
    private const val STEPS = 20

    /**
     * Uses the device's default time zone with the server's pattern, unlike the user-zone helpers
     * below.
     */
    fun currentTimeString(): String = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().time)

    /** [STEPS] points evenly from [from] (excluded) to [to] (included), for a smooth marker move. */
    fun duplicateLatlngs(from: LatLng, to: LatLng): ArrayList<LatLng> {
        val points = ArrayList<LatLng>()
        for (i in 1..STEPS) {
            // Linear steps: from latitude 10 to 12 gives 10.1, 10.2 and so on up to 12.0 over 20
            // points, and longitude moves the same way.
            points.add(LatLng(from.latitude + (to.latitude - from.latitude) * i / STEPS, from.longitude + (to.longitude - from.longitude) * i / STEPS))
        }
        return points
    }

    /** The range as "from - to" in the user's date and time formats. */
    fun formatDateRange(context: Context, from: Calendar, to: Calendar): String {
        val prefs = AppPrefs.getInstance(context)
        // The user's date and time patterns joined by a space into one pattern, so both ends of
        // the range read in the same style.
        val format = getUserDateFormat(context, prefs.userDateFormat + " " + prefs.userTimeFormat)
        return format.format(from.time) + " - " + format.format(to.time)
    }

    fun getDisplayDateRange(context: Context, from: Calendar, to: Calendar): String = formatDateRange(context, from, to)

    /** Now, in the user's time zone. */
    fun getUserCalendar(context: Context): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone(AppPrefs.getInstance(context).timeZone), Locale.ENGLISH)

    fun getUserDateFormat(context: Context, pattern: String): SimpleDateFormat {
        val format = SimpleDateFormat(pattern, Locale.ENGLISH)
        // An unknown zone id makes TimeZone.getTimeZone return GMT instead of failing.
        format.timeZone = TimeZone.getTimeZone(AppPrefs.getInstance(context).timeZone)
        return format
    }

    /** A format of the user's time zone, for the helpers that have no context at hand. */
    fun userFormat(pattern: String): SimpleDateFormat = getUserDateFormat(VTSApplication.getInstance(), pattern)

    fun hideKeyboard(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Null and whitespace-only text both count as blank.
     */
    fun isBlank(text: String?): Boolean = text == null || text.trim().isEmpty()
}
