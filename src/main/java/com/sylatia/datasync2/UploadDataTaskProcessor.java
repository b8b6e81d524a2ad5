/*
 * Uploads one data task to the main server and, when dual-server mode is on, also to the second
 * server. It saves the task as DOING first. In dual mode it then refuses any task whose tables
 * lack sync metadata, before anything is sent. Each server whose own status is not yet
 * DONESUCCESSFUL gets a fresh package and request from getSyncResponse, and that server's code,
 * message, time and status are kept in separate fields. Those fields are then merged into the
 * overall status, which is saved. A server that already succeeded on an earlier run is skipped.
 */
package com.sylatia.datasync2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync.serviceproxy.DataSyncServiceProxy;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.StreamUtils;

/**
 * 数据上传处理器
 */
public class UploadDataTaskProcessor implements ISyncTaskProcessor {
    public static final String TAG = "DataSync|UploadDataTaskProcessor";

    private final Context mContext;
    /**
     * Read once from syncState when the processor is built. Every later use of the dual-mode flag,
     * the URLs, domain IDs and tokens comes from this same object.
     */
    private final DataSyncConfigInfo mDataSyncConfigInfo;
    public UploadDataTaskProcessor(Context context, SyncState syncState) {
        mContext = context;
        mDataSyncConfigInfo=syncState.getDataSyncConfigInfo();
    }

    @SuppressLint("NewApi")
    @Override
    public void Process(SyncTaskInfo taskInfo) throws Exception {
        // Saving DOING before any network work means a throw later in this method leaves the
        // stored task showing DOING, not its earlier status.
        taskInfo.setStatus(SyncTaskInfo.TASK_STATUS_OF_DOING);
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        new SyncTaskInfoDAO().saveOrUpdate(taskInfo);

        LogEx.i(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","开始上传中");
        if(mDataSyncConfigInfo.isEnabledDualServerMode()) {
            // Lists each table named in this task's detail rows that has no matching row in
            // t_table_metadata. The left join with count(m.f_id) == 0 keeps only tables without
            // metadata. For example, detail rows for tables A and B, where only A has metadata,
            // give ["B"], and the task fails before either server is contacted.
            List<String> tableNames = DBHelper.getStringList(DBHelper.getCursorByArgs("select d.f_table_name\n" +
                            "      from t_sync_task_record r\n" +
                            "               inner join t_sync_task_record_detail d on d.f_task_id = r.f_id\n" +
                            "               left join t_table_metadata m on m.f_table_name = d.f_table_name\n" +
                            "      where r.f_id = ?1\n" +
                            "      group by d.f_table_name\n" +
                            "      having count(m.f_id) == 0;",
                    new String[]{taskInfo.getTaskId()}));
            if (tableNames.size() > 0) {
                LogEx.e(TAG, "数据同步上传数据时",
                        "双后台模式下:至少要能上传到 主服务器或者次服务器", "结果检测某些表居然没有同步元数据!",
                        "错误的表数量=", tableNames.size(), "错误的表名为=", tableNames);
                throw new Exception("双后台模式下:至少要能上传到 主服务器或者次服务器; 结果检测某些数据上传表居然没有同步元数据!" + JsonUtils.toJson(tableNames));
            }
        }

        // status1 is kept on the task, so a retry after the main server already succeeded does not
        // send the data there again.
        if(!SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskInfo.getStatus1())) {
            //上传数据
            SyncResponse response1 = getSyncResponse(taskInfo, "MAIN");
            taskInfo.setf_response_code1(String.valueOf(response1.getCode()));
            taskInfo.setf_response_message1(response1.getMessage());
            taskInfo.setf_last_update_time1(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
            // A failed response does not throw; it is only recorded as DONEFAIL. An exception from
            // getSyncResponse leaves status1 unchanged and skips the second server entirely.
            taskInfo.setStatus1(response1.isSuccess() ? SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL : SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
        }
        if(mDataSyncConfigInfo.isEnabledDualServerMode()) {
            if (!SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskInfo.getStatus2())) {
                SyncResponse response2 = getSyncResponse(taskInfo, "SECOND");
                taskInfo.setf_response_code2(String.valueOf(response2.getCode()));
                taskInfo.setf_response_message2(response2.getMessage());
                taskInfo.setf_last_update_time2(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                taskInfo.setStatus2(response2.isSuccess() ? SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL : SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
            }
        }


        // The merge picks one server's fields as the overall result. If both succeeded, the second
        // server's fields are copied. If the main server failed, its fields win even when the
        // second also failed. Otherwise the second server's failure is used. For example, status1
        // DONEFAIL and status2 DONESUCCESSFUL give an overall DONEFAIL with the main server's code
        // and message.
        if(mDataSyncConfigInfo.isEnabledDualServerMode()) {
            if (SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskInfo.getStatus1()) && SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskInfo.getStatus2())) {
                taskInfo.setf_response_code(taskInfo.getf_response_code2());
                taskInfo.setf_response_message(taskInfo.getf_response_message2());
                taskInfo.setf_last_update_time(taskInfo.getf_last_update_time2());
                taskInfo.setStatus(taskInfo.getStatus2());
                LogEx.i(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","双后台模式","全部上传成功.");
            } else if (!SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskInfo.getStatus1())) {
                taskInfo.setf_response_code(taskInfo.getf_response_code1());
                taskInfo.setf_response_message(taskInfo.getf_response_message1());
                taskInfo.setf_last_update_time(taskInfo.getf_last_update_time1());
                taskInfo.setStatus(taskInfo.getStatus1());
                LogEx.w(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","双后台模式","主服务器 同步上传失败.");
            } else if (!SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL.equals(taskInfo.getStatus2())) {
                taskInfo.setf_response_code(taskInfo.getf_response_code2());
                taskInfo.setf_response_message(taskInfo.getf_response_message2());
                taskInfo.setf_last_update_time(taskInfo.getf_last_update_time2());
                taskInfo.setStatus(taskInfo.getStatus2());
                LogEx.w(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","双后台模式","次服务器 同步上传失败.");
            }
        }else{
            // In single-server mode, the overall fields mirror the main server's fields.
            taskInfo.setf_response_code(taskInfo.getf_response_code1());
            taskInfo.setf_response_message(taskInfo.getf_response_message1());
            taskInfo.setf_last_update_time(taskInfo.getf_last_update_time1());
            taskInfo.setStatus(taskInfo.getStatus1());
        }
        // One save stores both the per-server fields and the overall ones.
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
    @Nullable
    private IProgressListener mProcessListener;

    /**
     * serverType is "MAIN" or "SECOND". Any value other than "SECOND" takes the main server's URL,
     * domain ID and token.
     */
    private SyncResponse getSyncResponse(SyncTaskInfo taskInfo,String serverType) throws Exception {
        // 在内存中获取数据包并编码为Base64字符串
        String postData;
        ByteArrayOutputStream tmpDataPkgOutputStreamZipped = null;
        try {
            tmpDataPkgOutputStreamZipped = new ByteArrayOutputStream();
            // The package for this task, server type and dual-mode flag is written into memory.
            // getByteArray4Upload then turns that stream into the bytes to send.
            DataSyncServiceProxy.writeOutputStream(tmpDataPkgOutputStreamZipped, taskInfo.getTaskId(),serverType,mDataSyncConfigInfo.isEnabledDualServerMode());
            tmpDataPkgOutputStreamZipped.flush();
            byte[] dataPkgBytesZipped = DataManager.getInstance().getByteArray4Upload(tmpDataPkgOutputStreamZipped);
            // NO_WRAP keeps the Base64 text free of line breaks. This matters because the request
            // body below uses a single "\n" to split the request header from the payload.
            postData = Base64.encodeToString(dataPkgBytesZipped, Base64.NO_WRAP);
            LogEx.i(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"数据已经被编码为Base64字符串");
        } finally {
            StreamUtils.closeQuietly(tmpDataPkgOutputStreamZipped);
        }
        // The request is rebuilt from the stored JSON on each call, so the second server's domain
        // ID and token set below never carry over into a main-server request.
        SyncRequest syncRequest = SyncRequest.getRequestByGson(taskInfo.getRequestContent());
        if("SECOND".equals(serverType)){
            syncRequest.setDomainID(mDataSyncConfigInfo.getDomainID2());
            syncRequest.setToken(mDataSyncConfigInfo.getToken2());
        }
        // The schema version is looked up per server type, so the two servers can get different
        // versions.
        syncRequest.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(mContext,serverType)));

        // The body is the serialized request, one newline, then the Base64 package; the whole body
        // is sent as UTF-8 bytes.
        StringBuilder strbQuery = new StringBuilder();
        strbQuery.append(syncRequest.objectToString());
        strbQuery.append("\n");
        strbQuery.append(postData);
        LogEx.i(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"开始发送HTTP请求");
        // 发送请求
        SyncResponse syncResponse = ServiceProxy.post(
                "SECOND".equals(serverType) ? mDataSyncConfigInfo.getDataSyncUrl2() : mDataSyncConfigInfo.getDataSyncUrl(),
                strbQuery.toString().getBytes("UTF-8"));
        // Only logging happens here. The caller turns isSuccess into DONESUCCESSFUL or DONEFAIL.
        if (!syncResponse.isSuccess()) {
            LogEx.w(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"服务器处理结果=失败!","状态码=",syncResponse.getCode(),"错误信息=",syncResponse.getMessage());
        } else {
            LogEx.i(TAG,"TaskId=",taskInfo.getTaskId(),"上传任务","ServerType=",serverType,"服务器处理结果=成功.","状态码=",syncResponse.getCode(),"信息=",syncResponse.getMessage());
        }
        return syncResponse;
    }
}
