/*
 * Reads one fee item standard row and turns its text columns into numbers where needed: two
 * doubles with different defaults, the same columns as raw text, and a list of month numbers. The
 * DAO fetches the row for a fee item and a customer through one SQL resource.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard of a fee item (TS122_FeeItemAmount): the monthly exchange count per unit
 * (StandardCount), its monthly maximum (StandardMaxCount), the least count to sign (MinCount) and
 * the months counted at the item's ratio (SpecialMonths, comma separated month numbers).
 */
public class TS122_FeeItemAmountEntity extends BaseEntity
{
    /**
     * -1 when missing or not a number.
     */
    public double getStandardCount()
    {
        // The -1 default keeps a missing value apart from a real 0.
        return Utils.obj2double(getValue("StandardCount"), -1D);
    }

    /**
     * 0 (no maximum) when missing.
     */
    public double getStandardMaxCount()
    {
        // Here the default is 0, so a missing maximum and an explicit 0 look the same.
        return Utils.obj2double(getValue("StandardMaxCount"), 0D);
    }

    public String getAmount()
    {
        // Reads the same StandardCount column as getStandardCount, but as raw text.
        return getValue("StandardCount");
    }

    public String getMaxAmount()
    {
        return getValue("StandardMaxCount");
    }

    public String getMinCount()
    {
        return getValue("MinCount");
    }

    public List<Integer> getSpecialMonthList()
    {
        List<Integer> lMonths = new ArrayList<>();
        // A blank or missing value gives an empty list, never null.
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getValue("SpecialMonths"))) {
            for (String lMonth : TextUtils.fastSplit(',', getValue("SpecialMonths"))) {
                // A part that isn't a number becomes -1, which matches no month; for example,
                // "3,x,12" gives [3, -1, 12].
                lMonths.add(Utils.obj2int(lMonth, -1));
            }
        }
        return lMonths;
    }

    public static class DAO extends BaseEntityDao<TS122_FeeItemAmountEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * The item's standard for this customer, else its general one (no CustomerID); null when
         * there is none.
         */
        @Nullable
        public TS122_FeeItemAmountEntity get4jmlypOnly(String feeItemId, String customerId)
        {
            // Binds the item ID first and the customer ID second; choosing the customer's standard
            // over the general one happens inside the SQL resource.
            return getItemByArgs(R.string.sql_fee_get_fee_item_amount, new String[]{feeItemId, customerId});
        }
    }
}
