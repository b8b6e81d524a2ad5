/*
 * Process runs one download task end to end. It marks the task running and saves it, then sets the
 * request's schema version to the one held for the MAIN server. It posts the request, writes the
 * reply's tables and saves the task again with the reply's code, message and final status. Each
 * written table also gets a t_table_metadata row, and DualServerManager reads those rows to find
 * the version sent next time.
 */
package com.sylatia.datasync2;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync2.config.DataSyncConfigInfo;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;
import com.sylatia.datasync2.serviceProxy.ServiceProxy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;

/**
 * 数据下载处理器: asks the server for the tables of a module (type 2) or of the whole account
 * (type 4, no module) and writes them into the app's database. The reply's Data is
 * {"SchemaVersion":n,"Tables":{"TableName":[{column:value...}...]}}; rows replace the local rows
 * of the same key, columns the app's table lacks are left out, and tables it lacks are skipped.
 */
public class DownloadDataTaskProcessor implements ISyncTaskProcessor {
    private static final String TAG = "DataSync|DownloadDataTaskProcessor";
    /**
     * Every download is recorded and versioned under this server type in t_table_metadata.
     */
    private static final String SERVER_TYPE = "MAIN";
    private final Context mContext;
    private final DataSyncConfigInfo mDataSyncConfigInfo;
    /**
     * Set through setProgressNotifier after construction, so every notice first checks it for
     * null.
     */
    @Nullable
    private IProgressListener mProcessListener;

    /**
     * The configuration is read once here; a missing one only fails once Process runs.
     */
    public DownloadDataTaskProcessor(Context context, SyncState syncState) {
        mContext = context;
        mDataSyncConfigInfo = syncState.getDataSyncConfigInfo();
    }

    @Override
    public void Process(SyncTaskInfo taskInfo) throws Exception {
        // Saved as running before any network work, so an exception later in Process leaves the
        // record in the doing status.
        taskInfo.setStatus(SyncTaskInfo.TASK_STATUS_OF_DOING);
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        new SyncTaskInfoDAO().saveOrUpdate(taskInfo);

        SyncRequest lRequest = SyncRequest.getRequestByGson(taskInfo.getRequestContent());
        // A request that can't be parsed, or a missing configuration, fails before anything is
        // sent.
        if (lRequest == null || mDataSyncConfigInfo == null) {
            throw new SyncTaskException("丢失请求参数配置内容，无法执行!");
        }
        // Replaces whatever version the stored request carried, so a retry sends the version held
        // now; e.g. after a reply with SchemaVersion 7 the next request carries 7.
        lRequest.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(mContext, SERVER_TYPE)));
        if (mProcessListener != null) {
            mProcessListener.notifyProcess("数据下载中", 0, 0, null);
        }
        // The JSON body ends with a newline. A network or parse failure throws out of Process
        // before the final save.
        SyncResponse lResponse = ServiceProxy.post(mDataSyncConfigInfo.getDataSyncUrl(), (lRequest.objectToString() + "\n").getBytes(StandardCharsets.UTF_8));
        // A reply with Success false writes nothing and doesn't throw; it is saved below as
        // DONEFAIL with the server's code and message.
        if (lResponse.isSuccess()) {
            writeTables(lResponse.getData());
        } else {
            LogEx.w(TAG, "TaskId=", taskInfo.getTaskId(), "下载任务", "服务器处理结果=失败!", lResponse.getCode(), lResponse.getMessage());
        }
        taskInfo.setf_response_code(lResponse.getCode());
        taskInfo.setf_response_message(lResponse.getMessage());
        taskInfo.setf_last_update_time(InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
        taskInfo.setStatus(lResponse.isSuccess() ? SyncTaskInfo.TASK_STATUS_OF_DONESUCCESSFUL : SyncTaskInfo.TASK_STATUS_OF_DONEFAIL);
        new SyncTaskInfoDAO().saveOrUpdate(taskInfo);
    }

    private void writeTables(@Nullable JSONObject data) throws Exception {
        if (data == null) {
            return;
        }
        // Kept as the text the server sent; a reply without SchemaVersion records "0".
        final String lSchemaVersion = data.optString("SchemaVersion", "0");
        final JSONObject lTables = data.optJSONObject("Tables");
        if (lTables == null) {
            return;
        }
        // The names are copied out first, so progress can show i+1 of lNames.size().
        final List<String> lNames = new ArrayList<>();
        for (Iterator<String> lIterator = lTables.keys(); lIterator.hasNext(); ) {
            lNames.add(lIterator.next());
        }
        // All tables of a reply and their metadata rows are written within this one DBHelper
        // transaction call.
        DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable() {
            @Override
            public void runInTransaction() throws Exception {
                for (int i = 0; i < lNames.size(); i++) {
                    String lTable = lNames.get(i);
                    if (mProcessListener != null) {
                        mProcessListener.notifyProcess("数据下载中:" + lTable, i + 1, lNames.size(), null);
                    }
                    List<String> lColumns = DBHelper.getStringList(DBHelper.getCursorByArgs("SELECT name FROM pragma_table_info(?1)", lTable));
                    if (lColumns.isEmpty()) {
                        LogEx.w(TAG, "本地没有该表,已忽略", lTable);
                        continue;
                    }
                    // getJSONArray throws when a table's value is not an array, which stops the
                    // whole reply.
                    JSONArray lRows = lTables.getJSONArray(lTable);
                    for (int r = 0; r < lRows.length(); r++) {
                        insertOrReplace(lTable, lColumns, lRows.getJSONObject(r));
                    }
                    ContentValues lMetadata = new ContentValues();
                    // The key joins server type and table, e.g. "MAIN.t_x", so each later download
                    // of that table writes the same f_id.
                    lMetadata.put("f_id", SERVER_TYPE + "." + lTable);
                    lMetadata.put("f_table_name", lTable);
                    lMetadata.put("f_server_type", SERVER_TYPE);
                    lMetadata.put("f_schema_version", lSchemaVersion);
                    lMetadata.put("f_last_update_time", InnerClock.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"));
                    DBHelper.insertOrReplace("t_table_metadata", lMetadata);
                }
            }
        });
    }

    /**
     * Column names are quoted, as some of them are SQL words (e.g. "Order").
     */
    private static void insertOrReplace(String table, List<String> tableColumns, JSONObject row) throws Exception {
        StringBuilder lColumns = new StringBuilder();
        StringBuilder lParameters = new StringBuilder();
        List<Object> lValues = new ArrayList<>();
        // Only columns that are both in the local table and in the row are written, in the table's
        // column order. A field given as JSON null writes SQL NULL, while an absent field is left
        // out. Since OR REPLACE deletes a clashing row, a column left out takes its default, not
        // the old value.
        for (String lColumn : tableColumns) {
            if (row.has(lColumn)) {
                lColumns.append(lValues.isEmpty() ? "" : ", ").append('"').append(lColumn).append('"');
                lValues.add(row.isNull(lColumn) ? null : row.getString(lColumn));
                // Placeholders are numbered to match the values, e.g. three written columns give
                // ?1, ?2, ?3.
                lParameters.append(lValues.size() == 1 ? "" : ", ").append('?').append(lValues.size());
            }
        }
        DBHelper.execSQL("INSERT OR REPLACE INTO \"" + table + "\" (" + lColumns + ") VALUES (" + lParameters + ")", lValues.toArray());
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
