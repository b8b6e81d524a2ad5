/*
 * Writes the payment rows of an agreement: which dealer pays, the dealer's amount and the agent's
 * own amounts, and the payment config. All of these are text setters, and only the TID can be read
 * back. The DAO saves lists of rows into TABLE_NAME and reads the paying dealer of an agreement as
 * one key-value pair.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;

/**
 * The dealer that pays an agreement (TS69_FeePaymentDtl).
 */
public class TS69_FeePaymentDtlEntity extends BaseEntity
{
    /**
     * The DAO's constructor and save both use this one constant.
     */
    public static final String TABLE_NAME = "TS69_FeePaymentDtl";

    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID", value);
    }

    public void setDealerID(String value)
    {
        setValue("DealerID", value);
    }

    public void setDealerAmount(String value)
    {
        setValue("DealerAmount", value);
    }

    public void setSelfAmount(String value)
    {
        setValue("SelfAmount", value);
    }

    public void setSelfAmountAfter(String value)
    {
        setValue("SelfAmountAfter", value);
    }

    public void setFeePaymentConfigID(String value)
    {
        setValue("FeePaymentConfigID", value);
    }

    public static class DAO extends BaseEntityDao<TS69_FeePaymentDtlEntity>
    {
        public DAO(Context context)
        {
            // Hands TABLE_NAME to the base DAO, as the other agreement DAOs do.
            super(context, TABLE_NAME);
        }

        /**
         * Writes the whole list into TABLE_NAME; any exception from the base save reaches the
         * caller.
         */
        public void save(java.util.List<TS69_FeePaymentDtlEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }

        /**
         * The paying dealer's ID and name of the agreement, or null.
         */
        public static KeyValueEntity getDealerIdAndName(String feeTid)
        {
            // Static, so it needs no DAO instance or context. The cursor comes from the SQL
            // resource with the agreement TID bound, and DBHelper turns it into a single
            // KeyValueEntity.
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(R.string.sql_fee_get_dealer_of_fee, feeTid));
        }
    }
}
