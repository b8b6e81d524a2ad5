/*
 * Holds one row of TS70_FeeExChangeDtl in the string-keyed value store of BaseEntity: each getter
 * or setter reads or writes the column of the same name, so prices and counts stay strings and
 * callers parse them. The nested DAO writes a list of rows under TABLE_NAME through the base save.
 * It reads an agreement's rows back through the sql_fee_get_exchanges_of_agreement query, with the
 * agreement TID as its only argument.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * A month of an agreement's exchange plan (TS70_FeeExChangeDtl).
 */
public class TS70_FeeExChangeDtlEntity extends BaseEntity
{
    /**
     * Handed to the base save, so every row of a list lands in this one table.
     */
    public static final String TABLE_NAME = "TS70_FeeExChangeDtl";

    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getFeeProductID()
    {
        return getValue("FeeProductID");
    }

    public void setFeeProductID(String value)
    {
        setValue("FeeProductID", value);
    }

    public String getPrice()
    {
        return getValue("Price");
    }

    public void setPrice(String value)
    {
        setValue("Price", value);
    }

    public String getCount()
    {
        return getValue("Count");
    }

    public void setCount(String value)
    {
        setValue("Count", value);
    }

    public String getStandardCount()
    {
        return getValue("StandardCount");
    }

    public void setStandardCount(String value)
    {
        setValue("StandardCount", value);
    }

    public String getMonthID()
    {
        return getValue("MonthID");
    }

    public void setMonthID(String value)
    {
        setValue("MonthID", value);
    }

    /**
     * From here on the columns have setters only: this class reads them nowhere, it only fills
     * them in rows about to be saved.
     */
    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setFeeItemID(String value)
    {
        setValue("FeeItemID", value);
    }

    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID", value);
    }

    public void setProductName(String value)
    {
        setValue("ProductName", value);
    }

    public void setAmount(String value)
    {
        setValue("Amount", value);
    }


    public static class DAO extends BaseEntityDao<TS70_FeeExChangeDtlEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public void save(java.util.List<TS70_FeeExChangeDtlEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }

        /**
         * feeTid is the agreement's TID; an agreement with no plan rows gives whatever empty
         * result the base query helper returns.
         */
        public java.util.List<TS70_FeeExChangeDtlEntity> getItems(String feeTid)
        {
            return getListByArgs(R.string.sql_fee_get_exchanges_of_agreement, feeTid);
        }
    }
}
