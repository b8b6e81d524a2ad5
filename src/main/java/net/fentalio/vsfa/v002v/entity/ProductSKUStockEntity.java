/*
 * A SKU in one stock status, built by copying a product's values and adding StockStatus. Its
 * combined key is the SKU with the status appended. The static helpers split such a key back
 * apart, relying on the status key always being two characters long.
 */
package net.fentalio.vsfa.v002v.entity;

/**
 * A SKU in one stock status. Its key is the SKU followed by the two-character status key.
 */
public class ProductSKUStockEntity extends ProductSKUEntity
{
    private static final int STOCK_STATUS_KEY_LENGTH = 2;

    public ProductSKUStockEntity()
    {
    }

    public ProductSKUStockEntity(ProductSKUEntity product, String stockStatus)
    {
        // The product's values are copied first so the StockStatus set next is not overwritten.
        setValues(product.getValues());
        setValue("StockStatus", stockStatus);
    }

    public String getProductBelongKey()
    {
        return getValue("ProductBelongKey");
    }

    public String getSKUAndStockStatusKey()
    {
        return getSKU() + getValue("StockStatus");
    }

    public static String getSkuFromSkuStatus(String skuStatus)
    {
        // Example: "A10001" gives "A100". A string shorter than two characters makes substring
        // throw StringIndexOutOfBoundsException.
        return skuStatus.substring(0, skuStatus.length() - STOCK_STATUS_KEY_LENGTH);
    }

    public static String getStockStatusKeyFromSkuStatus(String skuStatus)
    {
        // Example: "A10001" gives "01".
        return skuStatus.substring(skuStatus.length() - STOCK_STATUS_KEY_LENGTH);
    }
}
