/*
 * Reads product unit rows (MS06_Product), where each row is one unit of a SKU. The Dao looks units
 * up by SKU, product number or ProductID through resource SQL queries. It builds itself from the
 * application instance, so callers need no Context.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;

/**
 * One unit of a product (an MS06_Product row; its TID is the ProductID).
 */
public class ProductUnitEntity extends BaseEntity
{
    public String getProductID()
    {
        return getValue("ProductID");
    }

    public String getSKU()
    {
        return getValue("SKU");
    }

    public String getSpec()
    {
        return getValue("Spec");
    }

    public String getUnit()
    {
        return getValue("Unit");
    }

    public String getProductName()
    {
        return getValue("ProductName");
    }

    public String getProductBelongName()
    {
        return getValue("ProductBelongName");
    }

    public String getProductBelongKey()
    {
        return getValue("ProductBelongKey");
    }

    public String getProductTypeKey()
    {
        return getValue("ProductTypeKey");
    }

    public static class Dao extends BaseEntityDao<ProductUnitEntity>
    {
        public Dao()
        {
            // The application context is used, so a Dao can be created anywhere without a Context.
            super(VSfaApplication.getInstance());
        }

        /**
         * The SKU's units, biggest first.
         */
        public List<ProductUnitEntity> getUnitList(String sku)
        {
            return getListByArgs(R.string.sql_get_product_units_by_sku, sku);
        }

        /**
         * The SKU's biggest unit, which stands for the SKU; null for an unknown SKU.
         */
        public ProductUnitEntity getSKUInfo(String sku)
        {
            // Runs the same query as getUnitList but keeps a single entity.
            return getItemByArgs(R.string.sql_get_product_units_by_sku, new String[]{sku});
        }

        public Map<String, ProductUnitEntity> getUnitIdAndUnitMap(String sku)
        {
            // Keyed by ProductID in the order getUnitList gives, biggest unit first.
            Map<String, ProductUnitEntity> lMap = new LinkedHashMap<>();
            for (ProductUnitEntity lEntity : getUnitList(sku)) {
                lMap.put(lEntity.getProductID(), lEntity);
            }
            return lMap;
        }

        public ProductUnitEntity getProductEntityByProductNumber(String productNumber)
        {
            return getItemByArgs(R.string.sql_get_product_unit_by_number, new String[]{productNumber});
        }

        /**
         * The new products of the JMLMP build; none in this flavour.
         */
        public static Collection<String> getNewProductSkuListOfJMLMP()
        {
            // Always empty and immutable here; adding to the returned collection throws
            // UnsupportedOperationException.
            return Collections.emptyList();
        }

        public ProductUnitEntity getProductEntityByProductId(String productId)
        {
            return getItemByArgs(R.string.sql_get_product_unit_by_id, new String[]{productId});
        }
    }
}
