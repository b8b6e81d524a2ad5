/*
 * Reads a whole file from the app's assets into a String and closes the stream once it has been
 * read.
 */
package net.fentalio.framework.utils;

import androidx.annotation.Nullable;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.exception.LogEx;

public class ResourceUtils
{
    @Nullable
    public static String readAssetFileAsString(String fileName, String charsetName)
    {
        // A missing asset, a read error or an unknown charset name is logged and gives null rather
        // than an exception.
        try {
            return new String(StreamUtils.readAllBytes(BaseApplication.getInstance().getAssets().open(fileName), true), charsetName);
        } catch (Exception e) {
            LogEx.w("readAssetFileAsString", fileName, e);
            return null;
        }
    }
}
