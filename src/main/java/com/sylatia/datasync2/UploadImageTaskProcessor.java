/*
 * Uploads the image files listed on a task through a transferor chosen by the task's upload
 * channel. Each image record is tracked: one whose isDelete is "1" is treated as already uploaded
 * and skipped. A successful upload sets that flag and saves the record, so a retried task only
 * sends what is left. A failure of a single image is collected and the loop goes on. Losing the
 * network, or a network exception the handler recognises, stops the whole task by throwing. At the
 * end the task is saved as DONESUCCESSFUL only if no image failed.
 */
package com.sylatia.datasync2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.entity.UploadImageChannel;
import com.sylatia.datasync2.entity.UploadImageInfo;
import com.sylatia.datasync2.network.HttpFileTransferor;
import com.sylatia.datasync2.network.IFileTransferor;
import com.sylatia.datasync2.network.bos.BOSHttpFileTransferor;
import com.sylatia.datasync2.network.cos.COSHttpFileTransferor;
import com.sylatia.datasync2.network.obs.OBSHttpFileTransferor;
import com.sylatia.datasync2.network.oss.OSSHttpFileTransferor;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * 上传图片处理器
 */
public class UploadImageTaskProcessor implements ISyncTaskProcessor {
    private static final String TAG = "DataSync|UploadImageTaskProcessor";
    private final Context mContext;
    private final SyncTaskProcessThread.ShowImageProocessState pState;
    private final SyncState mSyncState;
    /**
     * Used only for the per-image progress notice, which also needs the stored show flag to be
     * true.
     */
    private @Nullable IProgressListener mProcessListener; //进度监听

    public UploadImageTaskProcessor(Context context, SyncState syncState) {
        mContext = context;
        // The flag is read again from preferences for every uploaded image, so a change made
        // during the loop takes effect for the next image.
        pState = new SyncTaskProcessThread.ShowImageProocessState(context);
        mSyncState=syncState;
    }

    @Override
    public void Process(SyncTaskInfo taskInfo) throws Exception {
        // A null task returns without saving anything.
        if (taskInfo == null) {
            return;
        }
        IFileTransferor fileTransferor;
        // Channel values 1 to 4 pick their matching transferor. Any other value falls back to
        // HttpFileTransferor.
        switch (taskInfo.getUploadImageChannel()) {
            case UploadImageChannel.TYPE_UPLOAD_IMAGE_CHANNEL_1_OSS:
                fileTransferor = new OSSHttpFileTransferor(mContext,mSyncState);
                break;
            case UploadImageChannel.TYPE_UPLOAD_IMAGE_CHANNEL_2_OBS:
                fileTransferor = new OBSHttpFileTransferor(mContext,mSyncState);
                break;
            case UploadImageChannel.TYPE_UPLOAD_IMAGE_CHANNEL_3_BOS:
                fileTransferor = new BOSHttpFileTransferor(mContext,mSyncState);
                break;
            case UploadImageChannel.TYPE_UPLOAD_IMAGE_CHANNEL_4_COS:
                fileTransferor = new COSHttpFileTransferor(mContext,mSyncState);
                break;
            default:
                fileTransferor = new HttpFileTransferor(mContext,mSyncState);
                LogEx.i(TAG,"图片上传服务方式","本地服务上传");
                break;
        }

        // The transferor is built before DOING is saved, so a failing constructor leaves the
        // stored status untouched.
        taskInfo.setStatus(SyncTaskInfo.TASK_STATUS_OF_DOING);
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        new SyncTaskInfoDAO().saveOrUpdate(taskInfo);

        UploadImageInfoDAO uploadImageInfoDAO = new UploadImageInfoDAO(mContext);

        List<String> failFilePathList = new ArrayList<>();
        int currentFinishedFileCount = 0;
        List<UploadImageInfo> queryList = taskInfo.getUploadImageList();
        // An empty list skips the loop, leaves no failures and ends the task as DONESUCCESSFUL.
        for(UploadImageInfo uploadImageInfo : queryList){
            // Skipped images still count as finished, so progress reflects the whole list. For
            // example, with 3 of 10 already uploaded, the next success reports 4 of 10.
            if ("1".equals(uploadImageInfo.getIsDelete())) {
                currentFinishedFileCount++;
                LogEx.i(TAG,String.format("图片[%1$s]已经被处理过.当前忽略对该图片的处理",uploadImageInfo.getPhotoUrl()));
                continue;
            }

            // This check sits outside the try, so the exception leaves the method at once. The
            // task stays DOING in storage, while images already flagged keep their flag.
            if(!NetUtils.checkNetworkIsAvailable(mContext)) {
                throw new SyncTaskException(SyncTaskException.CODE_NO_NETWORK_FOR_IMAGE, TextUtils.getString(R.string.error_upload_image_of_none_net));
            }
            String photoUrl = uploadImageInfo.getPhotoUrl();
            if(TextUtils.isEmpty(photoUrl)){
                LogEx.e(TAG,String.format("上传图片任务[%1$s]没有查到对应上传图片表中图片路径记录(此理论不会出现)", taskInfo.getTaskId()));
                // An empty path counts as one failure, stored as "", so it lowers the final
                // result.
                failFilePathList.add("");
                continue;
            }
            try {
                // The same path is passed as both arguments.
                fileTransferor.Upload(photoUrl,photoUrl);

                LogEx.i(TAG,String.format("图片[%1$s]的文件上传成功.", uploadImageInfo.getPhotoUrl()));
                // The record is flagged only after Upload returns, so an image that failed is sent
                // again on a later run.
                uploadImageInfo.setIsDelete("1");
                uploadImageInfoDAO.saveOrUpdate(uploadImageInfo);
                LogEx.i(TAG,String.format("图片[%1$s]记录的状态被置为成功.", uploadImageInfo.getPhotoUrl()));
                currentFinishedFileCount++;
                if(pState.getIsShow()==true){
                    if(mProcessListener!=null)
                    {
                        // The task argument is null for per-image notices, unlike the calls in
                        // SyncTaskProcessThread.
                        mProcessListener.notifyProcess("图片上传中", currentFinishedFileCount, queryList.size(),null);
                    }
                }
            } catch (Exception ex) {
                LogEx.i(TAG,"图片上传处理失败,错误信息=",ex.getMessage());
                // A SyncTaskException shows the message for its code, or getMessageInfo's text
                // when that message is empty, and then the image counts as failed.
                if (ex instanceof SyncTaskException) {
                    SyncTaskException e= (SyncTaskException) ex;
                    String errMsg = SyncTaskException.getSyncExceptionCodeMessage(e.getCode());
                    if(TextUtils.isEmpty(errMsg)){
                        errMsg = SyncTaskException.getMessageInfo(String.valueOf(e.getCode()));
                        ToastEx.makeTextAndShowShort(errMsg);
                    }else {
                        ToastEx.makeTextAndShowShort(errMsg);
                    }
                } else if (NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception ex, CharSequence message, CharSequence title) {
                        }
                    }, LogHelper.getCauseException(ex))) {
                    // 已知的网络异常直接中断整个任务
                    throw ex;
                }
                failFilePathList.add(photoUrl);
            }
        }

        if (failFilePathList.size() > 0) {
            // Both numbers are ints; %s prints the failure count the same way %d would.
            LogEx.w(TAG,String.format("应上传%d张,失败的有%s张", queryList.size(), failFilePathList.size()));
            ToastEx.makeTextAndShowShort(String.format("应上传%d张,失败的有%s张", queryList.size(), failFilePathList.size()));
        }
        taskInfo.setStatus(failFilePathList.size() > 0 ? SyncTaskInfo.TASK_STATUS_OF_DONEFAIL : SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL);
        // On success the message is set to null, which clears any message left by an earlier
        // failed run.
        taskInfo.setf_response_message(failFilePathList.size() > 0 ? "未全部上传成功" : null);
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        new SyncTaskInfoDAO().saveOrUpdate(taskInfo);
    }

    @Override
    public IProgressListener getProgressNotifier() {
        return mProcessListener;
    }

    @Override
    public void setProgressNotifier(IProgressListener value) {
        mProcessListener = value;
    }
}
