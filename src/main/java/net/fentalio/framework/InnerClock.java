/*
 * Serves the current time as millis, Date and Calendar, all derived from getCurrentTimeMillis. It
 * formats and parses dates with a fresh SimpleDateFormat in Locale.CHINA on each call.
 */
package net.fentalio.framework;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's clock. Every date and time the app shows or stores is taken here.
 */
public class InnerClock
{
    public static long getCurrentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static Date getCurrentDate()
    {
        return new Date(getCurrentTimeMillis());
    }

    public static Calendar getCurrentCalendar()
    {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTimeInMillis(getCurrentTimeMillis());
        return lCalendar;
    }

    /**
     * Midnight at the start of today in the default time zone; the date fields are left as they
     * are.
     */
    public static Calendar getCurrentCalendarAndOnlyDate()
    {
        Calendar lCalendar = getCurrentCalendar();
        lCalendar.set(Calendar.HOUR_OF_DAY, 0);
        lCalendar.set(Calendar.MINUTE, 0);
        lCalendar.set(Calendar.SECOND, 0);
        lCalendar.set(Calendar.MILLISECOND, 0);
        return lCalendar;
    }

    public static String getCurrentDateTime(String formatString)
    {
        return getFormatedDateTime(formatString, getCurrentDate());
    }

    public static String getFormatedDateTime(String formatString, Date date)
    {
        // A new formatter per call, because a SimpleDateFormat keeps state and cannot be shared
        // across threads. Locale.CHINA decides the text of month and weekday names.
        return new SimpleDateFormat(formatString, Locale.CHINA).format(date);
    }

    public static Date parse(String formatString, String value) throws ParseException
    {
        // Parsing reads from the start of value and ignores text after a match; a value that does
        // not match at its start throws ParseException.
        return new SimpleDateFormat(formatString, Locale.CHINA).parse(value);
    }
}
