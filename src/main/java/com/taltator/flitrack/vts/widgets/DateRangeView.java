/*
 * Keeps a from Calendar and a to Calendar for a report and shows them through
 * Utilty.formatDateRange. A tap seeds the DateTimePickerDialog, with times shown, from the kept
 * range and registers this view as its listener with a 7-day limit. An applied range is copied
 * into the same two Calendar objects, so anyone holding them from the getters sees the change.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.taltator.flitrack.vts.extra.Utilty;

import java.util.Calendar;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The date range of a report, shown as text; a tap opens the date-range picker (at most 7 days),
 * and a picked range is kept and handed to the listener. It starts as today up to now.
 */
public class DateRangeView extends AppCompatTextView implements DateTimePickerDialog.DateRangeListener {

    private static final int MAX_DAYS = 7;
    private final Calendar fromDateTime;
    private final Calendar toDateTime;
    private Function2<Calendar, Calendar, Unit> onDateRangeSelect;
    private final DateTimePickerDialog picker;

    public DateRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        toDateTime = Utilty.INSTANCE.getUserCalendar(context);
        fromDateTime = Utilty.INSTANCE.getUserCalendar(context);
        fromDateTime.set(Calendar.HOUR_OF_DAY, 0);
        fromDateTime.set(Calendar.MINUTE, 0);
        fromDateTime.set(Calendar.SECOND, 0);
        picker = new DateTimePickerDialog(context, true);
        setOnClickListener(v -> {
            // Reseeding on each tap drops any edits left in a sheet that was cancelled.
            picker.setDateRange(fromDateTime, toDateTime);
            picker.show(this, MAX_DAYS);
        });
        showRange();
    }

    public Calendar getFromDateTime() {
        return fromDateTime;
    }

    public Calendar getToDateTime() {
        return toDateTime;
    }

    public Function2<Calendar, Calendar, Unit> getOnDateRangeSelect() {
        return onDateRangeSelect;
    }

    public void setOnDateRangeSelect(Function2<Calendar, Calendar, Unit> onDateRangeSelect) {
        this.onDateRangeSelect = onDateRangeSelect;
    }

    @Override
    public void onDateRangeSelected(Calendar from, Calendar to) {
        // The dialog does not close itself on Apply or Cancel, so this view dismisses it.
        picker.dismiss();
        // Copying only the millis keeps the kept calendars' own time zone and identity.
        fromDateTime.setTimeInMillis(from.getTimeInMillis());
        toDateTime.setTimeInMillis(to.getTimeInMillis());
        showRange();
        // The listener gets the kept calendars themselves, so changing them changes this view's
        // range without updating its text.
        if (onDateRangeSelect != null) onDateRangeSelect.invoke(fromDateTime, toDateTime);
    }

    @Override
    public void onDateRangeCancelled() {
        picker.dismiss();
    }

    private void showRange() {
        setText(Utilty.INSTANCE.formatDateRange(getContext(), fromDateTime, toDateTime));
    }
}
