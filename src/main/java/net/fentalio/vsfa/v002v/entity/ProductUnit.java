/*
 * Wraps a product unit row for use on a bill, adding values for count, price, suggested price and
 * min/max price. All of these are stored as strings in the entity's value map.
 * PriceManager.fillAllPrices fills the price fields. of() and clone() build new instances from a
 * value copy, so the bill's fields stay off the source row.
 */
package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.utils.Utils;

/**
 * One unit of a product on a bill: the unit's product row (ProductUnitEntity) plus its count and
 * its price and price limits on this bill.
 */
public class ProductUnit extends ProductUnitEntity implements Cloneable
{
    public String getProductUnit()
    {
        return getUnit();
    }

    public String getProductCount()
    {
        return getValue("ProductCount");
    }

    public int getProductCountAsInt()
    {
        // Converted through Utils.obj2int, so a count stored as text reads as a number.
        return Utils.obj2int(getProductCount());
    }

    public void setProductCount(int count)
    {
        setValue("ProductCount", String.valueOf(count));
    }

    public void setProductCount(String count)
    {
        setValue("ProductCount", count);
    }

    public String getProductPlanCount()
    {
        return getValue("ProductPlanCount");
    }

    public String getProductPrice()
    {
        return getValue("ProductPrice");
    }

    public void setProductPrice(String price)
    {
        setValue("ProductPrice", price);
    }

    public void setSuggestionPrice(String price)
    {
        setValue("SuggestionPrice", price);
    }

    public String getMaxPrice()
    {
        return getValue("ProductMaxPrice");
    }

    public void setMaxPrice(String price)
    {
        setValue("ProductMaxPrice", price);
    }

    public String getMinPrice()
    {
        return getValue("ProductMinPrice");
    }

    public void setMinPrice(String price)
    {
        setValue("ProductMinPrice", price);
    }

    /**
     * True when the unit's price has a lower or an upper limit on this bill.
     */
    public boolean isEnablePriceLimits()
    {
        // Example: min "" and max "15" give true; the check is for any limit above zero, not for a
        // valid range.
        return Utils.obj2double(getMinPrice()) > 0 || Utils.obj2double(getMaxPrice()) > 0;
    }

    /**
     * The SKU's smallest unit (package level 1), as opposed to a case.
     */
    public boolean isSku()
    {
        // 1 is passed as obj2int's fallback, and both levels 0 and 1 count as the smallest unit.
        return Utils.obj2int(getValue("PackageLevel"), 1) <= 1;
    }

    @Override
    public ProductUnit clone()
    {
        ProductUnit lClone = new ProductUnit();
        // The values carry count and prices too, so the clone starts as the same bill line.
        lClone.setValues(getValues());
        return lClone;
    }

    public static ProductUnit of(ProductUnitEntity entity)
    {
        ProductUnit lUnit = new ProductUnit();
        // Takes all the row's values, so the new unit starts with whatever count or price columns
        // the row already has.
        lUnit.setValues(entity.getValues());
        return lUnit;
    }
}
