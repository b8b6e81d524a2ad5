/*
 * Uploads message-recipient rows from RS22_Message_Recipient to the sync service and, when the
 * post succeeds, runs the update_messagerecipient statement. beginSyncMessageRecipientUpload is
 * the entry point: it checks with a cursor whether any matching row exists and starts a new thread
 * only in that case. run packs the rows selected by the matching SQL resource into a byte buffer
 * and posts them under a fresh request. Exceptions from the post go to NetUtils with a handler
 * that shows nothing.
 */
package com.sylatia.datasync2;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.sylatia.datasync.DataManager;
import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync.R;
import com.sylatia.datasync.serviceproxy.DataSyncServiceProxy;
import com.sylatia.datasync.util.ConverByte;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import java.io.ByteArrayOutputStream;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;

public class SyncMessageRecipientUploadThread extends Thread {

    private final static String TAG = "DataSync|SyncMessageRecipientUploadThread";
    private final Context mContext;
    private final SyncState state;
    //messageTypeKey为空表示上传所有消息接收情况，否则只上传指定类型的
    private final String messageTypeKey;

    public SyncMessageRecipientUploadThread(Context mContext,String messageTypeKey) {
        this.mContext = mContext;
        this.messageTypeKey = messageTypeKey;
        this.state = new SyncState(mContext);
    }

    /**描述: 开始同步消息接收情况
     */
    public static void beginSyncMessageRecipientUpload(Context mContext,String messageTypeKey){
        //判断是否有未同步的Sync消息接收表，有就开启同步
        Cursor cursor = null;
        try {
            // The time pattern yields 23 characters; substring(0, 20) keeps the date, the time to
            // the second and the trailing space, dropping the three millisecond digits.
            if(TextUtils.isEmpty(messageTypeKey))
                cursor = DBHelper.getCursor(R.string.sync_upload_messagerecipient, new Object[]{InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS").substring(0,20)});
            else
                cursor = DBHelper.getCursor(R.string.sync_upload_messagerecipient_by_type
                        ,new Object[]{messageTypeKey, InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS").substring(0,20)});
            // One row is enough to start the thread; the thread runs its own query, so the rows it
            // uploads are read again when it runs.
            if(cursor.moveToNext()) {
                new SyncMessageRecipientUploadThread(mContext,messageTypeKey).start();
            }
        } finally {
            // The cursor is closed in finally whether or not a thread was started; the thread
            // never uses it.
            DBHelper.closeSilently(cursor);
        }
    }

    @Override
    public void run() {
        super.run();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        String tableName = "RS22_Message_Recipient";
        String sql = null;
        try {
            // Same two key bytes and four-byte header as the GPS upload in SyncFullWorkThread.
            byte[] key = new byte[]{0xF, 0x13};
            byte[] keyLen = ConverByte.intToByteArray(1, 4);
            outputStream.write(key);
            outputStream.write(keyLen);
            // The SQL resource and arguments mirror those used in beginSyncMessageRecipientUpload,
            // with the time taken again at this moment.
            if(TextUtils.isEmpty(messageTypeKey))
                sql = TextUtils.getString(R.string.sync_upload_messagerecipient, InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS").substring(0, 20));
            else
                sql = TextUtils.getString(R.string.sync_upload_messagerecipient_by_type
                        ,messageTypeKey, InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss SSS").substring(0, 20));
            DataSyncServiceProxy.writeDataOutputStream(outputStream, tableName, sql, "MAIN");
            outputStream.flush();
        } catch (Exception e) {
            // A packing error ends the thread before any post, so no rows are updated.
            LogEx.e(TAG, "同步上传消息接收状态打包出错", e.toString());
            return;
        }
        // Works on a copy, so setting the request id and codes below leaves the state's cached
        // request unchanged.
        SyncRequest request = SyncRequest.copyNewRequest(state.getSyncRequest());
        request.setRequestID(RandomUtils.getRrandomUUID());
        request.setTransformType("1");//同步
        request.setOperationCode("1");//上传
        request.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(mContext, "MAIN")));
        StringBuilder stringBuilder = new StringBuilder(request.objectToString());
        stringBuilder.append("\n").append(Base64.encodeToString(DataManager.getInstance().getByteArray4Upload(outputStream), Base64.NO_WRAP));
        try {
            //上传消息接收状态
            if(ServiceProxy.post(this.state.getDataSyncConfigInfo().getDataSyncUrl(), stringBuilder.toString().getBytes("UTF-8")).isSuccess()){
                // Runs only after a successful post; an unsuccessful response is only logged, and
                // the rows are left as they were.
                DBHelper.execSQL(R.string.update_messagerecipient);
            }else{
                LogEx.e(TAG, "同步上传消息失败");
            }
        } catch (Exception e) {
            // Any exception from building or sending the post ends here, and no rows are updated.
            NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                @Override
                public void onHandledKnownNetworkException(Exception e, CharSequence message, CharSequence responseCode) {
                    //网络异常时不提示
                }
            }, e);
        }
    }
}
