/*
 * Thin formatting wrappers over the framework's NumberFormatUtils and Utils.
 */
package net.fentalio.vsfa.v008v.utils;

import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.Utils;

/**
 * Numbers as the screens show them.
 */
public class NumberUtils
{
    /**
     * A price with two decimals, e.g. "12.50"; "0.00" for no number.
     */
    public static String getPrice(Object value)
    {
        return NumberFormatUtils.getPrice(value);
    }

    public static String getInt(Object value)
    {
        // Converts through Utils.obj2int and prints the whole number as decimal text.
        return String.valueOf(Utils.obj2int(value));
    }
}
