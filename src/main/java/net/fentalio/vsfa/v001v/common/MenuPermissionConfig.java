/*
 * Answers menu and permission questions by querying RS05_Role_Menu on every call, counting only
 * rows with IsDelete = 0. The current role comes from VSfaConfig.getCurrentRoleIDFromSP, and
 * nothing is held between calls.
 */
package net.fentalio.vsfa.v001v.common;

import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.MenuConfig;

/**
 * The menus granted to the account's roles (table RS05_Role_Menu, by MenuUrl).
 */
public class MenuPermissionConfig
{
    public static boolean isAccountHaveMenu(String menuUrl)
    {
        // A row for any role counts here, unlike isCurrentRoleHaveMenu; the check treats a
        // non-null first value as a match.
        return DBHelper.getStringByArgs("SELECT 1 FROM RS05_Role_Menu WHERE IsDelete = 0 AND MenuUrl = ?1 LIMIT 1", menuUrl) != null;
    }

    public static boolean isCurrentRoleHaveMenu(String menuUrl)
    {
        return DBHelper.getStringByArgs("SELECT 1 FROM RS05_Role_Menu WHERE IsDelete = 0 AND MenuUrl = ?1 AND RoleID = ?2 LIMIT 1", menuUrl, VSfaConfig.getCurrentRoleIDFromSP()) != null;
    }

    public static List<MenuConfig> getAllMenusForCurrentRole()
    {
        // CAST makes Sequence sort as numbers, so "10" comes after "9" rather than before "2" as
        // it would as text.
        return new MenuConfig.Dao(VSfaApplication.getInstance()).getListByArgs("SELECT TID, MenuUrl, MenuName FROM RS05_Role_Menu "
                + "WHERE IsDelete = 0 AND RoleID = ?1 ORDER BY CAST(Sequence AS INTEGER)", new String[]{VSfaConfig.getCurrentRoleIDFromSP()});
    }

    /**
     * Nothing is cached: both lookups read RS05_Role_Menu each time, so a new sync or role is seen
     * at once.
     */
    public static void clearCache4MenuUrlAndMenuConfigMap()
    {
    }

    /**
     * True when the current role has the menu with that permission (RS05_Role_Menu.Permissions
     * lists them, comma-separated).
     */
    public static boolean isCurrentRoleHaveMenuPermissions(String menuUrl, EOperationPermissions permission)
    {
        // Commas are added around the list so only whole entries match: ",Approval,Delete,"
        // matches "%,Delete,%", but an entry written with a space after the comma, such as "
        // Delete", would not match.
        return DBHelper.getIntByArgs("SELECT COUNT(*) FROM RS05_Role_Menu "
                + "WHERE IsDelete = 0 AND RoleID = ?1 AND MenuUrl = ?2 AND ',' || Permissions || ',' LIKE '%,' || ?3 || ',%'",
                new String[]{VSfaConfig.getCurrentRoleIDFromSP(), menuUrl, permission.name()}) > 0;
    }

    /**
     * True when the current role may delete customers (the Delete permission on the customer menu
     * SKH01).
     */
    public static boolean isCurrentRoleHadCustomerDeletePermission()
    {
        // Reads the current role on each call, so a role switch applies at once.
        return isCurrentRoleHaveMenuPermissions("SKH01", EOperationPermissions.Delete);
    }
}
