/*
 * Accesses the t_sync_image_upload table for UploadImageInfo rows through the inherited
 * BaseEntityDao query and save methods, and reads one configuration value that decides whether
 * uploads are limited to Wi-Fi.
 */
package com.sylatia.datasync2.dbaccess;

import android.content.Context;

import androidx.annotation.NonNull;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.entity.UploadImageInfo;

import java.lang.ref.SoftReference;
import java.util.List;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;

public class UploadImageInfoDAO extends BaseEntityDao<UploadImageInfo> {
    private final String TAG = "DataSync|UploadImageInfoDAO";
    private static final String table_name = "t_sync_image_upload";
    /**
     * The soft reference lets the shared instance be reclaimed under memory pressure; getInstance
     * then builds a new one bound to the application context.
     */
    private static SoftReference<UploadImageInfoDAO> mImageInfoDAOSoftReference;

    public UploadImageInfoDAO(Context context) {
        super(context);
    }

    public static UploadImageInfoDAO getInstance() {
        if (mImageInfoDAOSoftReference == null || mImageInfoDAOSoftReference.get() == null) {
            mImageInfoDAOSoftReference = new SoftReference<>(new UploadImageInfoDAO(BaseApplication.getInstance()));
        }
        return mImageInfoDAOSoftReference.get();
    }

    /**
     * 根据任务编码获取相关附属表中上传图片列表；
     *
     * @param taskID second_code
     */
    @NonNull
    public List<UploadImageInfo> getUploadImageListByTaskID(String taskID) {
        return getListByArgs(R.string.sql_get_image_upload_info_by_task_id, taskID);
    }

    //保存对象
    public void saveOrUpdate(UploadImageInfo imageInfo) {
        save(table_name, imageInfo);
    }

    /**
     * 获取是否仅wifi上传图片
     */
    public static boolean getIsOnlyEnableWifiUpload() {
        // Looks up configuration entry C309 under MAIN; the result is true only for the exact text
        // "1", so a missing or different value means uploads are not limited to Wi-Fi.
        String isOnlyEnableWifiUpload = DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, "MAIN", "C309");
        return "1".equals(TextUtils.valueOfNoNull(isOnlyEnableWifiUpload));
    }

    /**
     * 批量保存上传图片信息
     *
     * @param imageInfoList
     * @throws Exception 如果在执行任何一条语句时发生异常,都会抛出异常
     */
    public void save(List<UploadImageInfo> imageInfoList) throws Exception {
        // Writes the whole list to the same table as saveOrUpdate; a failure on any row is thrown
        // to the caller.
        super.save(table_name, imageInfoList);
    }
}
