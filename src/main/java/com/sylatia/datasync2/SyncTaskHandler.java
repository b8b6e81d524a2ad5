/*
 * ProcessTask is the one entry point for running a task. It picks the processor from the task's
 * sync type, hands it the listener and only then calls Process, so the listener is in place before
 * any progress is sent. Types 2 and 4 share the download processor, so what differs between them
 * is only the stored request it posts. The two check methods only read network state and settings,
 * and they are asked before a run.
 */
package com.sylatia.datasync2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;

/**
 * Runs one task with the processor of its sync type: 1 uploads its rows, 3 its images, 2 downloads
 * one module and 4 everything for the account.
 */
public final class SyncTaskHandler {
    private static final String TAG = "DataSync|SyncTaskHandler";

    private SyncTaskHandler() {
    }

    /**
     * Whether the device may run the task now: it needs a network.
     */
    public static boolean checkMobileEnvironment(SyncTaskInfo taskInfo, Context context) {
        return NetUtils.checkNetworkIsAvailable(context);
    }

    /**
     * Whether images may be uploaded now: a network, and Wi-Fi when the lessee allows image
     * uploads only over Wi-Fi (C309).
     */
    @SuppressWarnings("deprecation")
    public static boolean checkUploadImageEnvironment(Context context) {
        if (!NetUtils.checkNetworkIsAvailable(context)) {
            return false;
        }
        // The Wi-Fi rule applies only to images; data tasks need just a network.
        if (UploadImageInfoDAO.getIsOnlyEnableWifiUpload()) {
            NetworkInfo lInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return lInfo != null && lInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return true;
    }

    public static void ProcessTask(Context context, SyncState syncState, SyncTaskInfo taskInfo, @Nullable IProgressListener listener) throws Exception {
        ISyncTaskProcessor lProcessor;
        // The type is turned into text because the case constants are strings, e.g. 3 matches
        // TASK_TYPE_OF_UPLOAD_IMAGE.
        switch (String.valueOf(taskInfo.getSyncType())) {
            case SyncTaskInfo.TASK_TYPE_OF_UPLOAD_DATA:
                lProcessor = new UploadDataTaskProcessor(context, syncState);
                break;
            case SyncTaskInfo.TASK_TYPE_OF_UPLOAD_IMAGE:
                lProcessor = new UploadImageTaskProcessor(context, syncState);
                break;
            case SyncTaskInfo.TASK_TYPE_OF_DOWNLOAD_DATA:
            case SyncTaskInfo.TASK_TYPE_OF_ALL_SYNC:
                lProcessor = new DownloadDataTaskProcessor(context, syncState);
                break;
            default:
                // An unknown type fails before anything is logged or sent.
                throw new SyncTaskException("未知的同步类型:" + taskInfo.getSyncType());
        }
        LogEx.i(TAG, "TaskId=", taskInfo.getTaskId(), "SyncType=", taskInfo.getSyncType(), "ModuleCode=", taskInfo.getModeCoe());
        // Set before Process, since the processors send progress from within Process.
        lProcessor.setProgressNotifier(listener);
        lProcessor.Process(taskInfo);
    }
}
