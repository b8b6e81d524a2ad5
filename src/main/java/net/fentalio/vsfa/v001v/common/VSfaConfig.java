/*
 * Reads and writes the app's settings in one BaseState named "VSfaConfig": the signed-in account
 * as JSON, the current role, sync flags, sort orders, and the visit and delivery state. Every
 * setter commits at once, so a later getter sees the value; a few getters instead ask the database
 * or the lessee settings in CM01_LesseeCM. Stored photo paths are relative, and getImageSDFile
 * resolves them against the image folder.
 */
package net.fentalio.vsfa.v001v.common;

import android.database.Cursor;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;

/**
 * The app's settings, kept in one state file.
 */
public class VSfaConfig
{
    /**
     * The names under which each setting is stored; renaming one loses the value already saved
     * under the old name.
     */
    private static final String KEY_LAST_LOGIN_ENTITY = "LastLoginEntity";
    private static final String KEY_LANGUAGE_CODE = "LanguageCode";
    private static final String KEY_CURRENT_ROLE_ID = "CurrentRoleID";
    private static final String KEY_LAST_FULL_INIT_SYNC_DATE = "LastFullInitSyncDate";
    private static final String KEY_IS_HAD_SYNC_SUCCESS_AFTER_LOGOUT = "IsHadSyncSuccessAfterLogout";
    private static final String KEY_COMPANY_LOGO_PATH = "CompanyLogoPath";
    private static final String KEY_SORT_TYPE_KEY_4_VEHICLE_ORDER_V5 = "SortTypeKey4VehicleOrderV5";
    private static final String KEY_VISITING_CUSTOMER_ID = "VisitingCustomerID";
    private static final String KEY_VEHICLE_WAREHOUSE_LAST_CHANGE_TIME = "VehicleWarehouseLastChangeTime";
    private static final String KEY_DELIVERY_TASK_ID = "DeliveryTaskID";
    private static final String KEY_DELIVERY_DATA_DOWNLOAD_STATE = "DeliveryDataDownloadState";
    private static final String KEY_SORT_TYPE_KEY_4_SELL = "SortTypeKey4Sell";

    /**
     * A new BaseState on each call, always under the same name, so every method reads and writes
     * the same store.
     */
    private static BaseState getState()
    {
        return new BaseState("VSfaConfig");
    }

    /**
     * The signed-in account; an empty one before sign-in.
     */
    public static LoginEntity getLastLoginEntity()
    {
        // Never returns null: a missing entry becomes an empty LoginEntity, so callers can read
        // values without a check.
        LoginEntity lEntity = getState().getObjectFromJson(KEY_LAST_LOGIN_ENTITY, LoginEntity.class);
        return lEntity == null ? new LoginEntity() : lEntity;
    }

    public static void setLastLoginEntity(LoginEntity entity)
    {
        getState().putObjectAsJson(KEY_LAST_LOGIN_ENTITY, entity).commit();
    }

    public static String getLanguageCode()
    {
        // Falls back to "zh-CN" when nothing is stored or the stored text is blank.
        return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getState().getString(KEY_LANGUAGE_CODE, null), "zh-CN");
    }

    public static String getLastUserName()
    {
        return getLastLoginEntity().getValueNoNull("UserName");
    }

    /**
     * Empty text when no role is set, which is also what setCurrentRole(null) stores.
     */
    public static String getCurrentRoleIDFromSP()
    {
        return getState().getString(KEY_CURRENT_ROLE_ID, "");
    }

    /**
     * Makes the role the current one; null leaves none.
     */
    public static void setCurrentRole(MS04_RoleEntity role)
    {
        getState().putString(KEY_CURRENT_ROLE_ID, role == null ? "" : role.getTID()).commit();
    }

    public static String getCurrentDutyName()
    {
        // Looks the name up in MS04_Role by the stored role ID on every call, so it follows
        // whatever the sync brought in.
        return TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT RoleName FROM MS04_Role WHERE TID = ?1", getCurrentRoleIDFromSP()));
    }

    /**
     * The account's roles, as the sync brings them into MS04_Role.
     */
    public static List<MS04_RoleEntity> getSystemRole()
    {
        // Leaves out deleted roles and sorts by name; the query takes no arguments.
        return new MS04_RoleEntity.DAO(BaseApplication.getInstance()).getListByArgs("SELECT * FROM MS04_Role WHERE IsDelete = 0 ORDER BY RoleName", new String[0]);
    }

    /**
     * The day of the last full sync, as yyyyMMdd.
     */
    public static void setLastFullInitSyncDate(int date)
    {
        // The day is stored as text, not as a number.
        getState().putString(KEY_LAST_FULL_INIT_SYNC_DATE, String.valueOf(date)).commit();
    }

    public static void setIsHadSyncSuccessAfterLogout(boolean value)
    {
        getState().putBoolean(KEY_IS_HAD_SYNC_SUCCESS_AFTER_LOGOUT, value).commit();
    }

    /**
     * The folder of every photo and downloaded image, ending with a separator; the paths the app
     * stores and uploads are relative to it.
     */
    public static String getImageSDFolderPath()
    {
        // Lives under the app's external files directory, in an Images folder.
        return new File(BaseApplication.getInstance().getExternalFilesDir(null), "Images").getAbsolutePath() + File.separator;
    }

    /**
     * Joins a stored relative path onto the image folder.
     */
    public static File getImageSDFile(String relativePath)
    {
        return new File(getImageSDFolderPath(), TextUtils.valueOfNoNull(relativePath));
    }

    public static ServerConfigState getServerConfig()
    {
        return new ServerConfigState();
    }

    /**
     * What the server gave the app to show, kept in the settings.
     */
    public static class ServerConfigState
    {
        /**
         * Written to the same store as the outer class's settings.
         */
        public void setCompanyLogoPath(String path)
        {
            getState().putString(KEY_COMPANY_LOGO_PATH, path).commit();
        }
    }

    /**
     * A new photo's relative path: one folder a day.
     */
    public static String getUserSavePhotoPath()
    {
        // A random UUID keeps two photos of the same day apart; pass the result to getImageSDFile
        // to get the file.
        return "Photo/" + InnerClock.getCurrentDateTime("yyyyMMdd") + "/" + UUID.randomUUID() + ".jpg";
    }

    /**
     * The lessee's photo settings (CM01): how many photos one record takes, the longer side in
     * pixels and the JPEG quality.
     */
    public static int getImageMaxTakeCount()
    {
        // The second argument is what obj2int gives when the setting is absent: 9 photos here,
        // then 1280 pixels and quality 80 below.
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

    /**
     * A new bill number: the current time to the millisecond.
     */
    public static String getSerialNumber()
    {
        // Gives 17 digits; two calls within the same millisecond return the same number.
        return InnerClock.getCurrentDateTime("yyyyMMddHHmmssSSS");
    }

    public static String getSortTypeKey4VehicleOrderV5()
    {
        // Sorts by name until a key is stored, while getSortTypeKey4Sell below starts with time.
        return getState().getString(KEY_SORT_TYPE_KEY_4_VEHICLE_ORDER_V5, SortTypeHelper.SORT_BY_NAME.getKey());
    }

    public static void setSortTypeKey4VehicleOrderV5(String sortTypeKey)
    {
        getState().putString(KEY_SORT_TYPE_KEY_4_VEHICLE_ORDER_V5, sortTypeKey).commit();
    }

    /**
     * The customer whose visit is open; null when the visit ends.
     */
    public static void setVisitingCustomerID(String customerId)
    {
        // Storing null or blank text makes isHadVisitingCustomer report no visit.
        getState().putString(KEY_VISITING_CUSTOMER_ID, customerId).commit();
    }

    /**
     * True while a customer's visit is open: the visit keeps its customer under VisitingCustomerID.
     */
    public static boolean isHadVisitingCustomer()
    {
        // Null, empty and blank stored values all count as no visit.
        return TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getState().getString(KEY_VISITING_CUSTOMER_ID, null));
    }

    /**
     * True while a data upload task is waiting, running or failed.
     */
    public static boolean hasUnUploadedDataTask()
    {
        // Only the row count matters; the cursor is closed in finally even when getCount throws.
        Cursor lCursor = DBHelper.getCursorByArgs(R.string.sql_check_data_unUpload_task);
        try {
            return lCursor.getCount() > 0;
        } finally {
            DBHelper.closeSilently(lCursor);
        }
    }

    /**
     * The vehicle warehouse's last change time that the server gave with the delivery data saved.
     */
    public static String getVehicleWarehouseLastChangeTime()
    {
        // Null until a change time has been stored.
        return getState().getString(KEY_VEHICLE_WAREHOUSE_LAST_CHANGE_TIME, null);
    }

    public static void setVehicleWarehouseLastChangeTime(String lastChangeTime)
    {
        getState().putString(KEY_VEHICLE_WAREHOUSE_LAST_CHANGE_TIME, lastChangeTime).commit();
    }

    public static void setDeliveryTaskID(String deliveryTaskID)
    {
        getState().putString(KEY_DELIVERY_TASK_ID, deliveryTaskID).commit();
    }

    public static void setDeliveryDataDownloadState(String state)
    {
        getState().putString(KEY_DELIVERY_DATA_DOWNLOAD_STATE, state).commit();
    }

    public static String getSortTypeKey4Sell()
    {
        return getState().getString(KEY_SORT_TYPE_KEY_4_SELL, SortTypeHelper.SORT_BY_TIME.getKey());
    }

    public static void setSortTypeKey4Sell(String sortTypeKey)
    {
        getState().putString(KEY_SORT_TYPE_KEY_4_SELL, sortTypeKey).commit();
    }
}
