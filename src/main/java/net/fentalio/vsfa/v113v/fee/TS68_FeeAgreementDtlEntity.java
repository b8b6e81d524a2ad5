/*
 * Maps one fee item line of an agreement onto the key-value store, with getters for the values
 * read back and setters for the values written. The DAO is bound to TABLE_NAME. It saves lists of
 * lines and loads the lines of one agreement by the agreement's TID through a stored SQL resource.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * A fee item of an agreement (TS68_FeeAgreementDtl).
 */
public class TS68_FeeAgreementDtlEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS68_FeeAgreementDtl";

    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getFeeItemID()
    {
        return getValue("FeeItemID");
    }

    public void setFeeItemID(String value)
    {
        setValue("FeeItemID", value);
    }

    public String getCount()
    {
        return getValue("Count");
    }

    public void setCount(String value)
    {
        setValue("Count", value);
    }

    /**
     * The place text is stored as given; nothing here checks it against the item's allowed place
     * keys.
     */
    public String getPlaceInfo()
    {
        return getValue("PlaceInfo");
    }

    public void setPlaceInfo(String value)
    {
        setValue("PlaceInfo", value);
    }

    public String getRemark()
    {
        return getValue("Remark");
    }

    public void setRemark(String value)
    {
        setValue("Remark", value);
    }

    /**
     * There is no setter for this; the name is only there when the loading query returns a
     * FeeItemName column.
     */
    public String getFeeItemName()
    {
        return getValue("FeeItemName");
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID", value);
    }

    public void setAmount(String value)
    {
        setValue("Amount", value);
    }

    public void setUnitScore(String value)
    {
        setValue("UnitScore", value);
    }

    public void setTargetSocre(String value)
    {
        setValue("TargetSocre", value);
    }

    public void setIsUnqualified(String value)
    {
        setValue("IsUnqualified", value);
    }

    public void setSingleAmount(String value)
    {
        setValue("SingleAmount", value);
    }


    public static class DAO extends BaseEntityDao<TS68_FeeAgreementDtlEntity>
    {
        public DAO(Context context)
        {
            // Hands TABLE_NAME to the base DAO, as the agreement DAO does.
            super(context, TABLE_NAME);
        }

        public void save(java.util.List<TS68_FeeAgreementDtlEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }

        public java.util.List<TS68_FeeAgreementDtlEntity> getItems(String feeTid)
        {
            // feeTid is the agreement's TID and the only argument bound to the query.
            return getListByArgs(R.string.sql_fee_get_items_of_agreement, feeTid);
        }
    }
}
