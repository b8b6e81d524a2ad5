/*
 * Reads and writes rows of the t_sync_task_record table and turns them into SyncTaskInfo entities.
 * Each read runs a query through DBHelper, copies every column of a row as a string into
 * ContentValues keyed by column name, hands that to SyncTaskInfo.setValues and closes the cursor
 * in a finally block. Writes take the entity's values back out, and checkTaskDoingStatus resets
 * in-progress tasks in bulk.
 */
package com.sylatia.datasync2.dbaccess;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;

public class SyncTaskInfoDAO {
    private static final String TAG = "DataSync|SyncTaskInfoDAO";

    public SyncTaskInfoDAO() {
    }

    //获取某一条任务的数据
    public SyncTaskInfo getByID(final String taskID) {

        // Returned as is when nothing matches, so callers get an empty entity rather than null; an
        // exception is logged and the entity is still returned, possibly without values.
        SyncTaskInfo info = new SyncTaskInfo();
        Cursor cursor = DBHelper.getCursor(R.string.sql_get_task_by_tid, taskID);
        try {
            if(cursor.getCount() == 0) {
                return info;
            }

            // 查询字段
            String[] columnNames = cursor.getColumnNames();

            // 字段所对应的值封装
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                // 封装每一条字段的值
                values = new ContentValues();
                for (int i = 0; i < columnNames.length; i++) {
                    values.put(columnNames[i], cursor.getString(i));
                }
            }

            // 赋值到实体类
            info.setValues(values);
        } catch (Exception exp) {
            LogEx.e(TAG, exp);
        }finally {
            DBHelper.closeSilently(cursor);
        }

        return info;
    }

    //保存数据
    public void saveOrUpdate(SyncTaskInfo taskEntity) {
        // Insert-or-replace writes the whole value set, so a row that clashes with an existing key
        // is overwritten rather than duplicated.
        DBHelper.insertOrReplace("t_sync_task_record", taskEntity.getValues());
    }

    public void delete(SyncTaskInfo taskEntity) {
        DBHelper.execSQL(R.string.sql_delete_task_by_id, taskEntity.getTaskId());
    }

    //将进行中的任务标记为处理失败
    public static void checkTaskDoingStatus(String msg){
        //更新正在处理中的任务为处理失败，并记录原因
        String sql="UPDATE t_sync_task_record\n" +
                "SET f_status = 3,f_response_message = ?1\n" +
                "WHERE\n" +
                "f_status = 1\n" +
                "AND (f_is_delete = 0 OR f_is_delete IS NULL)";
        // Status 1 and 3 match SyncTaskInfo.TASK_STATUS_OF_DOING and TASK_STATUS_OF_DONEFAIL; rows
        // whose f_is_delete is set to any other value are left alone.
        DBHelper.execSQLByArgs(sql, TextUtils.valueOfNoNull(msg));
    }


    //根据 编码获取相应的单据信息
    public SyncTaskInfo getDownTypeTaskEntity(String code){
        Cursor cursor = null;
        SyncTaskInfo taskEntity=null;
        try{
            cursor=DBHelper.getCursor(R.string.sql_get_task_info_by_code,code);
            if(cursor.getCount()==0){
                // Unlike getByID, an empty result gives null here, and exceptions are not caught;
                // only the cursor is closed before they propagate.
                return taskEntity;
            }
            // 查询字段
            String[] columnNames = cursor.getColumnNames();

            while (cursor.moveToNext()) {
                // 字段所对应的值封装
                ContentValues values = new ContentValues();
                for (int i = 0; i < columnNames.length; i++) {
                    values.put(columnNames[i], cursor.getString(i));
                }
                // A new entity is built per row, so with several matching rows the last one wins.
                taskEntity=new SyncTaskInfo();
                taskEntity.setValues(values);
            }
        }finally {
            DBHelper.closeSilently(cursor);
        }
        return taskEntity;
    }

    //根据查询任务列表
    public List<SyncTaskInfo> getTaskList(int sqlID, String... args) {
        final List<SyncTaskInfo> listTask = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor=DBHelper.getCursorByArgs(sqlID,args);
            // 字段总数
            if(cursor.getCount()==0){
                // No match gives an empty list, not null.
                return listTask;
            }

            // 查询字段
            String[] columnNames = cursor.getColumnNames();

            // 遍历查询，把每条记录都装入到实体类中
            while (cursor.moveToNext()) {
                // 字段所对应的值封装
                ContentValues values = new ContentValues();
                for (int i = 0; i < columnNames.length; i++) {
                    values.put(columnNames[i], cursor.getString(i));
                }

                SyncTaskInfo info = new SyncTaskInfo();
                info.setValues(values);
                listTask.add(info);
            }
        } finally {
            DBHelper.closeSilently(cursor);
        }
        return listTask;
    }
}
