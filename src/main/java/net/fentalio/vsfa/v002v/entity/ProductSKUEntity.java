/*
 * A product (SKU) entity over MS06_Product rows, with DAO queries for the SKUs a customer may
 * order and for the SKU of one unit row. isGiftProductType looks up the SKU's representative unit
 * through ProductUnitEntity.Dao on every call. getAllSkuAndEntityMap keys the customer's SKU rows
 * by SKU in query order.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * One product (SKU) with all its units (MS06_Product rows of that SKU).
 */
public class ProductSKUEntity extends BaseEntity
{
    public String getSKU()
    {
        return getValue("SKU");
    }

    public String getSKUName()
    {
        return getValue("SKUName");
    }

    public boolean isGiftProductType()
    {
        // A database query runs on each call; a SKU with no units gives null here, which counts as
        // not a gift.
        ProductUnitEntity lUnit = new ProductUnitEntity.Dao().getSKUInfo(getSKU());
        return lUnit != null && "02".equals(lUnit.getProductTypeKey());
    }

    public static class Dao extends BaseEntityDao<ProductSKUEntity>
    {
        public Dao(Context context)
        {
            super(context);
        }

        /**
         * The SKUs the customer may order, by name: those of the product customer group (the
         * given one, else the customer's own), or all when there is none.
         */
        public static String getSkuByTid(String productId)
        {
            // Finds the SKU a unit row belongs to by its TID; ?1 is bound to productId.
            return DBHelper.getStringByArgs("SELECT SKU FROM MS06_Product WHERE TID = ?1", productId);
        }

        public Map<String, ProductSKUEntity> getAllSkuAndEntityMap(String customerId, String productCustomerGroupId)
        {
            // LinkedHashMap keeps the query's order. A SKU that appears twice keeps its first
            // position but ends up holding the later row.
            Map<String, ProductSKUEntity> lMap = new LinkedHashMap<>();
            // Null ids are turned into their no-null form before binding, so the query always gets
            // two arguments.
            for (ProductSKUEntity lEntity : getListByArgs(R.string.sql_get_sku_list_by_customer, TextUtils.valueOfNoNull(customerId), TextUtils.valueOfNoNull(productCustomerGroupId))) {
                lMap.put(lEntity.getSKU(), lEntity);
            }
            return lMap;
        }
    }
}
