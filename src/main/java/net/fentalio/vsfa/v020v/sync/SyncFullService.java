/*
 * Runs a full data sync as an Android service and reports its progress and outcome through local
 * broadcasts. A caller either starts the service directly or calls startFullSyncWithDialog, which
 * shows a progress dialog and registers two receivers kept in static fields before starting it.
 * onStartCommand passes the service itself to SyncTaskManager.processALL as the progress listener.
 * notifyProcess rebroadcasts every progress step and, once a task result leaves the doing state,
 * runs the success or failure path. Both paths end by broadcasting ACTION_TASK_RESULT with a
 * boolean extra, which the dialog's result receiver uses to tear everything down and call the
 * listener.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.IProgressListener;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.io.File;

import net.fentalio.framework.BaseService;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.FileUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v101v.attendance.ReminderOfAttendance;
import net.fentalio.vsfa.v102v.customer.WebApi4GetDealersOfOrg;

public class SyncFullService extends BaseService implements IProgressListener {

    /**
     * Action of the per-step progress intents that sProgressReceiver is registered for.
     */
    public static final String ACTION_TASK_PROGRESS = "dialogProgress";
    public static final String ACTION_TASK_RESULT = "SyncInit";
    /**
     * Only the success path puts true under this key, and the result receiver reads it with a
     * default of false.
     */
    public static final String EXTRA_KEY_BOL_IS_SUCCESS = "是否全部同步完毕";
    /**
     * These three statics hold one dialog session at a time; startFullSyncWithDialog clears any
     * previous session before creating new ones.
     */
    private static SyncProgressDialogBroadCast sProgressReceiver;
    private static ProgressDialog sProgressDialog;
    private static BroadcastReceiver sResultReceiver;

    /**
     * A toast appears only when entity is non-null with a non-empty response message, yet its text
     * comes from the response code; the false result broadcast is sent in every case.
     */
    private static void notifyWhenOnFaild(@NonNull Context context, @Nullable SyncTaskInfo entity) {
        if(entity != null && !TextUtils.isEmpty(entity.getf_response_message())) {
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1163) + SyncTaskException.getMessageInfo(entity.getf_response_code()));
        }
        final Intent intent = new Intent(ACTION_TASK_RESULT);
        intent.putExtra(EXTRA_KEY_BOL_IS_SUCCESS, false);
        LocalBroadcastUtils.sendBroadcast(intent);// 子线程中运行时更新UI
    }

    /**
     * Records the sync date as an eight-digit yyyyMMdd integer and clears caches first, so the
     * data check, config refresh and result listeners all see the post-sync state.
     */
    @WorkerThread
    private static void notifyWhenOnSuccess(@NonNull Context context) {
        VSfaConfig.setLastFullInitSyncDate(Integer.parseInt(InnerClock.getCurrentDateTime("yyyyMMdd")));
        VSfaConfig.setIsHadSyncSuccessAfterLogout(true);
        WhenFullInitSyncThenAutoClearCache.clear();
        WhenFullInitSyncThenAutoClearCacheByCustomerId.clearAll();

        notifyWhenOnSuccess_CheckDataIsOk(context);

        VSfaApplication.refreshGlobalConfig("Sync");
        // The dealer fetch is skipped when this build flag is set.
        if (!BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao){
            WebApi4GetDealersOfOrg.startAsync();
        }
        ReminderOfAttendance.startAsync("sync");

        final Intent intent = new Intent(ACTION_TASK_RESULT);
        intent.putExtra(EXTRA_KEY_BOL_IS_SUCCESS, true);
        LocalBroadcastUtils.sendBroadcast(intent);// 子线程中运行时更新UI
    }

    /**
     * Runs after a successful sync to download missing images, check product packaging data and
     * re-apply the selected role against the synced data.
     */
    @WorkerThread
    private static void notifyWhenOnSuccess_CheckDataIsOk(Context context) {
        final String companyLogoUrl = DBHelper.getStringByArgs("select DomainLogoUrl from SS12_Domains where IsDelete=0 limit 1;");

        // Downloading needs a non-blank URL, a non-blank mapped local path and a missing file; the
        // path is saved into the server config before the download starts.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(companyLogoUrl)){
            final String companyLogoPath = SyncServiceDwonCustomerImage.getImageDownloadedLocalAbsolutePathFromUrl(companyLogoUrl);
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(companyLogoPath) && !FileUtils.exists(companyLogoPath)){
                VSfaConfig.getServerConfig().setCompanyLogoPath(companyLogoPath);
                LogEx.d("DomainLogo","开始异步下载",companyLogoUrl);
                SyncServiceDwonCustomerImage.startDownloadImage(context,companyLogoUrl);
            }
        }

        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(CM01_LesseeCM.getPrintStamp())) {
            File printStampFile = VSfaConfig.getImageSDFile(CM01_LesseeCM.getPrintStamp());
            if (!printStampFile.exists()) {
                LogEx.d("打印印章图片", "开始异步下载", CM01_LesseeCM.getPrintStamp());
                // The existence check uses the stored name as-is, but the download gets it with
                // backslashes turned into forward slashes.
                SyncServiceDwonCustomerImage.startDownloadImage(context, CM01_LesseeCM.getPrintStamp().replace("\\", "/"));
            }
        }

        // 启动页图片
        String fileName = DBHelper.getStringByArgs(R.string.sql_get_launch_pic, VSfaInnerClock.getCurrentDateTime4DB());
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(fileName)) {
            File launchPicFile = VSfaConfig.getImageSDFile(fileName);
            if (!launchPicFile.exists()) {
                LogEx.d("启动图片", "开始异步下载", fileName);
                SyncServiceDwonCustomerImage.startDownloadImage(context, fileName.replace("\\", "/"));
            }
        }
        if(CM01_LesseeCM.isEnableMultiProductUnitsMode()){
            // The query concatenates three counts of products missing a packaging field into one
            // string.
            final String msg = DBHelper.getStringByArgs(""
                    +"select '有大:'\n"
                    +"           || (SELECT count(TID)\n"
                    +"               FROM MS06_Product\n"
                    +"               WHERE IsHaveBiggerPackage IS NULL)\n"
                    +"           || ';系数:'\n"
                    +"           || (SELECT count(TID)\n"
                    +"               FROM MS06_Product\n"
                    +"               WHERE ConvertRatio IS NULL)\n"
                    +"           || ';级别:'\n"
                    +"           || (SELECT count(TID)\n"
                    +"               FROM MS06_Product\n"
                    +"               WHERE PackageLevel IS NULL);"
            );
            // Any non-zero count shows a toast. For example, two products with a null ConvertRatio
            // give "有大:0;系数:2;级别:0", which differs from the all-zero string.
            if(!"有大:0;系数:0;级别:0".equals(msg)){
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1360)+msg);
            }
        }

        // The previously saved role ID is matched against the freshly synced system roles.
        final String oldSelectedRoleID = VSfaConfig.getCurrentRoleIDFromSP();
        MS04_RoleEntity roleEntity = null;
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(oldSelectedRoleID)){
            for(MS04_RoleEntity role : VSfaConfig.getSystemRole()) {
                if (role.getTID().equals(oldSelectedRoleID)){
                    roleEntity = role;
                    break;
                }
            }
            // If the role no longer exists, a warning is logged and setCurrentRole still receives
            // null.
            if(roleEntity == null) {
                LogEx.w("检测到角色变更", "原选中的角色ID=", oldSelectedRoleID, "同步数据后,找不到对应ID的角色了");
            }
            VSfaConfig.setCurrentRole(roleEntity);
        }else {
            MenuPermissionConfig.clearCache4MenuUrlAndMenuConfigMap();
        }
    }

    /**
     * If startService throws, a failure broadcast is sent so that a waiting dialog receiver still
     * closes.
     */
    public static void startFullSync(Context context) {
        try {
            Intent intent = new Intent(context, SyncFullService.class);
            context.startService(intent); // 全部同步
        } catch (Exception e) {
            LogEx.e("startFullSync", e);
            notifyWhenOnFaild(context, null);
        }
    }

    /**
     * Cleans up any earlier session first, then gives up with a toast if the activity is
     * finishing. The result receiver dismisses the dialog and unregisters both receivers before it
     * calls the listener.
     */
    public static void startFullSyncWithDialog(@NonNull Context context, @NonNull final OnTaskFinishedListener onTaskFinishedListener) {
        startFullSyncWithDialogWhenOnDestroy();
        if((context instanceof Activity) && ((Activity)context).isFinishing()){
            LogEx.w("startFullSyncWithDialog","全部同步已取消","Finishing");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1105));
            return;
        }
        sProgressDialog = new ProgressDialog(context);
        sProgressReceiver = new SyncProgressDialogBroadCast(sProgressDialog);
        sResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startFullSyncWithDialogWhenOnDestroy();
                if (onTaskFinishedListener != null) {
                    boolean isSuccess = intent.getBooleanExtra(EXTRA_KEY_BOL_IS_SUCCESS, false);
                    onTaskFinishedListener.onTaskFinished(isSuccess);//同步已完成
                }
            }
        };
        try {
            sProgressDialog.setMessage(TextUtils.getString(R.string.f1004));
            sProgressDialog.setIndeterminate(true); // false 带上下进度数值，true不带进度数值
            sProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//水平进度条
            sProgressDialog.setCancelable(false); // 真为能取消
            sProgressDialog.show();
            // Both receivers are registered before startFullSync because its catch block can send
            // the failure broadcast synchronously.
            LocalBroadcastUtils.registerReceiver(sProgressReceiver, new IntentFilter(ACTION_TASK_PROGRESS));
            LocalBroadcastUtils.registerReceiver(sResultReceiver, new IntentFilter(ACTION_TASK_RESULT));
            startFullSync(context);
        } catch (Throwable e) {
            // Any setup error undoes the partial registration and dismisses the dialog.
            startFullSyncWithDialogWhenOnDestroy();
            LogEx.e("startFullSyncWithDialog", e);
            ToastEx.makeTextAndShowShort("无法正常启动全部同步:" + e.getMessage());
        }
    }

    /**
     * Each field is nulled after cleanup, so repeated calls do nothing. Errors are only logged so
     * that callers such as onDestroy never fail here.
     */
    public static void startFullSyncWithDialogWhenOnDestroy() {
        try {
            if (sResultReceiver!= null) {
                LocalBroadcastUtils.unregisterReceiver(sResultReceiver);
                sResultReceiver = null;
            }
            if (sProgressReceiver != null) {
                LocalBroadcastUtils.unregisterReceiver(sProgressReceiver);
                sProgressReceiver = null;
            }
            if (sProgressDialog != null) {
                sProgressDialog.dismiss();
                sProgressDialog = null;
            }
        } catch (Throwable e) {
            LogEx.w("startFullSyncWithDialog善后相关代码", e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void notifyProcess(String eventInfo, int current, int total, SyncTaskInfo result) {
        // A progress broadcast goes out on every call, including the final one, before the status
        // is checked.
        final Intent intent = new Intent(ACTION_TASK_PROGRESS);
        intent.putExtra("进度dilog标题", eventInfo);
        intent.putExtra("进度dilog进度值", current);
        intent.putExtra("进度dilog进度最大值", total);

        LocalBroadcastUtils.sendBroadcast(intent);// 子线程中运行时更新UI
        // A null result means a progress-only update.
        if (result == null) return;
        // "1" = still running, "2" = finished successfully
        if (SyncTaskInfo.TASK_STATUS_OF_DOING.equals(result.getStatus()))
            return;
        // Any final status other than done-successfully takes the failure path with the result
        // attached.
        if (SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(result.getStatus()))
            notifyWhenOnSuccess(this);
        else
            notifyWhenOnFaild(this, result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The service passes itself both as the context and as the IProgressListener whose
            // notifyProcess reports each step.
            SyncTaskManager.processALL(this, this, true);
        } catch (Exception e) {
            LogEx.w("全部同步开始处理时发生异常", e);
            // A failure when starting is reported as a false result, so the dialog is released.
            notifyWhenOnFaild(this, null);
        }
        // START_NOT_STICKY stops the system from restarting the sync if it kills the process.
        return START_NOT_STICKY;
    }

    /**
     * Receives the boolean from the ACTION_TASK_RESULT broadcast after the dialog has been
     * dismissed.
     */
    public interface OnTaskFinishedListener {
        void onTaskFinished(boolean isSuccess);
    }
}
