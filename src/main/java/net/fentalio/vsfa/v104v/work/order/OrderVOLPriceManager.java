/*
 * Builds the DAO on the application context, so no screen is needed, and passes the customer id
 * with a null second argument to getPricingByGropId, returning its map as it is.
 */
package net.fentalio.vsfa.v104v.work.order;

import java.util.Map;

import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;

/**
 * Prices of the order (VOL) step: the customer's price group.
 */
public class OrderVOLPriceManager
{
    public static Map<String, RS10_ProductPrice_CustomerGroupEntity> getProductIDStatusAndRS10Map(String customerId)
    {
        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(customerId, null);
    }
}
