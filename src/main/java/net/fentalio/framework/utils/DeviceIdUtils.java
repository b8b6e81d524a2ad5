/*
 * Produces a device id and reuses it: the id is cached in a static field and persisted to a
 * private preferences file, so the fallback chain in getDeviceIdNow runs only when neither holds a
 * value. init must supply the Application before any lookup, since the preferences and system
 * calls read it.
 */
package net.fentalio.framework.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.WorkerThread;

import com.ut.device.UTDevice;

import java.util.UUID;

import net.fentalio.framework.AppAnalyticsHelper;
import net.fentalio.framework.exception.LogEx;

public class DeviceIdUtils
{
    protected static final String PREFS_DEVICE_ID = "device_id";
    public static final String PREFS_FILE_DEVICE_ID = PREFS_DEVICE_ID +".xml";
    private static Application mContext;
    protected static String DeviceUuid;

    /**
     * 获取当前设备的DeviceId，首次获取后保存到SharedPreferences中
     * @return DeviceId
     */
    @WorkerThread
    @SuppressLint("ApplySharedPref")
    public static String getDeviceId()
    {
        // Lock-free fast path for the cached id; the check is repeated inside the lock so two
        // threads racing on a first call compute and store only one id.
        if (DeviceUuid != null)
        {
            return DeviceUuid;
        }
        synchronized (DeviceIdUtils.class)
        {
            if (DeviceUuid != null)
            {
                return DeviceUuid;
            }
            SharedPreferences lDeviceIdSpf = mContext.getSharedPreferences(PREFS_FILE_DEVICE_ID, Context.MODE_PRIVATE);
            String lSavedDeviceId = lDeviceIdSpf.getString(PREFS_DEVICE_ID, null);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lSavedDeviceId))
            {
                DeviceUuid = lSavedDeviceId;
                return DeviceUuid;
            }

            DeviceUuid = getDeviceIdNow();
            // commit writes synchronously on the calling thread, which is why the method is marked
            // for worker threads; once stored, even a random fallback id stays the same across
            // launches until the file is cleared.
            lDeviceIdSpf.edit().putString(PREFS_DEVICE_ID, DeviceUuid).commit();
            return DeviceUuid;
        }
    }

    /**
     * Tries sources in order and returns the first non-blank one: ANDROID_ID as is, the OAID with
     * an "OAID." prefix, then on API 28 and below the telephony device id turned into a name-based
     * UUID or else Utils.getIMEI as is, then an MD5 of the UTDID, and finally a random UUID.
     */
    private static String getDeviceIdNow() {
        String lUniqueDeviceId;
        try {
            lUniqueDeviceId = Settings.Secure.getString(DeviceIdUtils.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // One specific ANDROID_ID value is refused just like a blank one, moving on to the
            // OAID.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lUniqueDeviceId) &&
                    !"9774d56d682e549c".equals(lUniqueDeviceId))
            {
                LogEx.i(PREFS_DEVICE_ID, "获取 ANDROID_ID 成功", lUniqueDeviceId);
                return lUniqueDeviceId;
            }else{
                LogEx.w(PREFS_DEVICE_ID, "获取 ANDROID_ID 失败", lUniqueDeviceId);
            }
        }catch (Exception ex){
            LogEx.e("Secure.ANDROID_ID", ex);
        }

        lUniqueDeviceId = AppAnalyticsHelper.mOAID;
        LogEx.w(PREFS_DEVICE_ID, "获取 OAID=", lUniqueDeviceId);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lUniqueDeviceId)) {
            return "OAID." + lUniqueDeviceId;
        }

        try
        {
            if(Build.VERSION.SDK_INT <= 28)
            {//仅在Android 9及以下尝试读取getDeviceId()/IMEI
                lUniqueDeviceId = ((TelephonyManager) DeviceIdUtils.mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lUniqueDeviceId)) {
                    LogEx.w(PREFS_DEVICE_ID, "获取 getDeviceId 成功", lUniqueDeviceId);
                    // Name-based UUID: the same telephony id always maps to the same UUID string,
                    // so that string is what gets stored rather than the raw id.
                    return TextUtils.valueOfNoNull(UUID.nameUUIDFromBytes(lUniqueDeviceId.getBytes("utf8")));
                }
                else{
                    LogEx.w(PREFS_DEVICE_ID, "获取 getDeviceId 失败", lUniqueDeviceId);
                    lUniqueDeviceId = Utils.getIMEI(DeviceIdUtils.mContext);
                    LogEx.w(PREFS_DEVICE_ID, "获取 IMEI=", lUniqueDeviceId);
                    if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lUniqueDeviceId))
                    {
                        return lUniqueDeviceId;
                    }
                }
            }
        }catch (Exception ex){
            LogEx.e("TELEPHONY_SERVICE.getDeviceId", ex);
        }

        lUniqueDeviceId = Utils.computeMd5(TextUtils.valueOfNoNull(UTDevice.getUtdid(DeviceIdUtils.mContext)));
        LogEx.w(PREFS_DEVICE_ID, "获取 UTDID=", lUniqueDeviceId);
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lUniqueDeviceId))
        {
            return lUniqueDeviceId;
        }

        //以上都获取不到时，兜底随机生成一个UUID
        lUniqueDeviceId = TextUtils.valueOfNoNull(UUID.randomUUID());
        LogEx.w(PREFS_DEVICE_ID, "获取 兜底的实例UUID=", lUniqueDeviceId);
        LogEx.e(PREFS_DEVICE_ID, "获取 兜底的实例UUID");
        return lUniqueDeviceId;
    }

    /**
     * Only the first Application is kept; later calls return without replacing it.
     */
    public synchronized static void init(Application context)
    {
        if (mContext != null)
        {
            return;
        }
        mContext = context;
    }
}
