/*
 * Every call names its row by a SKU and stock status pair; the display text is a CharSequence, so
 * it may carry styling.
 */
package net.fentalio.vsfa.v104v.work.sell;

/**
 * The promotion shown on a SKU and stock status row.
 */
public interface SellEditorPromotionListener
{
    boolean isHadPromotionInfo(String sku, String stockStatusKey);

    CharSequence getDisplayPromotionInfo(String sku, String stockStatusKey);

    void onPromotionClick(String sku, String stockStatusKey);
}
