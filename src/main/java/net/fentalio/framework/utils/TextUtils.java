/*
 * String helpers built on valueOfNoNull, which turns null into "" and a TextView into its text, so
 * the blank checks accept text, views or null alike. Resource lookups go through the application
 * instance.
 */
package net.fentalio.framework.utils;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseApplication;

/**
 * Text helpers. Where an Object is taken, a TextView stands for its text.
 */
public class TextUtils
{
    public static String getString(@StringRes int resId, Object... formatArgs)
    {
        // With no format arguments the plain lookup is used, so a "%" in the resource is not read
        // as a format sign.
        return formatArgs == null || formatArgs.length == 0
                ? BaseApplication.getInstance().getString(resId)
                : BaseApplication.getInstance().getString(resId, formatArgs);
    }

    @NonNull
    public static String valueOfNoNull(Object value)
    {
        // The view's CharSequence is then read through toString, so spans and styling are dropped.
        if (value instanceof TextView) {
            value = ((TextView) value).getText();
        }
        return value == null ? "" : value.toString();
    }

    public static boolean isEmpty(CharSequence value)
    {
        return value == null || value.length() == 0;
    }

    public static boolean isEmptyOrOnlyWhiteSpace(Object value)
    {
        // trim removes every char up to and including the space, so null, "", "  " and "\n" all
        // count as blank.
        return valueOfNoNull(value).trim().isEmpty();
    }

    public static boolean isNotEmptyAndNotOnlyWhiteSpace(Object value)
    {
        return !isEmptyOrOnlyWhiteSpace(value);
    }

    public static String ifEmptyOrOnlyWhiteSpaceThenDefault(String value, String defValue)
    {
        return isEmptyOrOnlyWhiteSpace(value) ? defValue : value;
    }

    public static boolean containsIgnoreCase(String text, String part)
    {
        // Gives false when either argument is null; an empty part is found in any non-null text.
        return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Splits on one char, keeping no empty or blank pieces.
     */
    public static String[] fastSplit(char separator, String text)
    {
        List<String> lList = new ArrayList<>();
        if (text != null) {
            int lStart = 0;
            // Running one step past the end treats the end of the text as a last separator, so the
            // final piece is not lost.
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == separator) {
                    String lPiece = text.substring(lStart, i);
                    // Kept pieces are not trimmed: splitting "a,, b ," on ',' gives "a" and " b ".
                    // Null text gives an empty array.
                    if (!lPiece.trim().isEmpty()) {
                        lList.add(lPiece);
                    }
                    lStart = i + 1;
                }
            }
        }
        return lList.toArray(new String[0]);
    }
}
