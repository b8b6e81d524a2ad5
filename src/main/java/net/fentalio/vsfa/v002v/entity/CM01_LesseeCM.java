/*
 * Reads the lessee's settings from CM01_LesseeCM, one query per call, and turns the text values
 * into booleans, numbers and lists. Most getters read only the main server's row (f_server_type
 * '1'); a few prefer the second server's. Missing settings fall back to a default, and the named
 * getters fix the key and default for each feature.
 */
package net.fentalio.vsfa.v002v.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;

/**
 * The lessee's settings, as the sync brings them into CM01_LesseeCM (f_server_type 1 is the main
 * server, 2 the second).
 */
public class CM01_LesseeCM
{
    /**
     * Null when there is no undeleted main-server row for the key; LIMIT 1 takes one row if there
     * are several.
     */
    public static String getValueOnlyFromMainServer(String key)
    {
        return DBHelper.getStringByArgs("SELECT Value FROM CM01_LesseeCM WHERE IsDelete = 0 AND Key = ?1 AND f_server_type = '1' LIMIT 1", key);
    }

    public static boolean getBoolOnlyFromMainServer(String key, boolean defValue)
    {
        return toBool(getValueOnlyFromMainServer(key), defValue);
    }

    private static boolean toBool(String value, boolean defValue)
    {
        // Only a missing value falls back to defValue; a present one is true for "1" or "true" in
        // any case after trimming, so " TRUE " gives true and "yes" or an empty value gives false.
        return value == null ? defValue : "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
    }

    /**
     * A comma separated setting as a list; defValue (also comma separated) when it is missing.
     */
    public static List<String> getListOnlyFromMainServer(String key, String defValue)
    {
        String lValue = getValueOnlyFromMainServer(key);
        if (lValue == null) {
            lValue = defValue;
        }
        // Blank or missing text gives a new empty list; otherwise the comma split is wrapped by
        // Arrays.asList, a fixed-size list that callers cannot add to. For example, "01,03" gives
        // ["01", "03"].
        return lValue == null || lValue.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(TextUtils.fastSplit(',', lValue.trim()));
    }

    public static boolean isEnableJMLYPFeeChangeDuiXianProduct()
    {
        // Uses the one-argument overload, whose default is false.
        return getBoolOnlyFromMainServer("EnableJMLYPFeeChangeDuiXianProduct");
    }

    public static boolean isEnableV5()
    {
        return getBoolOnlyFromMainServer("IsEnableV5", false);
    }

    public static boolean isEnableV5_NewDelivery()
    {
        return getBoolOnlyFromMainServer("IsEnableV5_NewDelivery", false);
    }

    public static boolean getBoolFromSecondServerFirstThenMainServer(String key)
    {
        return getBoolFromSecondServerFirstThenMainServer(key, false);
    }

    public static boolean getBoolOnlyFromMainServer(String key)
    {
        return getBoolOnlyFromMainServer(key, false);
    }

    public static int getIntOnlyFromMainServer(String key, int defValue)
    {
        String lValue = getValueOnlyFromMainServer(key);
        try {
            // Trimmed before parsing, so " 12 " gives 12; missing or non-numeric text gives
            // defValue.
            return lValue == null ? defValue : Integer.parseInt(lValue.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static boolean isOrderEnableMainWarehouseInfo()
    {
        return getBoolOnlyFromMainServer("OrderEnableMainWarehouseInfo");
    }

    public static boolean isOrderEnableSelectMainWarehouseStockCountFirstThenAll()
    {
        return getBoolOnlyFromMainServer("OrderEnableSelectMainWarehouseStockCountFirstThenAll");
    }

    /**
     * The stamp image printed on documents, a path under the image folder.
     */
    public static String getPrintStamp()
    {
        return getValueOnlyFromMainServer("PrintStamp");
    }

    public static boolean isEnableMultiProductUnitsMode()
    {
        return getBoolOnlyFromMainServer("EnableMultiProductUnitsMode", false);
    }

    /**
     * The second server's value when it has one, else the main server's, else defValue.
     */
    public static String getValueFromSecondServerFirstThenMainServer(String key, String defValue)
    {
        // Sorting f_server_type in descending order puts a second-server row ('2') before a
        // main-server one ('1'), and LIMIT 1 keeps the first.
        String lValue = DBHelper.getStringByArgs("SELECT Value FROM CM01_LesseeCM WHERE IsDelete = 0 AND Key = ?1 ORDER BY f_server_type DESC LIMIT 1", key);
        return lValue == null ? defValue : lValue;
    }

    public static boolean isEnableSelectProductAndEditNow()
    {
        return getBoolOnlyFromMainServer("IsEnableSelectProductAndEditNow", false);
    }

    public static boolean isEnableShowProductImageAtSelectedView()
    {
        return getBoolOnlyFromMainServer("IsEnableShowProductImageAtSelectedView", false);
    }

    /**
     * The use types (C042 keys) a sale can take, comma-separated in the setting; "01" when unset.
     */
    public static List<String> getUseTypeKeyList4Sell()
    {
        // An unset setting gives the single type "01"; a present but blank one gives no types.
        return getListOnlyFromMainServer("UseTypeKeyList4Sell", "01");
    }

    /**
     * What stands between one unit's figures and the next, e.g. in "2箱 3瓶".
     */
    public static String getUnitSpaceChars()
    {
        String lValue = getValueOnlyFromMainServer("UnitSpaceChars");
        // Null only when unset; an empty stored value is used as it stands, putting nothing
        // between units.
        return lValue == null ? " " : lValue;
    }

    public static boolean getBoolFromSecondServerFirstThenMainServer(String key, boolean defValue)
    {
        // Prefers the second server, then applies toBool, so an unset key gives defValue.
        return toBool(getValueFromSecondServerFirstThenMainServer(key, null), defValue);
    }

    /**
     * Products of the YP line are taken off the sales list in the JMLMP builds only.
     */
    public static <T> Map<String, T> isEnableJmlMpSellYp_removeYpProductList(Map<String, T> skuAndProductMap)
    {
        // Returns the very map it is given.
        return skuAndProductMap;
    }

    public static class DefaultFillConfig
    {
        /**
         * The raw setting text; null when unset, in which case neither mode holds.
         */
        private final String mValue;

        DefaultFillConfig(String value)
        {
            mValue = value;
        }

        /** The sales step opens with the SKUs of earlier sales. */
        public boolean isAutoFillMode()
        {
            return "1".equals(mValue);
        }

        /** The sales step offers a button that fills them in. */
        public boolean isManualFillMode()
        {
            return "2".equals(mValue);
        }
    }

    public static DefaultFillConfig getDefaultFillConfig4Sell()
    {
        return new DefaultFillConfig(getValueOnlyFromMainServer("DefaultFillConfig4Sell"));
    }

    /**
     * The re-order mode: "01" none, "02" and "03" the two re-order pages.
     */
    public static String getDefaultFillConfig4Sell2()
    {
        String lValue = getValueOnlyFromMainServer("DefaultFillConfig4Sell2");
        // An unset setting gives "01".
        return lValue == null ? "01" : lValue;
    }

    public static boolean isNeedShowRemark4SellTotal()
    {
        return getBoolOnlyFromMainServer("IsNeedShowRemark4SellTotal", false);
    }

    public static boolean isNeedShowShiFen()
    {
        return getBoolOnlyFromMainServer("IsNeedShowShiFen", false);
    }

    public static boolean isEnableShowTotalPXCount()
    {
        return getBoolOnlyFromMainServer("IsEnableShowTotalPXCount", false);
    }

    public static List<String> getProductCategoryKeyWhiteList()
    {
        // With a null default, an unset setting gives an empty list.
        return getListOnlyFromMainServer("ProductCategoryKeyWhiteList", null);
    }

    public static boolean isEnableReturnSalesOnlyUseNormalPrice()
    {
        return getBoolOnlyFromMainServer("IsEnableReturnSalesOnlyUseNormalPrice", false);
    }

    /**
     * Use types whose price is held to its limits, comma-separated; none when unset.
     */
    public static boolean isNotTeJiaAndNeedCtrlPrice(String useTypeKey)
    {
        // The null default makes an unset list empty, so in that case no use type is controlled.
        return getListOnlyFromMainServer("UseTypeKeyList4CtrlPrice", null).contains(useTypeKey);
    }

    /**
     * How many cases a sale may hold for each case AI recognition counted (e.g. 1.1).
     */
    public static double getSellCountWithAiCountLimitRatio()
    {
        // Gives 1 when the setting is absent, per obj2double's default; for example, 1.1 with 10
        // recognised cases allows 11.
        return Utils.obj2double(getValueOnlyFromMainServer("SellCountWithAiCountLimitRatio"), 1d);
    }
}
