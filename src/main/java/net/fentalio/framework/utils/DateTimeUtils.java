package net.fentalio.framework.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fentalio.framework.InnerClock;

/**
 * 提供新的日期相关的工具方法
 */
public final class DateTimeUtils
{
    /**
     * Parses with the old pattern, then formats with the new one, e.g. "yyyyMMdd" text to
     * "yyyy-MM-dd". A ParseException from the old pattern is passed on.
     */
    public static String convertOldPattern2NewPattern(String oldFormatString, Object date, String newFormatString) throws ParseException
    {
        return getFormatedDateTime(newFormatString, parse(oldFormatString, date));
    }

    /**
     * @param formatString 格式   yyyyMMdd
     * @param datetime     日期对象
     * @return 格式化后的日期字符串
     */
    public static String getFormatedDateTime(String formatString, Date datetime)
    {
        // Formatting is delegated to InnerClock, so its time zone and locale rules apply to every
        // overload here.
        return InnerClock.getFormatedDateTime(formatString, datetime);
    }

    /**
     * @param formatString 格式   yyyyMMdd
     * @param datetime     日期对象
     * @return 格式化后的日期字符串
     */
    public static String getFormatedDateTime(String formatString, long datetime)
    {
        return getFormatedDateTime(formatString, new Date(datetime));
    }

    /**
     * @param formatString 格式   yyyyMMdd
     * @param calendar     日期对象
     * @return 格式化后的日期字符串
     */
    public static String getFormatedDateTime(String formatString, Calendar calendar)
    {
        return getFormatedDateTime(formatString, new Date(calendar.getTimeInMillis()));
    }

    /**
     * @param formatString 格式   yyyyMMdd
     * @param valueString  日期字符串
     * @return 日期对象
     * @throws ParseException 当转换失败时
     */
    public static Date parse(String formatString, Object valueString) throws ParseException
    {
        // The value is first turned into a string by TextUtils.valueOfNoNull, so any object can be
        // passed.
        return InnerClock.parse(formatString, TextUtils.valueOfNoNull(valueString));
    }

    /**
     * @param formatString 格式   yyyyMMdd
     * @param valueString  日期字符串
     * @return 日期对象
     * @throws ParseException 当转换失败时
     */
    public static Calendar parseAsCalendar(String formatString, Object valueString) throws ParseException
    {
        // Starts from InnerClock's calendar so the result keeps its settings. setTime then
        // replaces the instant.
        Calendar calendar = InnerClock.getCurrentCalendar();
        calendar.setTime(parse(formatString, valueString));
        return calendar;
    }

    /**
     * 格式化为不带星期的GMT时间字符串，格式为 d MMM yyyy HH:mm:ss 'GMT'
     */
    public static String toGMTString(Date date)
    {
        // Locale.US keeps English month names whatever the device locale is. A new
        // SimpleDateFormat is built on each call because instances are not thread-safe.
        DateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }
    /**
     * 格式化为不带星期的GMT时间字符串，格式为 d MMM yyyy HH:mm:ss 'GMT'
     */
    public static String toGMTString(Calendar calendar)
    {
        DateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(calendar.getTimeInMillis()));
    }
}
