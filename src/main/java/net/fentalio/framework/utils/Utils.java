/*
 * Converts loose values (numbers, text, TextViews, null) to numbers by way of
 * TextUtils.valueOfNoNull and BigDecimal. It also wraps clipboard, media store and storage-state
 * calls on the application context. Every number conversion parses the trimmed text once, and any
 * text that BigDecimal rejects falls back to the default.
 */
package net.fentalio.framework.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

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
            // Parsing through BigDecimal accepts " 3 ", "3.0" and "1e2". intValue drops the
            // fraction, so "3.9" gives 3, and keeps only the low 32 bits when the value is out of
            // range. Null or "" throw inside the parse and give defValue.
            return new BigDecimal(TextUtils.valueOfNoNull(value).trim()).intValue();
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static long obj2long(Object value, long defValue)
    {
        try {
            // Works like obj2int with the 64-bit range: "12.7" gives 12.
            return new BigDecimal(TextUtils.valueOfNoNull(value).trim()).longValue();
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * The value as a number; ZERO when it is none.
     */
    @NonNull
    public static BigDecimal obj2BigDecimal(Object value)
    {
        try {
            return new BigDecimal(TextUtils.valueOfNoNull(value).trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    @NonNull
    public static BigDecimal obj2BigDecimal(Object value, double defValue)
    {
        try {
            return new BigDecimal(TextUtils.valueOfNoNull(value).trim());
        } catch (NumberFormatException e) {
            // valueOf goes through the double's shortest decimal text, so 0.1 becomes exactly 0.1
            // rather than its binary expansion.
            return BigDecimal.valueOf(defValue);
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
        // Because the value passes through BigDecimal, "NaN" or "Infinity" text falls back to
        // defValue instead of being parsed.
        return obj2BigDecimal(value, defValue).doubleValue();
    }

    /**
     * Writes the JPEG bytes as a new picture of the media store (DCIM/folder) and gives its Uri.
     */
    public static Uri insertImageToDCIM(Context context, String folder, String title, byte[] jpeg) throws IOException
    {
        ContentValues lValues = new ContentValues();
        lValues.put(MediaStore.Images.Media.DISPLAY_NAME, title + ".jpg");
        lValues.put(MediaStore.Images.Media.TITLE, title);
        lValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH is a MediaStore column from API 29 on; the folder "Shop" places the row
        // under "DCIM/Shop".
        lValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folder);
        Uri lUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lValues);
        if (lUri == null) {
            throw new IOException("insert into MediaStore failed");
        }
        // try-with-resources closes the stream after the write, even when the write throws; that
        // exception then reaches the caller as an IOException.
        try (OutputStream lOut = context.getContentResolver().openOutputStream(lUri)) {
            lOut.write(jpeg);
        }
        return lUri;
    }

    public static void copy2Clip(String text)
    {
        ClipboardManager lManager = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" only describes the clip; its content is the given string.
        lManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    @NonNull
    public static String getClipText()
    {
        ClipboardManager lManager = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData lClip = lManager.getPrimaryClip();
        // Only the first item is read; a clip whose first item has no text, such as a Uri, gives
        // "".
        return lClip == null || lClip.getItemCount() == 0 ? "" : TextUtils.valueOfNoNull(lClip.getItemAt(0).getText());
    }

    public static boolean checkIsHasSdcard()
    {
        // Only MEDIA_MOUNTED counts: storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
