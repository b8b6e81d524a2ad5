package net.fentalio.framework.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseApplication;

public class Utils
{
    public static int obj2int(Object value)
    {
        return obj2int(value, 0);
    }

    /**
     * The value as a whole number ("3.0" gives 3); defValue when it is none.
     */
    public static int obj2int(Object value, int defValue)
    {
        try {
            return new java.math.BigDecimal(TextUtils.valueOfNoNull(value).trim()).intValue();
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static long obj2long(Object value, long defValue)
    {
        try {
            return new java.math.BigDecimal(TextUtils.valueOfNoNull(value).trim()).longValue();
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * The value as a number; ZERO when it is none.
     */
    @NonNull
    public static java.math.BigDecimal obj2BigDecimal(Object value)
    {
        try {
            return new java.math.BigDecimal(TextUtils.valueOfNoNull(value).trim());
        } catch (NumberFormatException e) {
            return java.math.BigDecimal.ZERO;
        }
    }

    @NonNull
    public static java.math.BigDecimal obj2BigDecimal(Object value, double defValue)
    {
        try {
            return new java.math.BigDecimal(TextUtils.valueOfNoNull(value).trim());
        } catch (NumberFormatException e) {
            return java.math.BigDecimal.valueOf(defValue);
        }
    }

    public static double obj2double(Object value)
    {
        return obj2double(value, 0d);
    }

    /**
     * The value (a number, or text such as an Editable) as a double; defValue when it is none.
     */
    public static double obj2double(Object value, double defValue)
    {
        return obj2BigDecimal(value, defValue).doubleValue();
    }

    public static void copy2Clip(String text)
    {
        ClipboardManager lManager = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        lManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    @NonNull
    public static String getClipText()
    {
        ClipboardManager lManager = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData lClip = lManager.getPrimaryClip();
        return lClip == null || lClip.getItemCount() == 0 ? "" : TextUtils.valueOfNoNull(lClip.getItemAt(0).getText());
    }

    public static boolean checkIsHasSdcard()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
