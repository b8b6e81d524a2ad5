/*
 * Picks a product unit's price and price limits for a customer, each column on its own. It takes
 * the price customer group's row for the unit's ProductID when that value is not blank, and falls
 * back to the unit's own column otherwise. fillAllPrices writes the results onto a bill unit as
 * strings. The AsD methods give doubles for range checks, and a missing maximum becomes MAX_PRICE.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

/**
 * A product unit's suggested price and price range for a customer: the price group's, else the
 * product's own.
 */
public class PriceManager
{
    /**
     * Upper bound used when no maximum price is set, so a range check still has a finite top.
     */
    private static final double MAX_PRICE = 1000000d;

    /**
     * Each column falls back on its own: a group row with a blank MaxPrice but a set Price gives
     * the group's Price and the unit's own MaxPrice. A null map or a unit with no group row falls
     * back to the unit entirely.
     */
    private static String getPriceValue(Map<String, RS10_ProductPrice_CustomerGroupEntity> priceMap, ProductUnitEntity unit, String column)
    {
        RS10_ProductPrice_CustomerGroupEntity lPrice = priceMap == null ? null : priceMap.get(unit.getProductID());
        String lValue = lPrice == null ? null : lPrice.getValue(column);
        return TextUtils.isEmptyOrOnlyWhiteSpace(lValue) ? unit.getValue(column) : lValue;
    }

    /**
     * Gives the bill's unit its price, the suggested price and the price limits (empty when none).
     */
    public static void fillAllPrices(String customerId, Map<String, RS10_ProductPrice_CustomerGroupEntity> priceMap, ProductUnit unit, String stockStatusKey)
    {
        // The same value is used both as the bill's starting price and as the suggested price, so
        // the two match until the user edits the price.
        String lPrice = getSuggestionPrice(customerId, priceMap, unit, stockStatusKey);
        unit.setProductPrice(lPrice);
        unit.setSuggestionPrice(lPrice);
        unit.setMinPrice(TextUtils.valueOfNoNull(getPriceValue(priceMap, unit, "MinPrice")));
        unit.setMaxPrice(TextUtils.valueOfNoNull(getPriceValue(priceMap, unit, "MaxPrice")));
    }

    public static String getSuggestionPrice(String customerId, Map<String, RS10_ProductPrice_CustomerGroupEntity> priceMap, ProductUnitEntity unit, String stockStatusKey)
    {
        return TextUtils.valueOfNoNull(getPriceValue(priceMap, unit, "Price"));
    }

    public static double getSuggestionMaxPriceAsD(String customerId, Map<String, RS10_ProductPrice_CustomerGroupEntity> priceMap, ProductUnitEntity unit, String stockStatusKey)
    {
        String lValue = getPriceValue(priceMap, unit, "MaxPrice");
        // Example: a blank MaxPrice in both the group row and the unit gives 1000000.0; "15" gives
        // 15.0.
        return TextUtils.isEmptyOrOnlyWhiteSpace(lValue) ? MAX_PRICE : Utils.obj2BigDecimal(lValue).doubleValue();
    }

    public static double getSuggestionMinPriceAsD(String customerId, Map<String, RS10_ProductPrice_CustomerGroupEntity> priceMap, ProductUnitEntity unit, String stockStatusKey)
    {
        return Utils.obj2BigDecimal(getPriceValue(priceMap, unit, "MinPrice")).doubleValue();
    }
}
