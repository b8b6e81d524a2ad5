/*
 * Wraps InnerClock for the date texts the database stores, yyyy-MM-dd HH:mm:ss and yyyy-MM-dd, and
 * parses such texts back into Date and Calendar values.
 */
package net.fentalio.vsfa.v001v.common;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import net.fentalio.framework.InnerClock;

/**
 * The app's clock in the database's text form.
 */
public class VSfaInnerClock
{
    public static final String DB_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDateTime4DB()
    {
        return InnerClock.getCurrentDateTime(DB_DATE_TIME_PATTERN);
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getCurrentYMD3()
    {
        return InnerClock.getCurrentDateTime("yyyy-MM-dd");
    }

    public static Calendar getCurrentCalendar()
    {
        return InnerClock.getCurrentCalendar();
    }

    /**
     * A database date time (yyyy-MM-dd[ HH:mm:ss[ SSS]]) as a date.
     */
    public static Date parseDBDateTimeAsDate(String dbDateTime) throws ParseException
    {
        // Surrounding spaces are dropped first; getNewPatternFromDBDateTime checks for null before
        // calling here.
        String lValue = dbDateTime.trim();
        // More than 10 characters means a time is present: a 23-character value with milliseconds
        // is cut to its first 19 and parsed with the full pattern, while a 10-character date-only
        // value uses yyyy-MM-dd.
        return lValue.length() > 10 ? InnerClock.parse(DB_DATE_TIME_PATTERN, lValue.substring(0, Math.min(19, lValue.length())))
                : InnerClock.parse("yyyy-MM-dd", lValue);
    }

    public static Calendar parseDBDateTimeAsCalendar(String dbDateTime) throws ParseException
    {
        // Starts from the clock's calendar and replaces its time, so the calendar's settings are
        // kept but not the current moment.
        Calendar lCalendar = getCurrentCalendar();
        lCalendar.setTime(parseDBDateTimeAsDate(dbDateTime));
        return lCalendar;
    }

    /**
     * A database date time in another pattern; null when it is none or unreadable.
     */
    public static String getNewPatternFromDBDateTime(String dbDateTime, String pattern)
    {
        try {
            // A parse failure is caught below and becomes null, the same as a null input.
            return dbDateTime == null ? null : InnerClock.getFormatedDateTime(pattern, parseDBDateTimeAsDate(dbDateTime));
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getCurrentDateTime(String pattern)
    {
        return InnerClock.getCurrentDateTime(pattern);
    }
}
