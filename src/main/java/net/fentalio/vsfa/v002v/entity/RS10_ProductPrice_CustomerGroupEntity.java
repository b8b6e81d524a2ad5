package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * A product unit's price for one price customer group: price and its allowed range.
 */
public class RS10_ProductPrice_CustomerGroupEntity extends BaseEntity
{
    /**
     * Each getter returns the column value as stored, with no fallback; PriceManager supplies the
     * fallback to the unit's own price.
     */
    public String getPrice()
    {
        return getValue("Price");
    }

    public String getMinPrice()
    {
        return getValue("MinPrice");
    }

    public String getMaxPrice()
    {
        return getValue("MaxPrice");
    }

    public static class Dao extends BaseEntityDao<RS10_ProductPrice_CustomerGroupEntity>
    {
        public Dao(Context context)
        {
            super(context);
        }

        /**
         * ProductID to price, for the given price group, else the customer's own.
         */
        /**
         * Dealers keep no prices of their own here, so this is the price group's.
         */
        public Map<String, RS10_ProductPrice_CustomerGroupEntity> getPricingByGroupIdAndDealerId(String customerId, String priceCustomerGroupId, String dealerId)
        {
            // dealerId takes no part in the lookup; the result equals getPricingByGropId for the
            // same customer and group.
            return getPricingByGropId(customerId, priceCustomerGroupId);
        }

        public Map<String, RS10_ProductPrice_CustomerGroupEntity> getPricingByGropId(String customerId, String priceCustomerGroupId)
        {
            // A HashMap, so there is no order; if a ProductID appears twice, the later row wins.
            Map<String, RS10_ProductPrice_CustomerGroupEntity> lMap = new HashMap<>();
            // Null ids become their no-null form so both arguments are always bound.
            for (RS10_ProductPrice_CustomerGroupEntity lEntity : getListByArgs(R.string.sql_get_price_by_customer, TextUtils.valueOfNoNull(customerId), TextUtils.valueOfNoNull(priceCustomerGroupId))) {
                lMap.put(lEntity.getValue("ProductID"), lEntity);
            }
            return lMap;
        }
    }
}
