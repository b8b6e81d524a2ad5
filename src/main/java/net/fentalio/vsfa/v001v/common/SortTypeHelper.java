/*
 * Holds the four sort orders as key and display-name pairs and turns a stored key back into its
 * display name; VSfaConfig keeps the chosen keys.
 */
package net.fentalio.vsfa.v001v.common;

import net.fentalio.framework.db.KeyValueEntity;

/**
 * The orders a product list can be sorted in: key and display name.
 */
public class SortTypeHelper
{
    public static final KeyValueEntity SORT_BY_TIME = new KeyValueEntity("Time", "按时间");
    public static final KeyValueEntity SORT_BY_NAME = new KeyValueEntity("Name", "按名称");
    public static final KeyValueEntity SORT_BY_PRODUCT_BELONG = new KeyValueEntity("ProductBelongKey", "按产品组");
    public static final KeyValueEntity SORT_BY_STOCK_STATUS = new KeyValueEntity("StockStatus", "按库存状态");

    public static String getSortTypeName(String key)
    {
        for (KeyValueEntity lType : new KeyValueEntity[]{SORT_BY_TIME, SORT_BY_NAME, SORT_BY_PRODUCT_BELONG, SORT_BY_STOCK_STATUS}) {
            if (lType.getKey().equals(key)) {
                return lType.getValue();
            }
        }
        // An unknown or null key falls back to the name order's display name; equals is called on
        // the constants' keys, so a null argument is never dereferenced.
        return SORT_BY_NAME.getValue();
    }
}
