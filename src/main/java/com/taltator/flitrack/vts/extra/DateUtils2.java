/*
 * Static helpers the screens call: dates read and written in the user's time zone (mostly
 * forwarded to Utilty), a field check, a language check, icon-turning rules, bearings and duration
 * parsing. Date work needs a context, and uses the one stored by the last constructor call, else
 * the application instance. Server dates follow SERVER_FORMAT, and the day bounds append fixed
 * times in that shape.
 */
package com.taltator.flitrack.vts.extra;

import android.content.Context;
import android.location.Location;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.taltator.eagleeyetrackingsolutions.vts.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Date, text, field and position helpers of the screens, in the user's time zone. */
public class DateUtils2 {

    /** How the server writes a date and time. */
    public static final String SERVER_FORMAT = "dd-MM-yyyy HH:mm:ss";
    /** The languages the app has texts in. */
    private static final String[] SUPPORTED_LANGUAGES = {"en"};
    /** Vehicle types whose icon stands upright instead of turning with the heading. */
    private static final List<String> FIXED_ICON_TYPES = Arrays.asList("male", "female", "person", "asset");

    /** Kept so a screen can name the context the helpers work in. */
    private static Context context;

    /**
     * Stores the application context rather than the caller's, so the static field keeps no screen
     * alive; every new instance replaces it.
     */
    public DateUtils2(Context context) {
        DateUtils2.context = context.getApplicationContext();
    }

    /**
     * Falls back to the application instance, so the helpers still work when no instance was ever
     * made.
     */
    private static Context context() {
        return context != null ? context : VTSApplication.getInstance();
    }

    /** False, with the message on the field and under the anchor, when the field is empty. */
    public static boolean validateField(EditText field, String message, View anchor) {
        // The text is trimmed, so a field holding only spaces fails as empty too.
        if (field.getText() == null || field.getText().toString().trim().isEmpty()) {
            field.setError(message);
            field.requestFocus();
            Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static boolean isSupportedLanguage(String language) {
        // Case-insensitive, so "EN" passes; a null language matches nothing and gives false.
        for (String supported : SUPPORTED_LANGUAGES) {
            if (supported.equalsIgnoreCase(language)) return true;
        }
        return false;
    }

    /** The date written in one pattern, written again in another. */
    public static String convertDate(String inPattern, String value, String outPattern) throws ParseException {
        // Parses with the input pattern and formats with the output one, both in the user's zone,
        // so text in SERVER_FORMAT rewritten as "dd-MM-yyyy" loses its time of day; text that
        // doesn't parse throws ParseException.
        return Utilty.INSTANCE.getUserDateFormat(context(), outPattern).format(Utilty.INSTANCE.getUserDateFormat(context(), inPattern).parse(value));
    }

    /** A date as the server writes it, in the given pattern. */
    public static String formatDate(String pattern, String value) throws ParseException {
        return convertDate(SERVER_FORMAT, value, pattern);
    }

    public static Calendar getUserCalendar(Context context) {
        return Utilty.INSTANCE.getUserCalendar(context);
    }

    public static Calendar createCalendar(Context context) {
        return getUserCalendar(context);
    }

    /** The start of the day of this time, as the server takes it. */
    public static String formatStartDate(long millis) {
        // The day is taken in the user's zone, so a time near midnight elsewhere may fall on the
        // neighbouring day; the fixed " 00:00:00" completes SERVER_FORMAT.
        return Utilty.INSTANCE.getUserDateFormat(context(), "dd-MM-yyyy").format(millis) + " 00:00:00";
    }

    /** The end of the day of this time, as the server takes it. */
    public static String formatEndDate(long millis) {
        // The same day that formatStartDate gives, closed at its last second, so the pair spans
        // the whole day.
        return Utilty.INSTANCE.getUserDateFormat(context(), "dd-MM-yyyy").format(millis) + " 23:59:59";
    }

    public static String formatDateRange(Context context, Calendar from, Calendar to) {
        return DateUtil.INSTANCE.getDateRangeText(context, from, to);
    }

    public static ArrayList<LatLng> duplicateLatlngs(LatLng from, LatLng to) {
        return Utilty.INSTANCE.duplicateLatlngs(from, to);
    }

    /** The heading from one point to the next, in degrees from north. */
    public static float getBearing(LatLng from, LatLng to) {
        float[] results = new float[2];
        // results[1] is the initial bearing, from -180 to 180; adding 360 and taking the remainder
        // maps it to 0..360, so -90 (west) becomes 270.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return (results[1] + 360) % 360;
    }

    public static void hideKeyboard(Context context, View view) {
        Utilty.INSTANCE.hideKeyboard(context, view);
    }

    public static boolean isEmptyString(String text) {
        return Utilty.INSTANCE.isBlank(text);
    }

    public static boolean isNonRotating(String vehicleType) {
        // Lower-cased first, so "Male" or "ASSET" match; null gives false and the icon turns.
        return vehicleType != null && FIXED_ICON_TYPES.contains(vehicleType.toLowerCase());
    }

    public static boolean isFixedIconType(String vehicleType) {
        return isNonRotating(vehicleType);
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before matching Android's email pattern, which must match the whole
        // text.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Puts a vehicle choice button back to its unchosen label. */
    public static void refreshVehicleButton(Context context, Button button) {
        button.setText(context.getString(R.string.select_vehicle));
    }

    /** Minutes of a duration written "HH:mm"; 0 for one that isn't. */
    public static int toMinutes(String duration) {
        // Only the first two fields are read, so "01:30" and "01:30:45" both give 90; null, a
        // single field or non-digits throw and give 0.
        try {
            String[] parts = duration.trim().split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
