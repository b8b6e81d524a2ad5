/*
 * Static pass-throughs that answer use-type questions (long name, valid price and not a gift) by
 * delegating to C042. Both price checks call the same C042 method, so the VOL variant gives the
 * same answer as the plain one.
 */
package net.fentalio.vsfa.v002v.entity;

/**
 * The use types of sold goods, by their C042 key.
 */
public class ProductUseType
{
    public static String getUseTypeLongName(String useTypeKey)
    {
        // The answer comes entirely from C042.
        return C042.getUseTypeLongName(useTypeKey);
    }

    public static boolean isHadValidPriceAndNotGiftType(String useTypeKey, String productTypeKey)
    {
        return C042.isHadValidPriceAndNotGiftType(useTypeKey, productTypeKey);
    }

    public static boolean isHadValidPriceAndNotGiftTypeOfVOL(String useTypeKey, String productTypeKey)
    {
        return C042.isHadValidPriceAndNotGiftType(useTypeKey, productTypeKey);
    }
}
