package net.fentalio.vsfa.v001v.common;

import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;

/**
 * The app's settings, kept in one state file.
 */
public class VSfaConfig
{
    private static final String KEY_LAST_LOGIN_ENTITY = "LastLoginEntity";
    private static final String KEY_LANGUAGE_CODE = "LanguageCode";
    private static final String KEY_CURRENT_ROLE_ID = "CurrentRoleID";
    private static final String KEY_LAST_USER_NAME = "LastUserName";
    private static final String KEY_SORT_TYPE_KEY_4_VEHICLE_ORDER_V5 = "SortTypeKey4VehicleOrderV5";

    private static BaseState getState()
    {
        return new BaseState("VSfaConfig");
    }

    /**
     * The signed-in account; an empty one before sign-in.
     */
    public static LoginEntity getLastLoginEntity()
    {
        LoginEntity lEntity = getState().getObjectFromJson(KEY_LAST_LOGIN_ENTITY, LoginEntity.class);
        return lEntity == null ? new LoginEntity() : lEntity;
    }

    public static void setLastLoginEntity(LoginEntity entity)
    {
        getState().putObjectAsJson(KEY_LAST_LOGIN_ENTITY, entity).commit();
    }

    public static String getLanguageCode()
    {
        return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getState().getString(KEY_LANGUAGE_CODE, null), "zh-CN");
    }

    public static String getLastUserName()
    {
        return getState().getString(KEY_LAST_USER_NAME, "");
    }

    /**
     * The roles of the signed-in account.
     */
    public static List<MS04_RoleEntity> getSystemRole()
    {
        return new net.fentalio.framework.db.BaseEntityDao<MS04_RoleEntity>(VSfaApplication.getInstance()){}.getListByArgs(
                "SELECT R.TID, R.RoleName FROM MS04_Role R INNER JOIN RS03_Account_Role AR ON AR.IsDelete = 0 AND AR.RoleID = R.TID AND AR.AccountID = ?1 "
                        + "WHERE R.IsDelete = 0 ORDER BY R.RoleName", new String[]{getLastLoginEntity().getAccountID()});
    }

    public static String getCurrentRoleIDFromSP()
    {
        return getState().getString(KEY_CURRENT_ROLE_ID, "");
    }

    /**
     * Makes the role the current one; null takes the account's first role.
     */
    public static void setCurrentRole(MS04_RoleEntity role)
    {
        if (role == null) {
            List<MS04_RoleEntity> lRoles = getSystemRole();
            role = lRoles.isEmpty() ? null : lRoles.get(0);
        }
        getState().putString(KEY_CURRENT_ROLE_ID, role == null ? "" : role.getTID()).commit();
    }

    public static String getCurrentDutyName()
    {
        return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT RoleName FROM MS04_Role WHERE TID = ?1", getCurrentRoleIDFromSP()));
    }

    /**
     * A new bill number: the current time to the millisecond.
     */
    public static String getSerialNumber()
    {
        return net.fentalio.framework.InnerClock.getCurrentDateTime("yyyyMMddHHmmssSSS");
    }

    public static String getSortTypeKey4VehicleOrderV5()
    {
        return getState().getString(KEY_SORT_TYPE_KEY_4_VEHICLE_ORDER_V5, SortTypeHelper.SORT_BY_NAME.getKey());
    }

    public static void setSortTypeKey4VehicleOrderV5(String sortTypeKey)
    {
        getState().putString(KEY_SORT_TYPE_KEY_4_VEHICLE_ORDER_V5, sortTypeKey).commit();
    }
}
