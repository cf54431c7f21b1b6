/*
 * Edits two private Calendars, from and to, through date and time pickers shown over a bottom
 * sheet, and reports them to one DateRangeListener. setDateRange seeds them, and display() builds
 * a fresh sheet whose fields open the pickers and whose buttons notify the listener. The edits
 * persist across later shows until the calendars are reseeded. Neither Cancel nor Apply closes the
 * sheet: the listener must call dismiss(), which then fires onDialogDismissed through the dismiss
 * listener. Apply hands out clones, so the listener cannot change the dialog's calendars.
 */
package com.taltator.flitrack.vts.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.fragments.BottomSheetShowListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date range, and the times too when asked, in a bottom sheet: a tap on a date or a time
 * opens its picker. Apply refuses a range that ends before it starts or spans more days than the
 * caller allows; a good range goes to the listener.
 */
public class DateTimePickerDialog {

    /**
     * What the picker reports. The screens name the same events differently, so each name hands
     * on to the next one by default: a screen overrides the name it uses.
     */
    public interface DateRangeListener {
        /**
         * Overriding a name ends the chain there. With nothing overridden, a selection reaches
         * onDateTimeSelected and does nothing.
         */
        default void onDateRangeSelected(Calendar from, Calendar to) {
            onDateRangeSet(from, to);
        }

        default void onDateRangeSet(Calendar from, Calendar to) {
            onDateTimeSelected(from, to);
        }

        default void onDateTimeSelected(Calendar from, Calendar to) {
        }

        /**
         * Cancel passes through four names and ends in the no-op onDateTimeCancelled.
         */
        default void onDateRangeCancelled() {
            onDateTimePickerCancel();
        }

        default void onDateTimePickerCancel() {
            onPickerCancel();
        }

        default void onPickerCancel() {
            onDateTimeCancelled();
        }

        default void onDateTimeCancelled() {
        }

        /**
         * Fired by the sheet's own dismiss listener, so it also follows a swipe, a tap outside the
         * sheet or a dismiss() after Apply.
         */
        default void onDialogDismissed() {
            onPickerDismissed();
        }

        default void onPickerDismissed() {
        }

        default void onDateRangeCleared() {
        }
    }

    /** The listener of the playback screen: the same events. */
    public interface OnDateTimeSelectedListener extends DateRangeListener {
    }

    private final Context context;
    /**
     * When false, the time fields are hidden and the times stay as they were seeded.
     */
    private boolean displayTime;
    private boolean displayHours = true;
    private boolean displayMinutes = true;
    private boolean displayAmPm;
    /** The field to open first when shown: the end (true), the start (false), or none (null). */
    private Boolean editingEnd;
    /**
     * The pickers edit these calendars in place, and the listener only ever receives clones of
     * them.
     */
    private final Calendar from = Calendar.getInstance();
    private final Calendar to = Calendar.getInstance();
    private DateRangeListener listener;
    /**
     * A value of zero or less means apply() sets no length limit.
     */
    private int maxDays;
    private BottomSheetDialog sheet;
    private View sheetView;

    public DateTimePickerDialog(Context context, boolean displayTime) {
        this.context = context;
        this.displayTime = displayTime;
    }

    public void setDisplayTime(boolean displayTime) {
        this.displayTime = displayTime;
    }

    public void setShowTime(boolean showTime) {
        setDisplayTime(showTime);
    }

    public void setDisplayHours(boolean displayHours) {
        this.displayHours = displayHours;
    }

    public void setDisplayMinutes(boolean displayMinutes) {
        this.displayMinutes = displayMinutes;
    }

    public void setDisplayAmPm(boolean displayAmPm) {
        this.displayAmPm = displayAmPm;
    }

    public void setEditingEnd(boolean editingEnd) {
        this.editingEnd = editingEnd;
    }

    /** The range shown, also while showing; the callers' calendars are copied, never changed. */
    public void setDateRange(Calendar from, Calendar to) {
        // A null argument leaves that end unchanged, and an open sheet is refreshed at once.
        if (from != null) copy(from, this.from);
        if (to != null) copy(to, this.to);
        if (sheet != null && sheet.isShowing()) showRange(sheetView);
    }

    private static void copy(Calendar source, Calendar target) {
        // Both the zone and the instant are copied, so the dates shown use the caller's zone.
        target.setTimeZone(source.getTimeZone());
        target.setTimeInMillis(source.getTimeInMillis());
    }

    /** The listener, and the longest range in days that Apply accepts. */
    public void setDateRangeListener(DateRangeListener listener, int maxDays) {
        this.listener = listener;
        this.maxDays = maxDays;
    }

    public void setListener(OnDateTimeSelectedListener listener, int maxDays) {
        setDateRangeListener(listener, maxDays);
    }

    public void show(DateRangeListener listener, int maxDays) {
        setDateRangeListener(listener, maxDays);
        display();
    }

    public void showDialog() {
        display();
    }

    public void display() {
        // A new view and a new sheet are built on every call, and sheet and sheetView then refer
        // to the latest ones.
        View view = LayoutInflater.from(context).inflate(R.layout.lay_date_time_picker, null);
        sheetView = view;
        sheet = new BottomSheetDialog(context);
        sheet.setContentView(view);
        sheet.setOnShowListener(BottomSheetShowListener.INSTANCE);
        sheet.setOnDismissListener(d -> {
            if (listener != null) listener.onDialogDismissed();
        });
        view.findViewById(R.id.tvFromTime).setVisibility(displayTime ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tvToTime).setVisibility(displayTime ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tvFromDate).setOnClickListener(v -> pickDate(view, from));
        view.findViewById(R.id.tvToDate).setOnClickListener(v -> pickDate(view, to));
        view.findViewById(R.id.tvFromTime).setOnClickListener(v -> pickTime(view, from));
        view.findViewById(R.id.tvToTime).setOnClickListener(v -> pickTime(view, to));
        view.findViewById(R.id.btnPickerCancel).setOnClickListener(v -> {
            if (listener != null) listener.onDateRangeCancelled();
        });
        view.findViewById(R.id.btnPickerApply).setOnClickListener(v -> apply(view));
        showRange(view);
        sheet.show();
        // With editingEnd set, the date picker for that end opens on top of the sheet right away.
        if (editingEnd != null) pickDate(view, editingEnd ? to : from);
    }

    public void dismiss() {
        if (sheet != null && sheet.isShowing()) sheet.dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }

    private void apply(View view) {
        TextView error = view.findViewById(R.id.tvRangeError);
        // A range whose from equals its to passes. The 24L makes the limit's product a long. With
        // maxDays 7 the limit is 604,800,000 ms, so the 1st at 00:00 to the 8th at 00:00 passes
        // and the 8th at 00:01 fails.
        if (to.before(from)) {
            error.setText(R.string.range_end_before_start);
        } else if (maxDays > 0 && to.getTimeInMillis() - from.getTimeInMillis() > maxDays * 24L * 60 * 60 * 1000) {
            error.setText(context.getString(R.string.range_too_long, maxDays));
        } else {
            error.setVisibility(View.GONE);
            // Success hides the error but leaves the sheet open.
            if (listener != null) listener.onDateRangeSelected((Calendar) from.clone(), (Calendar) to.clone());
            return;
        }
        error.setVisibility(View.VISIBLE);
    }

    private void pickDate(View view, Calendar which) {
        new DatePickerDialog(context, (picker, year, month, day) -> {
            // Only the date changes; the time of day stays.
            which.set(year, month, day);
            showRange(view);
        }, which.get(Calendar.YEAR), which.get(Calendar.MONTH), which.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(View view, Calendar which) {
        new TimePickerDialog(context, (picker, hour, minute) -> {
            which.set(Calendar.HOUR_OF_DAY, hour);
            which.set(Calendar.MINUTE, minute);
            // Seconds are zeroed so a picked time is a whole minute. The picker uses a 24-hour
            // clock unless AM/PM is shown.
            which.set(Calendar.SECOND, 0);
            showRange(view);
        }, which.get(Calendar.HOUR_OF_DAY), which.get(Calendar.MINUTE), !displayAmPm).show();
    }

    private void showRange(View view) {
        ((TextView) view.findViewById(R.id.tvFromDate)).setText(format("dd-MM-yyyy", from));
        ((TextView) view.findViewById(R.id.tvToDate)).setText(format("dd-MM-yyyy", to));
        ((TextView) view.findViewById(R.id.tvFromTime)).setText(format(timePattern(), from));
        ((TextView) view.findViewById(R.id.tvToTime)).setText(format(timePattern(), to));
    }

    private String timePattern() {
        // Hours and minutes give "HH:mm", or "hh:mm a" with AM/PM. Minutes alone give "mm", and
        // AM/PM alone gives "a".
        String pattern = (displayHours ? (displayAmPm ? "hh" : "HH") : "") + (displayHours && displayMinutes ? ":" : "")
                + (displayMinutes ? "mm" : "") + (displayAmPm ? " a" : "");
        // With hours, minutes and AM/PM all off, the pattern is empty and falls back to "HH:mm".
        return pattern.trim().isEmpty() ? "HH:mm" : pattern.trim();
    }

    private static String format(String pattern, Calendar calendar) {
        // The English locale fixes the digits and the AM/PM text. The calendar's own zone keeps
        // the text in step with its fields.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
