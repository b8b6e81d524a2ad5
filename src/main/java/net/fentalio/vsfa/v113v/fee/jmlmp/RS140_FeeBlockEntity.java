/*
 * Row of RS140_FeeBlock that ties an agreement (FeeAgreementID) to a BlockID and a PinXiangID,
 * with setters only apart from TID. The DAO saves lists under TABLE_NAME and reads an agreement's
 * block as an ID-name pair through a stored query.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;

/**
 * The block of an agreement (RS140_FeeBlock).
 */
public class RS140_FeeBlockEntity extends BaseEntity
{
    public static final String TABLE_NAME = "RS140_FeeBlock";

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

    public void setBlockID(String value)
    {
        setValue("BlockID", value);
    }

    public void setPinXiangID(String value)
    {
        setValue("PinXiangID", value);
    }

    public static class DAO extends BaseEntityDao<RS140_FeeBlockEntity>
    {
        public DAO(Context context)
        {
            // Unlike the DAOs that pass only the context, this one also hands its table name to
            // the base constructor.
            super(context, TABLE_NAME);
        }

        public void save(java.util.List<RS140_FeeBlockEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }

        /**
         * The agreement's block ID and name, or null.
         */
        public static KeyValueEntity getBlockIdAndNameByFeeId(String feeTid)
        {
            // Static, so no DAO instance is needed; feeTid is the agreement TID, bound as the
            // query's only argument.
            return DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(R.string.sql_fee_get_block_of_fee, feeTid));
        }
    }
}
