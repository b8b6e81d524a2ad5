/*
 * Loads a dealer's stock from a server action and caches it per customer as a map from product ID
 * joined to stock status onto a count string, with one entry per dealer. isEnable decides whether
 * the feature applies. requestCacheFirstThenOnline goes online only when no map is cached, and
 * requestOnline sends the dealer ID asynchronously. On success the parsed map is stored before the
 * caller's callback runs, so the callback can read it back through getPidStatusAndCountMap.
 */
package net.fentalio.vsfa.v104v.work.sell;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.exception.DebugInfoBuilder;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCacheByCustomerId;

public class WebApi4GetDealerStock {
    private static final String API_ACTION_NAME = "DMS.api.InventoryView.GetDealerStock";//获取经销商库存
    /**
     * The dealer ID is appended to this prefix, e.g. D1 gives ".DealerStock.D1"; a null ID becomes
     * ".DealerStock.null" through string concatenation.
     */
    private static final String CACHE_KEY = ".DealerStock.";

    @Nullable
    public static Map<String,String> getPidStatusAndCountMap(String customerID, String DealerID){
        return WhenFullInitSyncThenAutoClearCacheByCustomerId.get(customerID,CACHE_KEY+DealerID);
    }

    /**
     * Blank or null IDs give false; otherwise all three settings must agree, with the
     * select-first-then-all setting required to be off.
     */
    public static boolean isEnable(@Nullable String DealerID) {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(DealerID)) {
            return false;
        }
        return CM01_LesseeCM.isOrderEnableMainWarehouseInfo()
                && !CM01_LesseeCM.isOrderEnableSelectMainWarehouseStockCountFirstThenAll()
                && CM01_LesseeCM.getBoolOnlyFromMainServer("OrderEnableGetDealerMainWarehouseStock");
    }

    /**
     * Any cached map, even an empty one, runs onSuccess at once on the calling thread; otherwise
     * onSuccess runs only after a successful request, and never on error.
     */
    public static void requestCacheFirstThenOnline(String customerID, @Nullable String DealerID, @Nullable Runnable onSuccess) {
        if(getPidStatusAndCountMap(customerID, DealerID) == null) {
            requestOnline(customerID, DealerID, onSuccess);
        }else{
            if(onSuccess != null){
                onSuccess.run();
            }
        }
    }

    public static void requestOnline(String customerID, String DealerID, @Nullable Runnable onSuccess) {
        try {
            LogEx.d(API_ACTION_NAME, "DealerID=", DealerID);
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName(API_ACTION_NAME)
                    .addRequestParams("dealerID", DealerID)
                    .setOnError(response -> {
                        LogEx.w(API_ACTION_NAME, response);
                        // The error path shows the server message and writes nothing to the cache.
                        ToastEx.makeTextAndShowLong(response.getMessage());
                    })
                    .setOnSuccessBeforePostExecute(response-> {
                        // Cached here, ahead of setOnSuccess, so the map is already stored when
                        // onSuccess runs.
                        setPidStatusAndCountMap(customerID, DealerID, response.getPidStatusAndCountMap());
                    })
                    .setOnSuccess(response -> {
                        if(onSuccess != null){
                            onSuccess.run();
                        }
                    })
                    .requestAsync(ApiResponse.class);
        } catch (Exception e) {
            // Exceptions while building or starting the request are only logged, and onSuccess is
            // not called.
            LogEx.w(API_ACTION_NAME, "出现未知异常", e);
        }
    }

    public static void setPidStatusAndCountMap(String customerID, String DealerID, Map<String, String> pidStatusAndCountMap) {
        WhenFullInitSyncThenAutoClearCacheByCustomerId.put(customerID, CACHE_KEY+DealerID, pidStatusAndCountMap);
    }

    //region ResponseEntity
    public static class ApiResponse extends AsyncBaseEntity<List<ProductStockCountOnline>> {
        private Map<String,String> mPidStatusAndCountMap;
        @NonNull
        public Map<String,String> getPidStatusAndCountMap(){
            if(mPidStatusAndCountMap == null){
                // A null or empty list yields an empty map, not null, so even an empty reply is
                // cached.
                if(Data == null || Data.isEmpty()){
                    mPidStatusAndCountMap = new HashMap<>();
                    LogEx.i(API_ACTION_NAME, "接口没有返回库存=", OriginalResponseString);
                }else{
                    mPidStatusAndCountMap = new HashMap<>(Data.size());
                    DebugInfoBuilder debugInfoBuilder = new DebugInfoBuilder();
                    for (ProductStockCountOnline item : Data) {
                        // Plain concatenation, e.g. ProductID "P1" and StockStatus "2" give key
                        // "P12"; a repeated pair overwrites the earlier count.
                        mPidStatusAndCountMap.put(item.ProductID + item.StockStatus, item.Count);
                        // For the log only, a 36-character ID is cut to its last 12 characters and
                        // the status loses its first character.
                        debugInfoBuilder.append(item.ProductID != null && item.ProductID.length() == 36 ? item.ProductID.substring(24) : item.ProductID)
                                .append(' ')
                                .append(item.StockStatus.substring(1))
                                .append(' ')
                                .append(item.Count).append('\n');
                    }
                    LogEx.i(API_ACTION_NAME, "接口返回数量=", Data.size(), debugInfoBuilder);
                }
            }
            return mPidStatusAndCountMap;
        }
    }
    /**
     * Sku is carried in each row but not used in the map.
     */
    public static class ProductStockCountOnline {
        public String ProductID;
        public String Sku;
        public String StockStatus;
        public String Count;
    }
    //endregion
}
