/*
 * Writes to the Android log under the single tag TAG at four levels, each building its message
 * with join. For example e("ImageUtils", "save", ex) logs ImageUtils, save and then the
 * exception's full stack trace.
 */
package net.fentalio.framework.exception;

import android.util.Log;

/**
 * Logs its parts joined by spaces; a Throwable among them is logged with its stack trace.
 */
public class LogEx
{
    private static final String TAG = "VSFA";

    public static void d(Object... parts)
    {
        Log.d(TAG, join(parts));
    }

    public static void i(Object... parts)
    {
        Log.i(TAG, join(parts));
    }

    public static void w(Object... parts)
    {
        Log.w(TAG, join(parts));
    }

    public static void e(Object... parts)
    {
        Log.e(TAG, join(parts));
    }

    /**
     * A space goes only between parts, never first; a null array gives an empty message and a null
     * part gives the text null.
     */
    private static String join(Object... parts)
    {
        StringBuilder lSB = new StringBuilder();
        if (parts != null) {
            for (Object lPart : parts) {
                if (lSB.length() > 0) {
                    lSB.append(' ');
                }
                lSB.append(lPart instanceof Throwable ? Log.getStackTraceString((Throwable) lPart) : String.valueOf(lPart));
            }
        }
        return lSB.toString();
    }
}
