/*
 * Implemented by the screen behind the editor adapter. The price answers depend on both the unit
 * and the stock status key, and onDelete names the row by SKU and stock status.
 */
package net.fentalio.vsfa.v104v.work.sell;

import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

/**
 * What SellEditorAdapter asks its screen: whether stock limits apply, prices, and row deletes.
 */
public interface SellEditorAdapterListener
{
    boolean isHadValidStockCount();

    String getFinalPrice(ProductUnitEntity unitEntity, String stockStatusKey);

    double getFinalMaxPrice(ProductUnitEntity unitEntity, String stockStatusKey);

    double getFinalMinPrice(ProductUnitEntity unitEntity, String stockStatusKey);

    void onDelete(String sku, String stockStatusKey);
}
