/*
 * Runs one full sync pass on a background thread: pending table-upload tasks, then buffered GPS
 * rows, then the download if requested, then pending file uploads. run fixes that order. Every
 * stage reads its tasks through one SyncTaskInfoDAO and hands each task to
 * SyncTaskHandler.ProcessTask together with the shared SyncState. Each stage catches exceptions
 * from task processing itself, so a failed task is marked failed and saved, and the pass goes on
 * to the next task or stage. A listener, when given, receives notices through notifyProcess, and
 * the closing upload-finished notice is sent only when no download was requested.
 */
package com.sylatia.datasync2;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync.R;
import com.sylatia.datasync.serviceproxy.DataSyncServiceProxy;
import com.sylatia.datasync.util.ConverByte;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.dbaccess.UploadImageInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.exception.LogHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.QuietlyCloseUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ToastEx;

import org.json.JSONException;

/**描述: 全部同步线程，上传表数据、上传文件、下载数据
 */
public class SyncFullWorkThread extends Thread
{
    private final String TAG = "DataSync|SyncInitTaskprocessThread";
    private final Context mContext;
    /**
     * When true, run adds the download stage and skips the closing upload-finished notice.
     */
    private final boolean mIsDown;
    @Nullable
    private final IProgressListener mProgressListener;

    /**
     * Built once per thread and passed to every ProcessTask call, so all stages read the same
     * stored request and sync configuration.
     */
    private final SyncState mState;

    /**
     * progressListener may be null; every notifyProcess call below checks for it first.
     */
    public SyncFullWorkThread(Context context, @Nullable IProgressListener progressListener, boolean isDown)
    {
        this.mContext = context;
        this.mProgressListener = progressListener;
        this.mState = new SyncState(context);
        mIsDown = isDown;
    }

    /**
     * 初始化数据
     */
    private void downloadData(SyncTaskInfoDAO taskInfoDAO)
    {
        //2.下载数据
        List<SyncTaskInfo> tasks = taskInfoDAO.getTaskList(R.string.sql_check_data_all_sync_task);
        SyncTaskInfo task;
        // Resumes the first unfinished all-sync task if one exists; otherwise it creates and saves
        // a new one before processing, so a failure below has a stored row to mark as failed.
        if (tasks.isEmpty())
        {
            String taskId = RandomUtils.getRrandomUUID();
            // The new task gets a fresh request holding only the identity fields copied from the
            // stored one.
            task = SyncTaskManager.createNewTaskEntityInfo(taskId, null, SyncTaskInfo.TASK_TYPE_OF_ALL_SYNC, SyncRequest.copyNewRequest(mState.getSyncRequest()));
            taskInfoDAO.saveOrUpdate(task);
        }
        else
        {
            task = tasks.get(0);
            LogEx.i(TAG, "检测到有未成功的全部同步任务");
        }
        try
        {
            // The completion notice below carries zero counts because it reports the end of the
            // stage, not a step within it.
            SyncTaskHandler.ProcessTask(mContext, mState, task, mProgressListener);
            if (mProgressListener != null)
                mProgressListener.notifyProcess("下载数据完毕", 0, 0, task);

            // The message-recipient upload starts only after the download succeeds; null means
            // rows of every message type are checked.
            SyncMessageRecipientUploadThread.beginSyncMessageRecipientUpload(mContext, null);//同步消息已接收
        }
        catch (Exception e)
        {
            LogEx.d(TAG, "下载数据异常", e.getMessage());
            // The failure is written back to the task row with the exception message and a
            // timestamp to the second, so the stored task records why and when it failed.
            task.setStatus(SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
            task.setf_response_message(e.getMessage());

            task.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            taskInfoDAO.saveOrUpdate(task);
            // A SyncTaskException carries a code that maps to a short toast; any other exception
            // goes to NetUtils with the root cause, and its handler shows the given message as a
            // long toast.
            if (e instanceof SyncTaskException)
            {
                ToastEx.makeTextAndShowShort(SyncTaskException.getSyncExceptionCodeMessage(((SyncTaskException) e).getCode()));
            } else
            {
                NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder()
                {
                    @Override
                    public void onHandledKnownNetworkException(Exception e, CharSequence message, CharSequence responseCode)
                    {
                        ToastEx.makeTextAndShowLong(message);
                    }
                }, LogHelper.getCauseException(e));
            }
            // Listeners get a separate error notice with zero counts, after the task has already
            // been saved as failed.
            if (mProgressListener != null)
                mProgressListener.notifyProcess("下载数据异常", 0, 0, task);
        }
    }

    @Override
    public void run()
    {
        super.run();
        // One DAO instance serves all stages of this pass.
        SyncTaskInfoDAO taskInfoDAO = new SyncTaskInfoDAO();
        //上传表数据
        uploadData(taskInfoDAO);

        //上传轨迹
        uplaodGPSCollect();

        // The download comes after both uploads and before the file upload, so local table and GPS
        // changes are posted before data is pulled.
        if (mIsDown)
        {
            //下载数据
            downloadData(taskInfoDAO);
        }
        //上传文件
        uploadFile(taskInfoDAO);

        //上报数据完成，如果只是同步数据则不需要显示这个，
        if (!mIsDown)
        {
            // An empty SyncTaskInfo is passed because this notice belongs to no single task.
            if (mProgressListener != null)
                mProgressListener.notifyProcess("上传数据完毕", 0, 0, new SyncTaskInfo());
        }
    }


    /**
     * @description: 上传定位信息
     */

    public void uplaodGPSCollect()
    {
        //如果定位表没数据就不上传
        final List<BaseEntity> list = DataSyncServiceProxy.getList(mContext.getResources().getString(R.string.sql_get_gps_collect_list));
        // When there are no GPS rows, nothing is packed or posted.
        if (list.isEmpty()) return;
        // The buffer spans both try blocks and is closed in the outer finally, which also covers
        // the early return after a packing error.
        ByteArrayOutputStream gpsStream = new ByteArrayOutputStream();
        try
        {
            try
            {
                // Header written before the table block: two fixed key bytes, then the integer 1
                // packed into four bytes by ConverByte; the message-recipient upload writes the
                // same header.
                byte[] key = new byte[]{0xF, 0x13};
                byte[] keyLen = ConverByte.intToByteArray(1, 4);
                gpsStream.write(key);
                gpsStream.write(keyLen);
                String tableName = "MS41_GPSAutoCollect";//表名
                String schame = "MAIN";//落地表
                // Packs the rows already loaded instead of querying again, so the rows flagged
                // after a successful post are exactly the ones that were sent.
                DataSyncServiceProxy.NewwriteTabaleOutputStream(gpsStream, tableName, list, schame);
                gpsStream.flush();
            }
            catch (Exception e)
            {
                // A packing error ends the GPS upload without touching the rows, so they are still
                // present for the next pass.
                LogEx.e(TAG, "初始化上传打包数出错", e);
                return;
            }
            SyncRequest request = mState.getSyncRequest();
            request.setTransformType("1");//同步
            request.setOperationCode("1");//上传
            request.setRequestID(RandomUtils.getRrandomUUID());
            // The MAIN schema version is read from DualServerManager on each upload rather than
            // taken from the stored request.
            request.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(mContext, "MAIN")));

            StringBuilder sb = new StringBuilder(request.objectToString());
            // The body is the request JSON, a newline, then the bytes DataManager prepares from
            // the buffer, in Base64; NO_WRAP keeps the Base64 on one line, so that newline stays
            // the only separator.
            sb.append("\n").append(Base64.encodeToString(DataManager.getInstance().getByteArray4Upload(gpsStream), Base64.NO_WRAP));
            LogEx.d(TAG, "upload_gps", request.getRequestID());
            try
            {
                // Rows are flagged only when the post reports success; an unsuccessful response
                // leaves them unchanged.
                if (ServiceProxy.post(mState.getDataSyncConfigInfo().getDataSyncUrl(), sb.toString().getBytes("UTF-8")).isSuccess())
                {
                    // All sent rows are flagged inside one DBHelper transaction.
                    DBHelper.runInTransaction(new DBHelper.TransactionRunnable<Void, Void>()
                    {
                        @Override
                        public Void runInTransaction(Void... voids) throws Exception
                        {
                            for (BaseEntity item : list)
                            {
                                // Rows are rewritten through insertOrReplace with IsDelete set to
                                // 1, not deleted, so they stay in MS41_GPSAutoCollect.
                                item.setValue("IsDelete", "1");
                                DBHelper.insertOrReplace("MS41_GPSAutoCollect", item.getValues());
                            }
                            return null;
                        }
                    });
                }
            } catch (JSONException e)
            {
                //忽略解析异常
            } catch (Exception e)
            {
                LogEx.w(TAG, "uploadGps", e);

                // A SyncTaskException is only logged here; other exceptions also go to NetUtils,
                // whose handler shows a long toast.
                if (!(e instanceof SyncTaskException))
                    NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder()
                    {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence message, CharSequence responseCode)
                        {
                            ToastEx.makeTextAndShowLong(message);
                        }
                    }, LogHelper.getCauseException(e));
            }
        }
        finally
        {
            QuietlyCloseUtils.close(gpsStream);
        }
    }

    /**
     * 上传表数据
     */
    private void uploadData(SyncTaskInfoDAO taskInfoDAO)
    {
        List<SyncTaskInfo> tasks = taskInfoDAO.getTaskList(R.string.sql_check_data_unUpload_task);
        // Returns before any progress notice when nothing is pending, so listeners see no
        // table-upload stage at all.
        if (tasks.isEmpty()) return;
        // index equals i + 1 whenever it is reported, so three tasks report 1/3, 2/3 and 3/3; it
        // is counted before processing, so a task that then fails is still counted.
        int index = 0;
        for (int i = 0; i < tasks.size(); i++)
        {
            //如果数据获取失败，继续同步下一条
            SyncTaskInfo task = tasks.get(i);
            // Each task has its own try, so one failure does not stop the rest of the list.
            try
            {
                if (mProgressListener != null)
                    mProgressListener.notifyProcess("表数据上传中", ++index, tasks.size(), null);

                SyncTaskHandler.ProcessTask(mContext, mState, task, mProgressListener);
            }
            catch (Exception e)
            {
                LogEx.d(TAG, "表数据上传异常", e.getMessage());
                task.setStatus(SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
                task.setf_response_message(e.getMessage());
                task.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                taskInfoDAO.saveOrUpdate(task);

                if (e instanceof SyncTaskException)
                {
                    SyncTaskException syncTaskException = (SyncTaskException) e;
                    String errorMsg = SyncTaskException.getSyncExceptionCodeMessage(syncTaskException.getCode());
                    ToastEx.makeTextAndShowShort(errorMsg);
                    // The no-data code gets an extra warning log naming the task's module code and
                    // task id.
                    if (SyncTaskException.CODE_NO_DATA_TO_UPLOAD == syncTaskException.getCode())
                    {
                        LogEx.w(TAG, errorMsg, task.getModeCoe(), task.getTaskId());
                    }
                } else
                {
                    NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder()
                    {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence message, CharSequence responseCode)
                        {
                            ToastEx.makeTextAndShowLong(message);
                        }
                    }, LogHelper.getCauseException(e));
                }
            }
        }
    }

    /**
     * 上传文件
     */
    private void uploadFile(SyncTaskInfoDAO taskInfoDAO)
    {
        //检查上传文件的环境
        if (!(SyncTaskHandler.checkUploadImageEnvironment(mContext)))
            return;

        // Tasks are fetched only after the upload environment check passes, with the current time
        // to the millisecond as the query argument.
        List<SyncTaskInfo> tasks = taskInfoDAO.getTaskList(R.string.sql_check_upload_image_task, InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS"));
        //5.没有需要上传的文件
        if (tasks.isEmpty())
        {
            LogEx.i(TAG, "文件上传任务为空,已忽略");
            return;
        }
        LogEx.i(TAG, "文件上传任务数量=", tasks.size());

        //查询任务的上传文件
        UploadImageInfoDAO uploadImageInfoDAO = new UploadImageInfoDAO(mContext);
        for (int i = 0; i < tasks.size(); i++)
        {
            SyncTaskInfo task = tasks.get(i);
            // Attaches the task's stored image list before processing, so ProcessTask receives it
            // on the task object.
            task.setUploadImageList(uploadImageInfoDAO.getUploadImageListByTaskID(task.getTaskId()));
            try
            {
                // No listener is passed, so file uploads report no progress.
                SyncTaskHandler.ProcessTask(mContext, mState, task, null);
            }
            catch (Exception e)
            {
                LogEx.d(TAG, "文件任务上传", e.getMessage());
                task.setStatus(SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
                task.setf_response_message(e.getMessage());
                task.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                taskInfoDAO.saveOrUpdate(task);

                // Adds a warning-level line naming the task id after the debug line above.
                LogEx.w(TAG, String.format("上传文件%1$s任务失败", task.getTaskId()), e.getMessage());
                if (e instanceof SyncTaskException)
                {
                    String errorMsg = SyncTaskException.getSyncExceptionCodeMessage(((SyncTaskException) e).getCode());
                    ToastEx.makeTextAndShowShort(errorMsg);
                }
                else
                {
                    NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder()
                    {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence message, CharSequence responseCode)
                        {
                            ToastEx.makeTextAndShowLong(message);
                        }
                    }, LogHelper.getCauseException(e));
                }
            }
        }
    }
}
