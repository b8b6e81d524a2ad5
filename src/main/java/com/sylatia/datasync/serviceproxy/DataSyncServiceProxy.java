/*
 * Builds package bytes in two steps: rows are first read from SQLite into BaseEntity maps of
 * column to text, then each table block is written in the layout above. writeOutputStream reads
 * every table before writing anything, so a task with no rows fails before the stream is touched.
 * writeDataOutputStream writes one block only, without key or table count, leaving the header to
 * its caller.
 */
package com.sylatia.datasync.serviceproxy;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylatia.datasync.util.ConverByte;
import com.sylatia.datasync2.SyncTaskException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;

/**
 * Writes table rows into a data-sync package. A package is the key {0x0F, 0x13}, the number of
 * tables (4 bytes), then each table: its name, the schema it lands in ("MAIN"/"SECOND"), the row
 * count, the column count, the column names and the values row by row. Numbers are 4 big-endian
 * bytes; a text is its UTF-8 length then its bytes, a null is the length -1.
 */
public class DataSyncServiceProxy {
    /**
     * Written only by writeOutputStream; the two bytes go out exactly as they are.
     */
    private static final byte[] KEY = new byte[]{0xF, 0x13};

    /**
     * The package of an upload task: the rows its detail records name, table by table.
     */
    public static void writeOutputStream(ByteArrayOutputStream stream, String taskId, String serverType, boolean isEnabledDualServerMode) throws Exception {
        // The join with sqlite_master drops detail records whose table no longer exists locally,
        // and ORDER BY fixes the table order, so one task's tables always come out in the same
        // order.
        List<String> lTables = DBHelper.getStringList(DBHelper.getCursorByArgs(
                "SELECT DISTINCT d.f_table_name FROM t_sync_task_record_detail d INNER JOIN sqlite_master m ON m.type = 'table' AND m.name = d.f_table_name WHERE d.f_task_id = ?1 ORDER BY d.f_table_name", taskId));
        List<List<BaseEntity>> lRowsOfTables = new ArrayList<>();
        int lRowCount = 0;
        for (String lTable : lTables) {
            // Only rows whose TID some detail record of this task and table names are read, so a
            // detail record pointing at a deleted row adds nothing.
            List<BaseEntity> lRows = getList("SELECT * FROM \"" + lTable + "\" WHERE TID IN (SELECT f_table_id FROM t_sync_task_record_detail WHERE f_task_id = ?1 AND f_table_name = ?2)", taskId, lTable);
            lRowsOfTables.add(lRows);
            lRowCount += lRows.size();
        }
        // Counted over all tables together: a task whose records name only deleted rows or tables
        // fails here with code 54, before the stream is written.
        if (lRowCount == 0) {
            throw new SyncTaskException(SyncTaskException.CODE_NO_DATA_TO_UPLOAD, "上传任务没有可上传的数据:" + taskId);
        }
        stream.write(KEY);
        stream.write(ConverByte.intToByteArray(lTables.size(), 4));
        for (int i = 0; i < lTables.size(); i++) {
            // lRowsOfTables was filled in lTables' order, so index i pairs each table with its own
            // rows.
            NewwriteTabaleOutputStream(stream, lTables.get(i), lRowsOfTables.get(i), serverType);
        }
    }

    /**
     * One table block with the rows of sql.
     */
    public static void writeDataOutputStream(ByteArrayOutputStream stream, String tableName, String sql, String schema) throws Exception {
        NewwriteTabaleOutputStream(stream, tableName, getList(sql), schema);
    }

    /**
     * Every value is read with getString, so numbers and text alike become text and SQL NULL stays
     * null; the cursor is closed even when reading fails.
     */
    public static List<BaseEntity> getList(String sql, String... args) {
        List<BaseEntity> lList = new ArrayList<>();
        Cursor lCursor = DBHelper.getCursorByArgs(sql, args);
        try {
            while (lCursor.moveToNext()) {
                BaseEntity lEntity = new BaseEntity();
                for (int i = 0; i < lCursor.getColumnCount(); i++) {
                    lEntity.setValue(lCursor.getColumnName(i), lCursor.getString(i));
                }
                lList.add(lEntity);
            }
        } finally {
            DBHelper.closeSilently(lCursor);
        }
        return lList;
    }

    /**
     * Columns are the union of all rows' keys, in the order first met. A row lacking a column
     * writes null (-1) there, e.g. rows {a,b} and {a,c} give columns a,b,c, and the second row
     * writes null for b. With no rows the block is name, schema, 0 and 0.
     */
    public static void NewwriteTabaleOutputStream(ByteArrayOutputStream stream, String tableName, List<BaseEntity> rows, String schema) throws Exception {
        List<String> lColumns = new ArrayList<>();
        for (BaseEntity lRow : rows) {
            for (String lColumn : lRow.getValues().keySet()) {
                if (!lColumns.contains(lColumn)) {
                    lColumns.add(lColumn);
                }
            }
        }
        writeText(stream, tableName);
        writeText(stream, schema);
        stream.write(ConverByte.intToByteArray(rows.size(), 4));
        stream.write(ConverByte.intToByteArray(lColumns.size(), 4));
        for (String lColumn : lColumns) {
            writeText(stream, lColumn);
        }
        for (BaseEntity lRow : rows) {
            ContentValues lValues = lRow.getValues();
            for (String lColumn : lColumns) {
                writeText(stream, lValues.getAsString(lColumn));
            }
        }
    }

    /**
     * Example: "ab" writes 00 00 00 02 61 62, while null writes FF FF FF FF, which differs from an
     * empty text's 00 00 00 00.
     */
    private static void writeText(ByteArrayOutputStream stream, String text) throws IOException {
        if (text == null) {
            stream.write(ConverByte.intToByteArray(-1, 4));
            return;
        }
        byte[] lBytes = text.getBytes(StandardCharsets.UTF_8);
        stream.write(ConverByte.intToByteArray(lBytes.length, 4));
        stream.write(lBytes);
    }
}
