/*
 * Both answers come straight from C042 for the given key; isHadNoPrice is true for any use type
 * that C042 rejects as a gift or as having no valid price.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

import net.fentalio.vsfa.v002v.entity.C042;

/**
 * The kinds of returned goods, by their C042 use-type key.
 */
public class ReturnSalesType
{
    public static boolean isHadNoPrice(String useTypeKey)
    {
        return !C042.isHadValidPriceAndNotGiftType(useTypeKey, null);
    }

    public static String getName(String useTypeKey)
    {
        return C042.getUseTypeLongName(useTypeKey);
    }
}
