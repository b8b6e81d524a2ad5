/*
 * Each detail row ties an upload task to one row of another table, and DataSyncServiceProxy later
 * matches f_task_id, f_table_name and f_table_id to find the rows to send. The nested DAO is a
 * lazily made singleton, synchronized and bound to the application, and its save writes into this
 * table.
 */
package com.sylatia.datasync2.entity;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * One row an upload task sends (table t_sync_task_record_detail): the table and the row's TID.
 */
public class SyncTaskInfoDetail extends BaseEntity {
    public static final String TABLE_NAME = "t_sync_task_record_detail";

    public void setTid(String tid) {
        // setTid fills the record's own f_id, while the id of the row being sent goes in
        // f_table_id.
        setValue("f_id", tid);
    }

    public void setTable_name(String tableName) {
        setValue("f_table_name", tableName);
    }

    public void setTask_id(String taskId) {
        setValue("f_task_id", taskId);
    }

    public void setTable_id(String tableId) {
        setValue("f_table_id", tableId);
    }

    public static class SyncTaskInfoDetailDao extends BaseEntityDao<SyncTaskInfoDetail> {
        private static SyncTaskInfoDetailDao sInstance;

        private SyncTaskInfoDetailDao() {
            super(BaseApplication.getInstance());
        }

        public static synchronized SyncTaskInfoDetailDao getInstance() {
            if (sInstance == null) {
                sInstance = new SyncTaskInfoDetailDao();
            }
            return sInstance;
        }

        public void save(SyncTaskInfoDetail detail) {
            save(TABLE_NAME, detail);
        }
    }
}
