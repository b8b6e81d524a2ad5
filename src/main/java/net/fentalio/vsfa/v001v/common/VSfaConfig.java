package net.fentalio.vsfa.v001v.common;

import java.io.File;
import java.util.UUID;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * The app's settings, kept in one state file.
 */
public class VSfaConfig
{
    private static final String KEY_LAST_LOGIN_ENTITY = "LastLoginEntity";
    private static final String KEY_LANGUAGE_CODE = "LanguageCode";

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

    /**
     * The folder of every photo and downloaded image; the paths the app stores and uploads are
     * relative to it.
     */
    public static String getImageSDFolderPath()
    {
        return new File(BaseApplication.getInstance().getExternalFilesDir(null), "Images").getAbsolutePath();
    }

    public static File getImageSDFile(String relativePath)
    {
        return new File(getImageSDFolderPath(), TextUtils.valueOfNoNull(relativePath));
    }

    /**
     * A new photo's relative path: one folder a day.
     */
    public static String getUserSavePhotoPath()
    {
        return "Photo/" + InnerClock.getCurrentDateTime("yyyyMMdd") + "/" + UUID.randomUUID() + ".jpg";
    }

    /**
     * The lessee's photo settings (CM01): how many photos one record takes, the longer side in
     * pixels and the JPEG quality.
     */
    public static int getImageMaxTakeCount()
    {
        return Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("ImageMaxTakeCount"), 9);
    }

    public static int getImageMaxSize()
    {
        return Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("ImageMaxSize"), 1280);
    }

    public static int getImageQuantity()
    {
        return Utils.obj2int(CM01_LesseeCM.getValueOnlyFromMainServer("ImageQuantity"), 80);
    }
}
