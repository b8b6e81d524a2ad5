/*
 * Shows a date picker dialog that opens on a day read from text, and reports the picked day
 * through OnDateTimePickedListener. The setters chain and only store the text and pattern. show
 * parses the text with the pattern, and the callback formats the picked day with that same
 * pattern, so the text handed back has the form of the text passed in.
 */
package net.fentalio.framework;

import android.app.DatePickerDialog;
import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;

import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;

/**
 * Picks a date starting from a text value in the given pattern, and hands back the picked
 * calendar and its text in that pattern.
 */
public class DateTimePicker2
{
    public enum DateTimePickerType
    {
        Date
    }

    public interface OnDateTimePickedListener
    {
        void onDateTimePicked(Calendar calendar, String time);
    }

    private final Context mContext;
    private final OnDateTimePickedListener mListener;
    private CharSequence mValue;
    /**
     * Used both to read the starting value and to format the picked one.
     */
    private String mPattern = "yyyy-MM-dd";

    public DateTimePicker2(Context context, OnDateTimePickedListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    public DateTimePicker2 setCalendarStringValue(CharSequence value)
    {
        mValue = value;
        return this;
    }

    public DateTimePicker2 setCalendarStringPattern(String pattern)
    {
        mPattern = pattern;
        return this;
    }

    public DateTimePicker2 setPickerType(DateTimePickerType type)
    {
        return this;
    }

    public void show()
    {
        // Today at midnight is the start when the value is blank or does not parse in the pattern.
        Calendar lCalendar = InnerClock.getCurrentCalendarAndOnlyDate();
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mValue)) {
            try {
                // setTime takes the whole parsed instant, so the dialog opens on that instant's
                // year, month and day.
                lCalendar.setTime(DateTimeUtils.parse(mPattern, mValue));
            } catch (ParseException ignored) {
            }
        }
        MessageUtils.showDialogSafely(new DatePickerDialog(mContext, (view, year, month, day) -> {
            // Built at midnight and then set to the picked day, so the listener gets that day with
            // its time zeroed. The dialog's month counts from 0, as Calendar's does, so it passes
            // through unchanged.
            Calendar lPicked = InnerClock.getCurrentCalendarAndOnlyDate();
            lPicked.set(year, month, day);
            mListener.onDateTimePicked(lPicked, DateTimeUtils.getFormatedDateTime(mPattern, lPicked));
        }, lCalendar.get(Calendar.YEAR), lCalendar.get(Calendar.MONTH), lCalendar.get(Calendar.DAY_OF_MONTH)));
    }
}
