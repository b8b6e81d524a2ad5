/*
 * Wraps one fee item row with plain column getters, a few derived values and a Config JSON that is
 * parsed lazily. Two transient fields are not columns: the TS122 standard chosen for the current
 * entry, and the cached ConfigObject. The DAO answers which items may be offered for a pin xiang,
 * a dealer or a fee flag, and whether a customer already has an overlapping agreement. Each lookup
 * binds its arguments to SQL held in string resources, and null IDs are turned into non-null text
 * first.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A fee item (MS175_FeeItem) an agreement can be signed for. Its settings are the JSON column
 * Config ({MaxEndDate, IsNeedSelectPinXiang, BindingFeeProductIDs, IsRepeatable, Ratio}).
 */
public class MS175_FeeItemEntity extends BaseEntity
{
    /** The standard chosen for the agreement being entered; not a column. */
    private transient TS122_FeeItemAmountEntity mTS122;
    /**
     * getConfigObject parses this once and then reuses it; transient keeps it out of Java
     * serialization.
     */
    private transient ConfigObject mConfigObject;

    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getFeeItemName()
    {
        return getValue("FeeItemName");
    }

    public void setFeeItemName(String value)
    {
        setValue("FeeItemName", value);
    }

    public String getFeeItemGroupKey()
    {
        return getValue("FeeItemGroupKey");
    }

    public String getFeeItemGroupName()
    {
        return getValue("FeeItemGroupName");
    }

    public String getFeeItemNumber()
    {
        return getValueNoNull("FeeItemNumber");
    }

    public String getRemark()
    {
        return getValueNoNull("Remark");
    }

    public String getUnit()
    {
        return getValueNoNull("Unit");
    }

    public String getFactor()
    {
        return getValue("Factor");
    }

    /**
     * The decimal places of the count, 0 when missing.
     */
    public int getDigitsAsNumber()
    {
        // For example, Digits "2" gives 2.
        return Utils.obj2int(getValue("Digits"), 0);
    }

    public boolean isAsset()
    {
        // Only the exact text "1" marks an asset; "true", "01" or null do not.
        return "1".equals(getValue("IsAsset"));
    }

    public int getAssetNumberLength()
    {
        // Defaults to 20 when the column gives no int.
        return Utils.obj2int(getValue("AssetNumberLength"), 20);
    }

    /**
     * The SCM04 C254 keys of the places the item may be at (column PlaceInfoConfig, comma
     * separated).
     */
    @NonNull
    public List<String> getPlaceInfoConfig()
    {
        String lConfig = getValue("PlaceInfoConfig");
        // A blank or null config gives a new empty list. Otherwise Arrays.asList gives a
        // fixed-size list, so callers must not add to or remove from the result.
        return TextUtils.isEmptyOrOnlyWhiteSpace(lConfig) ? new ArrayList<>() : Arrays.asList(TextUtils.fastSplit(',', lConfig));
    }

    public NLevelRecyclerTreeView.NLevelTreeNode getTreeNode()
    {
        // The TID is the node's key and the item name its label. The entity rides along as the
        // tag, so a picked node leads back to it.
        NLevelRecyclerTreeView.NLevelTreeNode lNode = new NLevelRecyclerTreeView.NLevelTreeNode(getTID(), getFeeItemName());
        lNode.setTag(this);
        return lNode;
    }

    @Nullable
    public TS122_FeeItemAmountEntity getTS122()
    {
        return mTS122;
    }

    public void setTS122(@Nullable TS122_FeeItemAmountEntity ts122)
    {
        // Held only in memory and never written to a column, so a freshly loaded entity starts
        // with null.
        mTS122 = ts122;
    }

    @NonNull
    public ConfigObject getConfigObject()
    {
        if (mConfigObject == null) {
            // JsonUtils fills a new ConfigObject. Once cached, it is not re-read even if the
            // Config value changes later.
            mConfigObject = JsonUtils.fromJson(getValue("Config"), new ConfigObject());
        }
        return mConfigObject;
    }

    /**
     * The fields are package-private and named exactly as the JSON keys. An int flag missing from
     * the JSON keeps Java's default of 0, which reads as off.
     */
    public static class ConfigObject
    {
        /** yyyy-MM-dd */
        String MaxEndDate;
        int IsNeedSelectPinXiang;
        /** MS177 ProductIDs, comma separated */
        String BindingFeeProductIDs;
        int IsRepeatable;
        String Ratio;

        /**
         * The last day the agreement may end on (end of that day), or null.
         */
        @Nullable
        public Calendar getMaxEndDate()
        {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(MaxEndDate)) {
                return null;
            }
            try {
                // Calendar.getInstance uses the device's default time zone, so the end of day is
                // local time.
                Calendar lCalendar = Calendar.getInstance();
                lCalendar.setTime(DateTimeUtils.parse("yyyy-MM-dd", MaxEndDate));
                // Adding the next day and taking off one millisecond gives 23:59:59.999 on
                // MaxEndDate, so that whole day still counts.
                lCalendar.add(Calendar.DATE, 1);
                lCalendar.add(Calendar.MILLISECOND, -1);
                return lCalendar;
            } catch (java.text.ParseException e) {
                // A date that doesn't parse gives null, the same as a blank one, so callers can't
                // tell the two apart.
                return null;
            }
        }

        public boolean isNeedSelectPinXiang()
        {
            // Only 1 turns this on; 0, which is also the default for a missing key, and any other
            // value do not.
            return IsNeedSelectPinXiang == 1;
        }

        @NonNull
        public List<String> getBindingFeeProductIdList()
        {
            // Like getPlaceInfoConfig: an empty modifiable list when blank, otherwise a fixed-size
            // list.
            return TextUtils.isEmptyOrOnlyWhiteSpace(BindingFeeProductIDs) ? new ArrayList<>() : Arrays.asList(TextUtils.fastSplit(',', BindingFeeProductIDs));
        }

        public boolean isRepeatable()
        {
            return IsRepeatable == 1;
        }

        public String getRatio()
        {
            return Ratio;
        }
    }

    /**
     * The C254 name of a place key, or null.
     */
    public static String getPositionDescDisplayNameByKey(String key)
    {
        return SCM04_LesseeKey.getKeyValues("C254").get(key);
    }


    public static class DAO extends BaseEntityDao<MS175_FeeItemEntity>
    {
        public DAO(Context context)
        {
            // No table name is passed here, and every read goes through SQL resources.
            super(context);
        }

        public List<MS175_FeeItemEntity> getList()
        {
            return getListByArgs(R.string.sql_fee_get_fee_items);
        }

        /**
         * The items of the pin xiang (or of none) that the dealer may sign (column DealerIDs,
         * comma separated; blank for every dealer).
         */
        public List<MS175_FeeItemEntity> getList4PinXiangIdAndDealerId(String pinXiangId, String dealerId)
        {
            // Both IDs go through valueOfNoNull, so a null pin xiang or dealer is still bound as
            // text rather than null.
            return getListByArgs(R.string.sql_fee_get_fee_items_of_pinxiang_and_dealer, TextUtils.valueOfNoNull(pinXiangId), TextUtils.valueOfNoNull(dealerId));
        }

        /**
         * True when the customer has an agreement in force (not refused, cancelled, ended or
         * expired) for the item and pin xiang whose period meets fromDate..endDate.
         */
        public static boolean isHadTheSameItemInValidDateForJMLYP(String customerID, String fromDate, String endDate, String feeItemID, String pinXiangID)
        {
            // The answer depends only on whether any string comes back; its value is never used. A
            // null pin xiang ID is bound as text.
            return DBHelper.getStringByArgs(R.string.sql_fee_get_same_item_in_valid_date, customerID, fromDate, endDate, feeItemID, TextUtils.valueOfNoNull(pinXiangID)) != null;
        }

        /** The items offered under the fee flag (FeeFlagKey blank or that key). */
        public List<MS175_FeeItemEntity> getList4FeeFlagKey(String feeFlagKey)
        {
            // A null flag key is bound as text, so the query always gets a value.
            return getListByArgs(R.string.sql_fee_get_fee_items_of_flag, TextUtils.valueOfNoNull(feeFlagKey));
        }

        /**
         * The customer's agreements in force of the flag whose period meets startDate..endDate,
         * but the one excluded.
         */
        public static List<String> getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(String customerID, String startDate, String endDate, String feeFlagKey, String excludeFeeTid)
        {
            // Reads the cursor into a list of strings. The excluded TID and the flag key both go
            // through valueOfNoNull before they are bound.
            return DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_fee_get_same_flag_in_valid_date, customerID, startDate, endDate, TextUtils.valueOfNoNull(feeFlagKey), TextUtils.valueOfNoNull(excludeFeeTid)));
        }
    }
}
