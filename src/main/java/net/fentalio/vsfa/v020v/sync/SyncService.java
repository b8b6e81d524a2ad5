/*
 * Builds the sync engine's request and configuration from the last signed-in LoginEntity and hands
 * them to SyncTaskManager.init. The upload starters then create a task entity from that request,
 * save it and run it asynchronously. initSyncTaskManager must run before the starters; without it
 * the engine has no request, so the task is not saved and carries an empty request.
 */
package net.fentalio.vsfa.v020v.sync;

import android.content.Context;
import android.net.Uri;

import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.SyncTaskProcessModes;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * The app's side of the data sync: its configuration from the signed-in account, and the upload
 * tasks of the rows and images a screen has saved.
 */
public class SyncService {
    /**
     * Configures the sync engine for the signed-in account (called at sign-in). The data-sync and
     * image upload endpoints are on the host of the account's ApiUrl: /DataSync and /UploadImage.
     */
    public static void initSyncTaskManager(Context context) {
        LoginEntity lLogin = VSfaConfig.getLastLoginEntity();
        SyncRequest lRequest = new SyncRequest();
        lRequest.setAccountID(lLogin.getAccountID());
        lRequest.setPersonID(lLogin.getPersonID());
        lRequest.setDomainID(lLogin.getDomainID());
        // The same token goes into both the request and the configuration.
        lRequest.setToken(lLogin.getValue("Token"));
        lRequest.setPlatform("Android");
        lRequest.setAppVersion(BuildConfig.VERSION_NAME);

        DataSyncConfigInfo lConfig = new DataSyncConfigInfo();
        lConfig.setApiUrl(lLogin.getApiUrl());
        lConfig.setDataSyncUrl(getHostUrl(lLogin.getApiUrl()) + "/DataSync");
        lConfig.setUploadImageUrl(getHostUrl(lLogin.getApiUrl()) + "/UploadImage");
        lConfig.setToken(lLogin.getValue("Token"));
        lConfig.setLocaStorageEnvironmentPath(VSfaConfig.getImageSDFolderPath());
        lConfig.setIsEnabledDualServerMode(lLogin.isEnabledDualServerMode());
        // The second server's settings are filled only in dual mode; otherwise they keep their
        // defaults.
        if (lLogin.isEnabledDualServerMode()) {
            lConfig.setDataSyncUrl2(getHostUrl(lLogin.getApiUrl2()) + "/DataSync");
            lConfig.setDomainID2(lLogin.getDomainID2());
            lConfig.setToken2(lLogin.getValue("Token2"));
        }
        SyncTaskManager.init(context, lRequest, lConfig);
    }

    static String getHostUrl(String apiUrl) {
        Uri lUri = Uri.parse(TextUtils.valueOfNoNull(apiUrl));
        return lUri.getScheme() + "://" + lUri.getEncodedAuthority();
    }

    /**
     * Creates the upload task of the rows queued under taskId (SyncTaskManager.createUploadData)
     * and runs it.
     */
    public static void startUploadDataService(Context context, String module, String taskId) {
        startTask(context, taskId, module, SyncTaskInfo.TASK_TYPE_OF_UPLOAD_DATA);
    }

    /**
     * Creates the upload task of the images queued under taskId (SyncTaskManager.createUploadImage,
     * task ID taskId + "_IMAGE") and runs it.
     */
    public static void startUploadImageService(Context context, String module, String taskId) {
        // IMAGE_EXTEND is appended so the image task's ID differs from the data task of the same
        // taskId.
        startTask(context, taskId + SyncTaskManager.IMAGE_EXTEND, module, SyncTaskInfo.TASK_TYPE_OF_UPLOAD_IMAGE);
    }

    private static void startTask(Context context, String taskId, String module, String type) {
        SyncRequest lRequest = SyncTaskManager.getSyncState().getSyncRequest();
        // The task gets SyncRequest.copyNewRequest of the engine's request, or an empty request
        // when none is set.
        SyncTaskInfo lTask = SyncTaskManager.createNewTaskEntityInfo(taskId, module, type, lRequest == null ? new SyncRequest() : SyncRequest.copyNewRequest(lRequest));
        if (lRequest != null) {
            // The task is stored through SyncTaskInfoDAO only when the engine has a request.
            new SyncTaskInfoDAO().saveOrUpdate(lTask);
        }
        // Without a configuration processTask tells the user and runs nothing.
        SyncTaskManager.processTask(context, lTask, SyncTaskProcessModes.ASync, null);
    }
}
