/*
 * Maps query results to entities and entities to rows. toList turns each cursor row into a new
 * entity whose values are the row's columns, and the save methods hand each entity's values to
 * DBHelper.insertOrReplace. The entity class is read at runtime from the subclass's type argument,
 * so a DAO is used through a subclass that names a concrete entity type. Every cursor is closed
 * once it has been read.
 */
package net.fentalio.framework.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import net.fentalio.framework.utils.JsonUtils;

import org.json.JSONArray;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads rows into entities of the type its subclass names, and saves entities with INSERT OR
 * REPLACE.
 */
public class BaseEntityDao<T extends BaseEntity>
{
    protected Context mContext;
    /** The table that save(T) and saveJSONArray write to. */
    protected String mTableName;

    public BaseEntityDao(Context context)
    {
        mContext = context;
    }

    public BaseEntityDao(Context context, String tableName)
    {
        mContext = context;
        mTableName = tableName;
    }

    @SuppressWarnings("unchecked")
    protected T newEntity()
    {
        // Walks up from the runtime class to the first parameterized superclass. For class UserDao
        // extends BaseEntityDao<User>, the first step already yields BaseEntityDao<User>, so the
        // loop body does not run.
        Type lType = getClass().getGenericSuperclass();
        while (!(lType instanceof ParameterizedType)) {
            lType = ((Class<?>) lType).getGenericSuperclass();
        }
        try {
            // Uses the no-argument constructor of the first type argument; a class without a
            // usable one, or an argument that is not a class, ends in a RuntimeException.
            return ((Class<T>) ((ParameterizedType) lType).getActualTypeArguments()[0]).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected List<T> toList(Cursor cursor)
    {
        List<T> lList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T lEntity = newEntity();
                // Every column is read as text under the name the query gives it, so aliases in
                // the SQL become the entity's keys.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    lEntity.setValue(cursor.getColumnName(i), cursor.getString(i));
                }
                lList.add(lEntity);
            }
        } finally {
            DBHelper.closeSilently(cursor);
        }
        return lList;
    }

    public void save(String tableName, T entity)
    {
        // The insert's result is not checked, so a row the table refuses is not reported.
        DBHelper.insertOrReplace(tableName, entity.getValues());
    }

    /**
     * Saves the entity to the DAO's table; a row the table refuses throws.
     */
    public void save(T entity)
    {
        // A result of -1 from insertOrReplace means no row was written; throwing lets
        // saveJSONArray roll its transaction back.
        if (DBHelper.insertOrReplace(mTableName, entity.getValues()) == -1) {
            throw new SQLException("无法保存到" + mTableName + ":" + entity.getValues());
        }
    }

    /**
     * Saves each object of the JSON array (column name to value) to the DAO's table, in one
     * transaction.
     */
    @SuppressWarnings("unchecked")
    public void saveJSONArray(final String jsonArray) throws Exception
    {
        // Parsed before the transaction opens, so malformed JSON throws before anything is
        // written.
        final JSONArray lArray = new JSONArray(jsonArray);
        // A throwaway entity supplies the class that JsonUtils builds each element as.
        final Class<T> lClass = (Class<T>) newEntity().getClass();
        DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable()
        {
            @Override
            public void runInTransaction() throws Exception
            {
                for (int i = 0; i < lArray.length(); i++) {
                    save(JsonUtils.fromJSONObject(lArray.getJSONObject(i), lClass));
                }
            }
        });
    }

    public void save(final String tableName, final List<T> list) throws Exception
    {
        // Saves through save(tableName, entity), so a refused row does not undo the others; an
        // exception from the database ends the transaction without a commit.
        DBHelper.runInTransaction(new DBHelper.TransactionVoidRunnable()
        {
            @Override
            public void runInTransaction()
            {
                for (T lEntity : list) {
                    save(tableName, lEntity);
                }
            }
        });
    }

    public List<T> getList(int sqlResId, Object... args)
    {
        return toList(DBHelper.getCursor(sqlResId, args));
    }

    public List<T> getListByArgs(String sql, String[] args)
    {
        return toList(DBHelper.getCursorByArgs(sql, args));
    }

    public List<T> getListByArgs(int sqlResId, String... args)
    {
        return toList(DBHelper.getCursorByArgs(sqlResId, args));
    }

    public T getItemByArgs(int sqlResId, String[] args)
    {
        List<T> lList = getListByArgs(sqlResId, args);
        // All matching rows are read and the cursor is closed; only the first row is returned, or
        // null when there is none.
        return lList.isEmpty() ? null : lList.get(0);
    }
}
