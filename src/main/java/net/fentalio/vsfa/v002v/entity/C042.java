/*
 * Looks up sold-goods use types in SCM04_LesseeKey under category C042, giving a type's name and
 * whether it is free (ShowType "0"), and styles a TextView from both.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

/**
 * The use types of sold goods (lessee key category C042): key, name, and ShowType "0" for a type
 * given free (no price).
 */
public class C042
{
    /**
     * %s is filled with the column to read; the key binds to ?1, and deleted rows are skipped.
     */
    private static final String SQL = "SELECT %s FROM SCM04_LesseeKey WHERE IsDelete = 0 AND CodeCategory = 'C042' AND Key = ?1 LIMIT 1";

    public static String getUseTypeLongName(String useTypeKey)
    {
        // Shows the key itself when no row or a blank name is found.
        return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(DBHelper.getStringByArgs(String.format(SQL, "Value"), useTypeKey), useTypeKey);
    }

    private static boolean isGiftUseType(String useTypeKey)
    {
        // No matching row gives null, which counts as priced.
        return "0".equals(DBHelper.getStringByArgs(String.format(SQL, "ShowType"), useTypeKey));
    }

    /**
     * Shows the use type's name; a free one in red.
     */
    public static void setTextViewStyleByUseTypeKey(Context context, TextView textView, String useTypeKey)
    {
        textView.setText(getUseTypeLongName(useTypeKey));
        textView.setTextColor(isGiftUseType(useTypeKey) ? Color.RED : Color.DKGRAY);
    }

    /**
     * True when the use type is priced and the product is no gift product (ProductTypeKey "02").
     */
    public static boolean isHadValidPriceAndNotGiftType(String useTypeKey, String productTypeKey)
    {
        // False for a free use type or for product type "02"; for example, a priced type with
        // product type "01" gives true.
        return !isGiftUseType(useTypeKey) && !"02".equals(productTypeKey);
    }
}
