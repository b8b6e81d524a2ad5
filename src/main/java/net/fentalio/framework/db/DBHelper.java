/*
 * Opens one shared database on demand through getDatabase and routes every query, statement and
 * insert through it. SQL comes either as text or as the id of a string resource read by
 * sql(resId). Query arguments become strings. The cursor helpers read their cursor in full and
 * always close it, even when reading throws. With debug mode on, each statement and its arguments
 * are logged before the statement runs.
 */
package net.fentalio.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.QuietlyCloseUtils;
import net.fentalio.framework.utils.StreamUtils;

/**
 * The app's one SQLite database. Its schema is the raw resource "schema", run on first open.
 * Every form binds its arguments as SQL parameters (?1, ?2 ... in the SQL).
 */
public class DBHelper
{
    private static final String DB_NAME = "vsfa.db";
    /**
     * The cached connection, shared by all callers; only getDatabase, which is synchronized,
     * replaces it.
     */
    private static SQLiteDatabase sDatabase;
    private static Context sDatabaseContext;
    private static boolean sDebugMode;

    public interface TransactionRunnable<R, A>
    {
        R runInTransaction(A... args) throws Exception;
    }

    public static abstract class TransactionVoidRunnable implements TransactionRunnable<Void, Void>
    {
        @Override
        public final Void runInTransaction(Void... args) throws Exception
        {
            runInTransaction();
            return null;
        }

        public abstract void runInTransaction() throws Exception;
    }

    public static synchronized SQLiteDatabase getDatabase()
    {
        final Context lContext = BaseApplication.getInstance();
        // A new open also happens when the application instance has changed, so the connection
        // always belongs to the current context.
        if (sDatabase == null || !sDatabase.isOpen() || sDatabaseContext != lContext) {
            sDatabaseContext = lContext;
            // Version 1 with an empty onUpgrade: the schema is built once, when the database is
            // created, and is never migrated.
            sDatabase = new SQLiteOpenHelper(lContext, DB_NAME, null, 1)
            {
                @Override
                public void onCreate(SQLiteDatabase db)
                {
                    // getIdentifier yields 0 when the app has no raw resource named schema, and
                    // openRawResource then throws.
                    int lSchemaId = lContext.getResources().getIdentifier("schema", "raw", lContext.getPackageName());
                    try (InputStream lIn = lContext.getResources().openRawResource(lSchemaId)) {
                        String lSchema = new String(StreamUtils.readAllBytes(lIn, false), StandardCharsets.UTF_8);
                        // Statements are split at a semicolon that ends a line, with whitespace
                        // allowed before the newline: "CREATE TABLE a(x);\nCREATE TABLE b(y);\n"
                        // gives two statements. A semicolon at a line end inside a single
                        // statement, as in a trigger body, cuts that statement there.
                        for (String lSql : lSchema.split(";\\s*\\n")) {
                            if (!lSql.trim().isEmpty()) {
                                db.execSQL(lSql);
                            }
                        }
                    } catch (IOException e) {
                        // Wrapped because onCreate cannot throw checked exceptions; the open then
                        // fails and no database is cached.
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
                {
                }
            }.getWritableDatabase();
        }
        return sDatabase;
    }

    public static boolean getDebugMode()
    {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode)
    {
        sDebugMode = debugMode;
    }

    private static String sql(int resId)
    {
        return BaseApplication.getInstance().getString(resId);
    }

    private static String[] toArgs(Object[] args)
    {
        // A null array stays null, meaning no parameters.
        if (args == null) {
            return null;
        }
        String[] lArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Nulls stay null so getCursorByArgs can bind them as NULL; other values become their
            // text, so {5, null, true} gives {"5", null, "true"}.
            lArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return lArgs;
    }

    public static Cursor getCursorByArgs(String sql, String... args)
    {
        if (sDebugMode) {
            LogEx.d("SQL", sql, Arrays.toString(args));
        }
        if (args != null) {
            // One null anywhere sends the whole query through the binding factory; the scan stops
            // at the first one.
            for (String lArg : args) {
                if (lArg == null) {
                    // A null can only be bound through the statement form.
                    return getDatabase().rawQueryWithFactory((db, driver, table, query) -> {
                        // SQLite parameters count from 1, so argument i binds to parameter i + 1.
                        for (int i = 0; i < args.length; i++) {
                            if (args[i] == null) {
                                query.bindNull(i + 1);
                            } else {
                                query.bindString(i + 1, args[i]);
                            }
                        }
                        return new SQLiteCursor(driver, table, query);
                    }, sql, null, null);
                }
            }
        }
        // rawQuery binds every argument as text.
        return getDatabase().rawQuery(sql, args);
    }

    public static Cursor getCursorByArgs(int sqlResId, String... args)
    {
        return getCursorByArgs(sql(sqlResId), args);
    }

    public static Cursor getCursor(String sql, Object... args)
    {
        return getCursorByArgs(sql, toArgs(args));
    }

    public static Cursor getCursor(int sqlResId, Object... args)
    {
        return getCursorByArgs(sql(sqlResId), toArgs(args));
    }

    public static String getStringByArgs(String sql, String... args)
    {
        Cursor lCursor = getCursorByArgs(sql, args);
        try {
            // The first column of the first row, or null when there are no rows.
            return lCursor.moveToFirst() ? lCursor.getString(0) : null;
        } finally {
            closeSilently(lCursor);
        }
    }

    public static String getStringByArgs(int sqlResId, String... args)
    {
        return getStringByArgs(sql(sqlResId), args);
    }

    public static int getIntByArgs(String sql, String[] args)
    {
        Cursor lCursor = getCursorByArgs(sql, args);
        try {
            // Gives 0 when the query returns no row.
            return lCursor.moveToFirst() ? lCursor.getInt(0) : 0;
        } finally {
            closeSilently(lCursor);
        }
    }

    public static Object getScalar(int sqlResId, Object... args)
    {
        // The value comes back as text or null, never converted to a number.
        return getStringByArgs(sql(sqlResId), toArgs(args));
    }

    public static int execSQLByArgs(String sql, String... args)
    {
        // The cast passes the array itself as the varargs array, not as a single element.
        return execSQL(sql, (Object[]) args);
    }

    /**
     * Runs one statement and returns how many rows it changed.
     */
    public static int execSQL(String sql, Object... args)
    {
        if (sDebugMode) {
            LogEx.d("SQL", sql, Arrays.toString(args));
        }
        if (args == null || args.length == 0) {
            getDatabase().execSQL(sql);
        } else {
            getDatabase().execSQL(sql, toArgs(args));
        }
        // changes() counts the rows of the most recent INSERT, UPDATE or DELETE on the connection,
        // so after a statement of another kind it still reports the earlier count.
        return getCountChanges();
    }

    public static int execSQL(int sqlResId, Object... args)
    {
        return execSQL(sql(sqlResId), args);
    }

    public static int getCountChanges()
    {
        // Runs as a query on the same connection, which changes() needs in order to report that
        // connection's count.
        return getIntByArgs("SELECT changes()", null);
    }

    public static long insertOrReplace(String table, ContentValues values)
    {
        if (sDebugMode) {
            LogEx.d("SQL", "insertOrReplace", table, values);
        }
        // CONFLICT_REPLACE deletes a row that clashes on a primary or unique key before inserting
        // the new one; the result is the new row id, or -1 when nothing was inserted.
        return getDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Runs the runnable in a transaction; nested calls join the outer one.
     */
    @SafeVarargs
    public static <R, A> R runInTransaction(TransactionRunnable<R, A> runnable, A... args) throws Exception
    {
        SQLiteDatabase lDatabase = getDatabase();
        // If an inner level ends without being marked successful, the whole outer transaction is
        // rolled back when it ends.
        lDatabase.beginTransaction();
        try {
            R lResult = runnable.runInTransaction(args);
            // Reached only when the runnable returns normally; an exception skips it, so
            // endTransaction rolls back and the exception propagates.
            lDatabase.setTransactionSuccessful();
            return lResult;
        } finally {
            lDatabase.endTransaction();
        }
    }

    public static void closeSilently(Cursor cursor)
    {
        QuietlyCloseUtils.close(cursor);
    }

    /**
     * First column to second column, one entry a row, in query order.
     */
    public static Map<String, String> getStringMap(Cursor cursor)
    {
        Map<String, String> lMap = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                // A repeated key keeps its first position but takes the later row's value; with a
                // single column, every value is null.
                lMap.put(cursor.getString(0), cursor.getColumnCount() > 1 ? cursor.getString(1) : null);
            }
        } finally {
            closeSilently(cursor);
        }
        return lMap;
    }

    public static List<String> getStringList(Cursor cursor)
    {
        List<String> lList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                lList.add(cursor.getString(0));
            }
        } finally {
            closeSilently(cursor);
        }
        return lList;
    }

    public static KeyValueEntity getKeyValueEntity(Cursor cursor)
    {
        try {
            // Reads only the first row and needs at least two columns; no row gives null.
            return cursor.moveToFirst() ? new KeyValueEntity(cursor.getString(0), cursor.getString(1)) : null;
        } finally {
            closeSilently(cursor);
        }
    }

    public static List<KeyValueEntity> getKeyValueEntityList(Cursor cursor)
    {
        List<KeyValueEntity> lList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                lList.add(new KeyValueEntity(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            closeSilently(cursor);
        }
        return lList;
    }

    public static List<Map<String, String>> getRowListByArgs(Cursor cursor)
    {
        List<Map<String, String>> lList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                lList.add(getRow(cursor));
            }
        } finally {
            closeSilently(cursor);
        }
        return lList;
    }

    static Map<String, String> getRow(Cursor cursor)
    {
        Map<String, String> lRow = new LinkedHashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Leaves the cursor open and at its current row; when two columns share a name, the
            // later one's value is kept.
            lRow.put(cursor.getColumnName(i), cursor.getString(i));
        }
        return lRow;
    }
}
