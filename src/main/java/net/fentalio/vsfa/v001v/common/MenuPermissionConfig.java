package net.fentalio.vsfa.v001v.common;

import java.util.List;

import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.MenuConfig;

/**
 * The menus that the roles give, as the sync brought them (RS04_Role_Menu).
 */
public class MenuPermissionConfig
{
    public static List<MenuConfig> getAllMenusForCurrentRole()
    {
        return new MenuConfig.Dao(VSfaApplication.getInstance()).getListByArgs("SELECT M.TID, M.MenuUrl, M.MenuName FROM MS05_MenuConfig M "
                + "INNER JOIN RS04_Role_Menu RM ON RM.IsDelete = 0 AND RM.MenuID = M.TID AND RM.RoleID = ?1 "
                + "WHERE M.IsDelete = 0 ORDER BY CAST(M.Sequence AS INTEGER)", new String[]{VSfaConfig.getCurrentRoleIDFromSP()});
    }

    /**
     * True when a role of the account has the menu with that permission (RS04_Role_Menu.Permissions
     * lists them, comma-separated).
     */
    public static boolean isCurrentRoleHaveMenuPermissions(String menuUrl, EOperationPermissions permission)
    {
        return net.fentalio.framework.db.DBHelper.getIntByArgs("SELECT COUNT(*) FROM MS05_MenuConfig M "
                + "INNER JOIN RS04_Role_Menu RM ON RM.IsDelete = 0 AND RM.MenuID = M.TID AND RM.RoleID = ?1 "
                + "WHERE M.IsDelete = 0 AND M.MenuUrl = ?2 AND ',' || RM.Permissions || ',' LIKE '%,' || ?3 || ',%'",
                new String[]{VSfaConfig.getCurrentRoleIDFromSP(), menuUrl, permission.name()}) > 0;
    }
}
