/*
 * Reads an account row: the getters read columns by name, and the Dao loads one account by ID
 * through the sql_get_account query.
 */
package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

public class MS01_AccountEntity extends BaseEntity
{
    public String getPersonID()
    {
        return getValue("PersonID");
    }

    public String getAccountName()
    {
        return getValue("AccountName");
    }

    public static class Dao extends BaseEntityDao<MS01_AccountEntity>
    {
        public Dao(Context context)
        {
            super(context);
        }

        public MS01_AccountEntity getAccount(String accountId)
        {
            // The account ID is the query's only argument.
            return getItemByArgs(R.string.sql_get_account, new String[]{accountId});
        }
    }
}
