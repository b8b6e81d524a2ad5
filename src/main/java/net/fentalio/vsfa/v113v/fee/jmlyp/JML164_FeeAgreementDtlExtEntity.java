/*
 * Row of JML164_FeeAgreementDtlExt holding, per fee item of an agreement, the JMLBX_PM and
 * JMLBX_Total counts as strings. They are read and written by column name through BaseEntity,
 * while FeeAgreementID and IsDelete can only be set here. The DAO hands its table name to the base
 * constructor and saves lists under it.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * The freezer counts of an agreement's fee item: faces (PM) and layers (Total).
 */
public class JML164_FeeAgreementDtlExtEntity extends BaseEntity
{
    /**
     * Used both by the DAO constructor and by every save.
     */
    public static final String TABLE_NAME = "JML164_FeeAgreementDtlExt";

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

    public String getJMLBX_PM()
    {
        return getValue("JMLBX_PM");
    }

    public void setJMLBX_PM(String value)
    {
        setValue("JMLBX_PM", value);
    }

    public String getJMLBX_Total()
    {
        return getValue("JMLBX_Total");
    }

    public void setJMLBX_Total(String value)
    {
        setValue("JMLBX_Total", value);
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID", value);
    }

    public static class DAO extends BaseEntityDao<JML164_FeeAgreementDtlExtEntity>
    {
        public DAO(Context context)
        {
            // Passes the table name to the base class as well as the context.
            super(context, TABLE_NAME);
        }

        public void save(java.util.List<JML164_FeeAgreementDtlExtEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
