package net.fentalio.vsfa.v001v.common;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;

/**
 * The app's settings, kept in one state file.
 */
public class VSfaConfig
{
    private static final String KEY_LAST_LOGIN_ENTITY = "LastLoginEntity";
    private static final String KEY_LANGUAGE_CODE = "LanguageCode";
    private static final String KEY_CURRENT_ROLE_ID = "CurrentRoleID";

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

    public static String getCurrentRoleIDFromSP()
    {
        return getState().getString(KEY_CURRENT_ROLE_ID, null);
    }

    public static void setCurrentRole(MS04_RoleEntity role)
    {
        getState().putString(KEY_CURRENT_ROLE_ID, role == null ? null : role.getTID()).commit();
    }
}
