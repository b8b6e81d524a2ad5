/*
 * Reads a person row whose getters return named columns; the Dao loads one person by ID through
 * the sql_get_person query, with personId as its only argument.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class MS02_PersonEntity extends BaseEntity
{
    public String getPhone()
    {
        return getValue("Phone");
    }

    public String getNiceName()
    {
        return getValue("NiceName");
    }

    public String getPersonName()
    {
        return getValue("PersonName");
    }

    public String getEmail()
    {
        return getValue("Email");
    }

    public String getHeadImage()
    {
        // Returns the raw column value; no path is resolved here.
        return getValue("HeadImage");
    }

    public static class Dao extends BaseEntityDao<MS02_PersonEntity>
    {
        public Dao(Context context)
        {
            super(context);
        }

        public MS02_PersonEntity getPersonEntity(String personId)
        {
            return getItemByArgs(R.string.sql_get_person, new String[]{personId});
        }
    }
}
