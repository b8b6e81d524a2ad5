/*
 * Keeps one visit's sales-step data in a BaseState store named after the visit record id, so each
 * visit has its own set of keys. Lists, the AI count map and the scanned-SKU holder go through the
 * private get/put pair as Gson JSON text. Plain values such as the sale number and order type are
 * stored as strings as they are. Getters for lists and the holder return a fresh default instead
 * of null. The CPR stock-count manager lives only in memory and is never written to the store.
 */
package net.fentalio.vsfa.v104v.work.sell;

import androidx.annotation.NonNull;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v104v.work.cpr.CprStockCountManager;

/**
 * The sales step's data of one visit: its lines, owed goods, scanned SKUs, sale number, order
 * type, remark, totals and AI counts. Each setter writes it to the visit's state at once.
 */
public class SellManager_MPU extends BaseState
{
    /** The unit lookup of a use-type row is rebuilt from its units, so it is not stored. */
    private static final Gson GSON = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy()
    {
        @Override
        public boolean shouldSkipField(FieldAttributes f)
        {
            // The match is on the field name alone, so a field of that name in any class written
            // through GSON is left out; reads are unchanged because only a serialisation strategy
            // is added.
            return f.getName().equals("mProductIDAndUnitMap");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz)
        {
            // No whole class is skipped; only the named field above is.
            return false;
        }
    }).create();
    /**
     * Built with each manager, not stored, so a second SellManager_MPU for the same visit gets a
     * fresh one.
     */
    private final CprStockCountManager mCprStockCountManager = new CprStockCountManager();

    public SellManager_MPU(String visitRecordId)
    {
        // The store name is "Work_" + id + "_Sell", e.g. id "A1" gives "Work_A1_Sell"; two
        // managers built with the same id read and write the same values.
        super(VSfaApplication.getInstance(), "Work_" + visitRecordId + "_Sell");
    }

    private <T> T get(String key, Type type, T defValue)
    {
        String lJson = getString(key, null);
        // Gson throws on text that is not valid JSON for the type; a missing key skips parsing
        // altogether.
        T lValue = lJson == null ? null : GSON.fromJson(lJson, type);
        // A missing key and JSON that Gson reads as null both fall back to defValue.
        return lValue == null ? defValue : lValue;
    }

    private void put(String key, Object value)
    {
        // A null value is handed to putString as null rather than turned into the JSON text null.
        putString(key, value == null ? null : GSON.toJson(value)).commit();
    }

    @NonNull
    public List<OrderDetailProductEntity_MPU> getSaleDataAndDetail()
    {
        // The TypeToken keeps the element type so Gson builds OrderDetailProductEntity_MPU objects
        // rather than maps; each call parses a new list, so edits to it are kept only after
        // setSaleDataAndDetail.
        return get("SaleDataAndDetail", new TypeToken<List<OrderDetailProductEntity_MPU>>(){}.getType(), new ArrayList<>());
    }

    public void setSaleDataAndDetail(List<OrderDetailProductEntity_MPU> list)
    {
        put("SaleDataAndDetail", list);
    }

    @NonNull
    public List<OrderDetailProductEntity_MPU> getQianHuoDataAndDetail()
    {
        // Same rule as the sale lines: a new list on every call, saved only through the setter.
        return get("QianHuoDataAndDetail", new TypeToken<List<OrderDetailProductEntity_MPU>>(){}.getType(), new ArrayList<>());
    }

    public void setQianHuoDataAndDetail(List<OrderDetailProductEntity_MPU> list)
    {
        put("QianHuoDataAndDetail", list);
    }

    public ScannedSkuHolder getScannedSkuHolder()
    {
        // Each call parses a new holder, so changes to it must be saved with setScannedSkuHolder.
        return get("ScannedSkuHolder", ScannedSkuHolder.class, new ScannedSkuHolder());
    }

    public void setScannedSkuHolder(ScannedSkuHolder holder)
    {
        put("ScannedSkuHolder", holder);
    }

    public String getSaleNumber()
    {
        // Stored as plain text, not JSON; null until a number is set.
        return getString("SaleNumber", null);
    }

    public void setSaleNumber(String saleNumber)
    {
        putString("SaleNumber", saleNumber).commit();
    }

    public String getOrderType()
    {
        // "01" is returned while no order type has been set.
        return getString("OrderType", "01");
    }

    public void setOrderType(String orderType)
    {
        putString("OrderType", orderType).commit();
    }

    public String getRemark()
    {
        // An unset remark reads as the empty string rather than null.
        return getString("Remark", "");
    }

    public void setRemark(String remark)
    {
        putString("Remark", remark).commit();
    }

    public void setTotalAmount(String totalAmount)
    {
        putString("TotalAmount", totalAmount).commit();
    }

    public void setTotalInfo(String totalInfo)
    {
        putString("TotalInfo", totalInfo).commit();
    }

    public CprStockCountManager getCprStockCountManager()
    {
        // The same in-memory instance on every call.
        return mCprStockCountManager;
    }

    /** Unit ProductID to the count AI recognition gave it; null clears them. */
    public void setPidAndAiCount(Map<String, String> pidAndAiCount)
    {
        put("PidAndAiCount", pidAndAiCount);
    }

    /** The sum of the counts AI recognition gave. */
    public int getAiOcrTotalCount()
    {
        int lTotal = 0;
        // Read back with a map TypeToken so the values stay strings; passing null as the default
        // lets a missing or cleared map skip the loop.
        Map<String, String> lMap = get("PidAndAiCount", new TypeToken<Map<String, String>>(){}.getType(), null);
        if (lMap != null) {
            for (String lCount : lMap.values()) {
                // Each count string is turned into an int and added, e.g. {"P1":"3","P2":"5"}
                // gives 8; a missing map gives 0.
                lTotal += Utils.obj2int(lCount);
            }
        }
        return lTotal;
    }

    public int getTotalBigCountOfSell()
    {
        // Stored as decimal text; an unset value reads as the text "0".
        return Utils.obj2int(getString("TotalBigCountOfSell", "0"));
    }

    public void setTotalBigCountOfSell(int count)
    {
        // Written with String.valueOf, e.g. 12 is stored as "12".
        putString("TotalBigCountOfSell", String.valueOf(count)).commit();
    }

    /** The check errors of the last submit; null clears them. */
    public void setErrorList(List<String> errorList)
    {
        put("ErrorList", errorList);
    }
}
