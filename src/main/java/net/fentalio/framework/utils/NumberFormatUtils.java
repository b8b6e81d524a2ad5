/*
 * Turns values into display text: prices go through Utils.obj2BigDecimal and are fixed at two
 * decimals, and ints are printed as they are.
 */
package net.fentalio.framework.utils;

import java.math.RoundingMode;

/**
 * Numbers as text.
 */
public class NumberFormatUtils
{
    /**
     * A price with two decimals (rounded half up); "0.00" when it is none.
     */
    public static String getPrice(Object value)
    {
        // Rounds half up on the third decimal, so "2.345" gives "2.35" and "2.344" gives "2.34";
        // toPlainString never prints an exponent.
        return Utils.obj2BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String getInt(int value)
    {
        return String.valueOf(value);
    }
}
