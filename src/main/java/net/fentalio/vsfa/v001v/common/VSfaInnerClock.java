package net.fentalio.vsfa.v001v.common;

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

    public static String getCurrentDateTime(String pattern)
    {
        return InnerClock.getCurrentDateTime(pattern);
    }
}
