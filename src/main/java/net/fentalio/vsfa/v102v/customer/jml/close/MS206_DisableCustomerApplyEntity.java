/*
 * Builds a close-store application field by field and saves it to its table; a static lookup reads
 * a customer's current application status.
 */
package net.fentalio.vsfa.v102v.customer.jml.close;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;

/**
 * An application to close a customer's store (table MS206_DisableCustomerApply). StatusKey "01"
 * is pending, "03" closed.
 */
public class MS206_DisableCustomerApplyEntity extends BaseEntity
{
    /**
     * The table that DAO.save writes to; the setters below fill its columns by name.
     */
    public static final String TABLE_NAME = "MS206_DisableCustomerApply";

    public String getTID()
    {
        return getValue("TID");
    }

    /**
     * Every setter stores a string under its column name, so flags, codes and the apply time are
     * strings too.
     */
    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public void setApplyCustomerID(String value)
    {
        setValue("ApplyCustomerID", value);
    }

    public void setApplyPersonID(String value)
    {
        setValue("ApplyPersonID", value);
    }

    public void setApplyAccountID(String value)
    {
        setValue("ApplyAccountID", value);
    }

    public void setApplyDateTime(String value)
    {
        setValue("ApplyDateTime", value);
    }

    public void setApplyReasonKey(String value)
    {
        setValue("ApplyReasonKey", value);
    }

    public void setApplyPlatform(String value)
    {
        setValue("ApplyPlatform", value);
    }

    public void setApplyRemark(String value)
    {
        setValue("ApplyRemark", value);
    }

    public void setStatusKey(String value)
    {
        setValue("StatusKey", value);
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setRepeatCustomerID(String value)
    {
        setValue("RepeatCustomerID", value);
    }

    public static class DAO extends BaseEntityDao<MS206_DisableCustomerApplyEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * The status of the customer's latest application, or null when it has none.
         */
        public static String getCloseStatu(String customerId)
        {
            return DBHelper.getStringByArgs(R.string.sql_get_customer_close_statu, customerId);
        }

        public void save(MS206_DisableCustomerApplyEntity entity)
        {
            // Writes under TABLE_NAME through the base DAO's save; callers set TID and StatusKey
            // first.
            save(TABLE_NAME, entity);
        }
    }
}
