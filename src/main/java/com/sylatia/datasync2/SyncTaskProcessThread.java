/*
 * Runs one sync task on its own thread and turns every outcome into a saved task status plus a
 * listener notice. It first checks whether the device may run the task, then, for image-upload
 * tasks, whether images may be uploaded, and then hands the task to SyncTaskHandler.ProcessTask.
 * Any exception is caught here: the task is marked failed and saved, the listener is told, and a
 * toast shows a message. The nested state class keeps a stored flag that UploadImageTaskProcessor
 * reads before each per-image progress notice.
 */
package com.sylatia.datasync2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * 同步行为+上传图片 的处理线程
 */
public class SyncTaskProcessThread extends Thread {
    private static final String TAG ="DataSync|SyncTaskProcessThread";
    private final Context mContext;
    private final SyncState mSyncState;
    private final SyncTaskInfo mTaskInfo;
    /**
     * May be null, so each notifyProcess call below first checks it.
     */
    @Nullable
    private final IProgressListener mProgressListener;

    public SyncTaskProcessThread(Context context, SyncState syncState, SyncTaskInfo taskInfo,@Nullable IProgressListener progressListener){
        mContext = context;
        mSyncState = syncState;
        mTaskInfo = taskInfo;
        mProgressListener = progressListener;
    }

    @Override
    public void run() {
        // The thread is built without a Runnable target, so Thread.run does nothing here, and the
        // real work follows.
        super.run();
        try {
            // 检测当前移动设备是否允许同步任务
            if (!SyncTaskHandler.checkMobileEnvironment(mTaskInfo,mContext)
            ) {
                // The failure is saved as DONEFAIL, with this message and a timestamp, before the
                // listener is told, so a listener that reloads the task sees the stored state. The
                // listener gets 0 and 0 as the progress counts.
                String errorString = "没有可用的网络";
                mTaskInfo.setStatus(SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
                mTaskInfo.setf_response_message(errorString);
                mTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                new SyncTaskInfoDAO().saveOrUpdate(mTaskInfo);
                if (mProgressListener != null) {
                    mProgressListener.notifyProcess(errorString, 0, 0,mTaskInfo);
                }
                return;
            }
            // 同步类型为3时需先检测上传图片的环境
            if (SyncTaskInfo.TASK_TYPE_OF_UPLOAD_IMAGE.equals(mTaskInfo.getSyncType())) {
                // If this check fails, the method returns without changing the status, saving or
                // notifying, so the task record stays as it was.
                if (!SyncTaskHandler.checkUploadImageEnvironment(mContext)) {
                    return;
                }
            }
            // The completion notice below is sent only when ProcessTask returns normally; any
            // throw goes to the catch block.
            SyncTaskHandler.ProcessTask(mContext, mSyncState,mTaskInfo, mProgressListener);
            if (mProgressListener != null) {
                mProgressListener.notifyProcess("任务执行完毕", 0, 0,mTaskInfo);
            }

        } catch (Exception ex) {
            // The exception path saves the same fields as the no-network path, but the stored
            // message is ex.getMessage(), which can be null.
            LogEx.d(TAG,"ProcessTask",ex.getMessage());
            mTaskInfo.setStatus(SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
            mTaskInfo.setf_response_message(ex.getMessage());
            mTaskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            new SyncTaskInfoDAO().saveOrUpdate(mTaskInfo);
            if(mProgressListener != null) {
                mProgressListener.notifyProcess("任务执行异常", 0, 0,mTaskInfo);
            }
            LogEx.i(TAG,String.format("任务ID为%1$s的同步任务的处理失败.错误信息为：%2$s", mTaskInfo.getTaskId(), ex));
            // For a SyncTaskException, the toast text comes from its code. Only
            // CODE_NO_DATA_TO_UPLOAD also writes an error log with the sync type, mode and task
            // id.
            if (ex instanceof SyncTaskException) {
                SyncTaskException syncException = (SyncTaskException) ex;
                String errorMsg = SyncTaskException.getSyncExceptionCodeMessage(syncException.getCode());
                ToastEx.makeTextAndShowShort(errorMsg); //直接Toast
                if(SyncTaskException.CODE_NO_DATA_TO_UPLOAD == syncException.getCode()){ //错误码54需要记录特殊日志
                    LogEx.e(TAG,errorMsg, mTaskInfo.getSyncType(), mTaskInfo.getModeCoe(), mTaskInfo.getTaskId());
                }
            }else {
                // Other exceptions are unwrapped with LogHelper.getCauseException before they
                // reach the network handler, and this callback shows the message that the handler
                // supplies.
                NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                    @Override
                    public void onHandledKnownNetworkException(Exception ex, CharSequence message, CharSequence title) {
                        ToastEx.show(message);
                    }
                }, LogHelper.getCauseException(ex));
            }
        }
    }

    /**
     * Stores one boolean under key "IsShow" in the preferences named "ShowImageProocessState". It
     * reads as false until it is set.
     */
    public static class ShowImageProocessState extends BaseState {
        public ShowImageProocessState(Context context) {
            super(context,"ShowImageProocessState");
        }
        public boolean getIsShow(){
            return mPreferences.getBoolean("IsShow",false);
        }
        public void setIsShow(boolean value){
            putBoolean("IsShow", value).commit();
        }
    }
}
