/*
 * Maps one pin xiang count row of an agreement onto the key-value store. The ID, the product group
 * key and the count can be read back, while the links to the agreement and the fee item and the
 * delete flag can only be set. The DAO writes lists of rows into TABLE_NAME.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A pin xiang count of an agreement (TS266_FeeAgreementDtl).
 */
public class TS266_FeeAgreementDtlEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS266_FeeAgreementDtl";

    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getProductBelongKey()
    {
        return getValue("ProductBelongKey");
    }

    public void setProductBelongKey(String value)
    {
        setValue("ProductBelongKey", value);
    }

    /**
     * The count is kept as text; nothing here parses it or checks its range.
     */
    public String getCount()
    {
        return getValue("Count");
    }

    public void setCount(String value)
    {
        setValue("Count", value);
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID", value);
    }

    public void setFeeItemID(String value)
    {
        setValue("FeeItemID", value);
    }

    public static class DAO extends BaseEntityDao<TS266_FeeAgreementDtlEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Any exception from the base save goes to the caller, which has to handle a failed write.
         */
        public void save(java.util.List<TS266_FeeAgreementDtlEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
