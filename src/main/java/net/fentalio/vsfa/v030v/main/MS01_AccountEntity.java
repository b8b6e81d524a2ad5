package net.fentalio.vsfa.v030v.main;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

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
            java.util.List<MS01_AccountEntity> lList = getListByArgs("SELECT * FROM MS01_Account WHERE IsDelete = 0 AND TID = ?1", new String[]{accountId});
            return lList.isEmpty() ? null : lList.get(0);
        }
    }
}
