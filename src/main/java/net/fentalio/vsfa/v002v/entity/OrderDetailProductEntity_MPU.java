/*
 * Builds the middle level of an expandable bill list: one product (SKU) in one stock status,
 * holding its units read from the database and, as expandable children, one row per use type.
 * newInstance fills everything once, including the AI recognition counts per unit ProductID taken
 * from the source product's values. Item type and level 1 place it under a SellGroupEntity_MPU
 * (level 0). The two key methods give string keys that combine SKU, stock status and use type.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.TextUtils;

/**
 * One product (SKU in one stock status) on a bill: its units and, below it, one row per use type.
 */
public class OrderDetailProductEntity_MPU extends AbstractExpandableItem<OrderUseTypeDetailProduct_MPU> implements MultiItemEntity
{
    private String SKU;
    private String SKUName;
    private String StockStatus;
    private String CustomerId;
    private String ProductTypeKey;
    /**
     * Creation time from InnerClock, set once in newInstance.
     */
    private long Timestamp;
    /**
     * Filled in the order getUnitList returns; getUnits returns this same list, so changes to it
     * through callers show here.
     */
    private List<ProductUnit> mUnits = new ArrayList<>();
    /** Unit ProductID to the count AI recognition gave it. */
    private Map<String, String> mProductUnitIdAndAiOcrCountMap = new HashMap<>();

    /**
     * The product's units come from the database. A product found by AI recognition carries its
     * counts as values "AI_OCR_RESULT_COUNT" + the upper-cased product number.
     */
    @NonNull
    public static OrderDetailProductEntity_MPU newInstance(ProductSKUEntity product, String stockStatus, String customerId, String priceGroupId)
    {
        OrderDetailProductEntity_MPU lEntity = new OrderDetailProductEntity_MPU();
        lEntity.SKU = product.getSKU();
        lEntity.SKUName = product.getSKUName();
        lEntity.StockStatus = stockStatus;
        lEntity.CustomerId = customerId;
        lEntity.Timestamp = InnerClock.getCurrentTimeMillis();
        // Each unit row becomes a ProductUnit copy, so prices and counts set on a bill stay off
        // the product row.
        for (ProductUnitEntity lUnitEntity : new ProductUnitEntity.Dao().getUnitList(product.getSKU())) {
            ProductUnit lUnit = ProductUnit.of(lUnitEntity);
            lEntity.mUnits.add(lUnit);
            // Written on every pass, so the last unit's type key wins; with no units
            // ProductTypeKey stays null and isGiftProductType is false.
            lEntity.ProductTypeKey = lUnit.getProductTypeKey();
            // Example: a unit with ProductNumber "ab12" reads the product value
            // "AI_OCR_RESULT_COUNTAB12"; if present, it is stored under that unit's ProductID.
            String lAiCount = product.getValue("AI_OCR_RESULT_COUNT" + TextUtils.valueOfNoNull(lUnit.getValue("ProductNumber")).toUpperCase());
            if (lAiCount != null) {
                lEntity.mProductUnitIdAndAiOcrCountMap.put(lUnit.getProductID(), lAiCount);
            }
        }
        return lEntity;
    }

    @Override
    public int getItemType()
    {
        // Type and level 1 put this row one step below the group rows, which use 0.
        return 1;
    }

    @Override
    public int getLevel()
    {
        return 1;
    }

    public String getSKU()
    {
        return SKU;
    }

    public String getSKUName()
    {
        return SKUName;
    }

    public String getStockStatus()
    {
        return StockStatus;
    }

    public String getSKUAndStatusAsKey()
    {
        // StockStatus is added as it stands, so a null status gives "<SKU>null";
        // getPidStatusUseTypeAsKey guards against that with valueOfNoNull.
        return SKU + StockStatus;
    }

    public String getCustomerId()
    {
        return CustomerId;
    }

    public String getProductTypeKey()
    {
        return ProductTypeKey;
    }

    public boolean isGiftProductType()
    {
        return "02".equals(ProductTypeKey);
    }

    public long getTimestamp()
    {
        return Timestamp;
    }

    public String getPidStatusUseTypeAsKey(String useTypeKey)
    {
        // Example: SKU "A100", status "01", use type key "03" give "A1000103"; nothing separates
        // the parts.
        return SKU + TextUtils.valueOfNoNull(StockStatus) + useTypeKey;
    }

    @NonNull
    public List<ProductUnit> getUnits()
    {
        return mUnits;
    }

    public String getProductUnitIdAndAiOcrCount(String productId)
    {
        // Null for a unit that AI recognition gave no count.
        return mProductUnitIdAndAiOcrCountMap.get(productId);
    }
}
