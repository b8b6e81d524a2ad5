/*
 * A read-only view of menu configuration rows: MenuConfig reads the menu's name and URL from its
 * own row, and its Dao looks up a menu name by URL with one SQL query, ignoring rows marked
 * deleted.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;

/**
 * One menu of the lessee's menu configuration (table RS05_Role_Menu).
 */
public class MenuConfig extends BaseEntity
{
    public String getMenuUrl()
    {
        // getValueNoNull is used here rather than getValue, so callers such as MenuConfig4H5 can
        // put the result into a MenuItem or Bundle without a null check.
        return getValueNoNull("MenuUrl");
    }

    public String getMenuName()
    {
        return getValueNoNull("MenuName");
    }

    public static class Dao extends BaseEntityDao<MenuConfig>
    {
        public Dao(Context context)
        {
            super(context);
        }

        public static String getMenuNameByMenuUrl(String menuUrl)
        {
            // Only rows with IsDelete = 0 count, and LIMIT 1 keeps a single row when several share
            // the URL; ?1 is bound to menuUrl.
            return DBHelper.getStringByArgs("SELECT MenuName FROM RS05_Role_Menu WHERE IsDelete = 0 AND MenuUrl = ?1 LIMIT 1", menuUrl);
        }
    }
}
