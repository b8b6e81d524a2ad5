/*
 * Holds one warehouse's stock in a process-wide singleton, fetched from the server and kept only
 * for positive counts of SKUs the local unit table knows. Two maps are filled together: counts by
 * SKU + stock status + unit ProductID, and one ProductSKUStockEntity per SKU + stock status for
 * product pickers. mWarehouseId records which warehouse the maps belong to; a request for the same
 * warehouse skips the fetch, and clearCache resets all three so the next request fetches again.
 * Readers return empty results until a fetch has succeeded.
 */
package net.fentalio.vsfa.v110v.vehicle;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

/**
 * A warehouse's stock, per SKU, stock status and unit, fetched once
 * (DMS.api.InventoryView.GetWarehouseStock) and kept until clearCache().
 */
public class InterfaceGetWarehouseStock
{
    private static final String ACTION_NAME = "DMS.api.InventoryView.GetWarehouseStock";
    /**
     * Created on first getInstance and kept for the life of the process.
     */
    private static InterfaceGetWarehouseStock sInstance;
    /**
     * Null while nothing is loaded; set only once a fetch has stored all its items.
     */
    private String mWarehouseId;
    /**
     * Keys join the three parts with no separator, e.g. "S1" + "01" + "P9" gives "S101P9";
     * insertion order follows the response.
     */
    private final Map<String, Integer> mSKUStatusUPidAndCountMap = new LinkedHashMap<>();
    /**
     * Keyed by SKU + stock status, e.g. "S101"; values keep the order of first appearance.
     */
    private final Map<String, ProductSKUStockEntity> mSkuStatusAndEntityMap = new LinkedHashMap<>();

    /**
     * Its fields are named as in the response data.
     */
    public static class StockItem
    {
        public String SKU;
        public String ProductID;
        public String StockStatus;
        public String Count;
    }

    public static class ApiResponse extends AsyncBaseEntity<List<StockItem>>
    {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized InterfaceGetWarehouseStock getInstance()
    {
        if (sInstance == null) {
            sInstance = new InterfaceGetWarehouseStock();
        }
        return sInstance;
    }

    /**
     * Runs onOk at once when that warehouse's stock is already here, else after fetching it; a
     * failed fetch is shown and onOk is not run.
     */
    public void requestFromCacheOrOnline(Activity activity, String warehouseId, Runnable onOk)
    {
        // warehouseId must not be null; on a match onOk runs synchronously on the caller's thread.
        if (warehouseId.equals(mWarehouseId)) {
            onOk.run();
            return;
        }
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(ACTION_NAME)
                .addRequestParams("WarehouseID", warehouseId)
                .setOnError(e -> MessageUtils.showErrorMessageBox(activity, "", e.getMessage(), false))
                .setOnSuccess(response -> {
                    // Emptied first so entries of an earlier warehouse do not mix in; a failed
                    // fetch never reaches here and leaves the earlier cache as it was.
                    clearCache();
                    ProductUnitEntity.Dao lUnitDao = new ProductUnitEntity.Dao();
                    for (StockItem lItem : response.Data) {
                        int lCount = Utils.obj2int(lItem.Count);
                        ProductUnitEntity lSkuInfo = lUnitDao.getSKUInfo(lItem.SKU);
                        // Lines whose count is zero or less, or whose SKU is missing from the
                        // local unit table, are dropped, e.g. Count "0" is skipped.
                        if (lCount <= 0 || lSkuInfo == null) {
                            continue;
                        }
                        // A repeated key keeps the later line's count.
                        mSKUStatusUPidAndCountMap.put(lItem.SKU + lItem.StockStatus + lItem.ProductID, lCount);
                        // Several units of one SKU and status share a single picker entry, built
                        // from the first of them.
                        if (!mSkuStatusAndEntityMap.containsKey(lItem.SKU + lItem.StockStatus)) {
                            ProductSKUStockEntity lEntity = new ProductSKUStockEntity();
                            lEntity.setValue("SKU", lItem.SKU);
                            lEntity.setValue("SKUName", lSkuInfo.getProductName());
                            lEntity.setValue("StockStatus", lItem.StockStatus);
                            mSkuStatusAndEntityMap.put(lItem.SKU + lItem.StockStatus, lEntity);
                        }
                    }
                    // Set only after every item is stored, so a later request for this warehouse
                    // is served from the cache.
                    mWarehouseId = warehouseId;
                    onOk.run();
                })
                .requestAsyncWithDialog(activity, ApiResponse.class);
    }

    public int getCount(String sku, String stockStatusKey, String productId)
    {
        // 0 for any key that was never loaded or was dropped during the fetch.
        Integer lCount = mSKUStatusUPidAndCountMap.get(sku + stockStatusKey + productId);
        return lCount == null ? 0 : lCount;
    }

    public ProductSKUStockEntity getProductSKUStockEntity(String skuStatus)
    {
        // Expects the combined SKU + status key as built in the fetch; null when absent.
        return mSkuStatusAndEntityMap.get(skuStatus);
    }

    /**
     * The SKUs in stock, one entry a stock status; only that status when one is given.
     */
    public List<ProductSKUEntity> getProductSKUEntityList(String stockStatusKey)
    {
        List<ProductSKUEntity> lList = new ArrayList<>();
        for (ProductSKUStockEntity lEntity : mSkuStatusAndEntityMap.values()) {
            // A null status returns every entry.
            if (stockStatusKey == null || stockStatusKey.equals(lEntity.getValue("StockStatus"))) {
                lList.add(lEntity);
            }
        }
        return lList;
    }

    /**
     * SKU + stock status + unit ProductID to count.
     */
    public Map<String, Integer> getSKUStatusUPidAndCountMap()
    {
        // The live map, not a copy: a caller's changes alter the cache, and clearCache empties
        // what the caller holds.
        return mSKUStatusUPidAndCountMap;
    }

    public void clearCache()
    {
        mWarehouseId = null;
        mSKUStatusUPidAndCountMap.clear();
        mSkuStatusAndEntityMap.clear();
    }
}
