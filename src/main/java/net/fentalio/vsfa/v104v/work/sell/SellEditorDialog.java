/*
 * Stores the map as one serializable intent extra and reads it back, and finds a SKU's entry for a
 * given stock status in such a map.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries what was entered for the chosen SKUs between screens: SKU to its stock status entries.
 */
public class SellEditorDialog
{
    private static final String EXTRA_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP = "SelectedSkuAndStockStatusModelListMap";

    @SuppressWarnings("unchecked")
    public static HashMap<String, ArrayList<SellEditorSkuStatusModel>> SelectedSkuAndStockStatusModelListMap_readFromIntent(Intent intent)
    {
        Object lMap = intent.getSerializableExtra(EXTRA_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP);
        // A missing extra gives a new empty map, never null. The cast is unchecked, so the extra
        // must have been put by put2Intent.
        return lMap == null ? new HashMap<>() : (HashMap<String, ArrayList<SellEditorSkuStatusModel>>) lMap;
    }

    public static void SelectedSkuAndStockStatusModelListMap_put2Intent(Intent intent, HashMap<String, ArrayList<SellEditorSkuStatusModel>> map)
    {
        intent.putExtra(EXTRA_SELECTED_SKU_AND_STOCK_STATUS_MODEL_LIST_MAP, map);
    }

    /**
     * The SKU's entries in that stock status (the status of their first use type), or null.
     */
    public static SellEditorSkuStatusModel getModel(HashMap<String, ArrayList<SellEditorSkuStatusModel>> map, String sku, String stockStatusKey)
    {
        ArrayList<SellEditorSkuStatusModel> lList = map.get(sku);
        if (lList != null) {
            for (SellEditorSkuStatusModel lModel : lList) {
                // Entries with no use types are skipped. The given key is compared first, so it
                // must not be null. An unknown SKU or no match gives null.
                if (!lModel.getUseTypeList().isEmpty() && stockStatusKey.equals(lModel.getUseTypeList().get(0).getStockStatusKey())) {
                    return lModel;
                }
            }
        }
        return null;
    }
}
