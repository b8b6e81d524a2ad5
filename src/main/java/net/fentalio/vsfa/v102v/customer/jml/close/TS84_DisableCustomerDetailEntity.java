/*
 * Photo rows tied to a close-store application by ApplyID, saved together as one list.
 */
package net.fentalio.vsfa.v102v.customer.jml.close;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A photo of an application to close a store (table TS84_DisableCustomerDetail).
 */
public class TS84_DisableCustomerDetailEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS84_DisableCustomerDetail";

    public String getPhotoUrl()
    {
        return getValue("PhotoUrl");
    }

    public void setPhotoUrl(String value)
    {
        setValue("PhotoUrl", value);
    }

    public void setApplyID(String value)
    {
        setValue("ApplyID", value);
    }

    /**
     * Like the other setters, the flag is stored as a string under its column name.
     */
    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public void setSequence(String value)
    {
        setValue("Sequence", value);
    }

    public static class DAO extends BaseEntityDao<TS84_DisableCustomerDetailEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Saves the whole list under TABLE_NAME and passes any failure on, so callers must handle
         * it.
         */
        public void save(List<TS84_DisableCustomerDetailEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
