package net.fentalio.framework.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberFormatUtils
{
    /** Two decimals, e.g. "7.50". */
    public static String getPrice(BigDecimal value)
    {
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static String getInt(int value)
    {
        return String.valueOf(value);
    }
}
