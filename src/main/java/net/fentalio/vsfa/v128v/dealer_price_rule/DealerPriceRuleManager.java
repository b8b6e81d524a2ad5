/*
 * Leaves a product unit's price unchanged, so no dealer price rule is applied.
 */
package net.fentalio.vsfa.v128v.dealer_price_rule;

import net.fentalio.vsfa.v002v.entity.ProductUnit;

/**
 * Dealer price rules; the lessee of this flavour sets none, so a unit keeps its price.
 */
public class DealerPriceRuleManager
{
    public static void setProductPrice(ProductUnit unit)
    {
    }
}
