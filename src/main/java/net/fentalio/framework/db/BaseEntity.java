/*
 * Holds one row as a map from column names to text, and converts it to and from ContentValues for
 * SQLite reads and writes.
 */
package net.fentalio.framework.db;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row as column name to text value.
 */
public class BaseEntity
{
    /**
     * Insertion order is kept, so getValues lists columns in the order first set; setting a column
     * again replaces its value in place.
     */
    private LinkedHashMap<String, String> mValues = new LinkedHashMap<>();

    public String getValue(String columnName)
    {
        return mValues.get(columnName);
    }

    @NonNull
    public String getValueNoNull(String columnName)
    {
        String lValue = mValues.get(columnName);
        // An absent column and a stored null both give an empty string.
        return lValue == null ? "" : lValue;
    }

    public void setValue(String columnName, String value)
    {
        mValues.put(columnName, value);
    }

    public ContentValues getValues()
    {
        // A new ContentValues on each call, so changing it does not change the entity.
        ContentValues lValues = new ContentValues();
        for (Map.Entry<String, String> lEntry : mValues.entrySet()) {
            lValues.put(lEntry.getKey(), lEntry.getValue());
        }
        return lValues;
    }

    public BaseEntity setValues(ContentValues values)
    {
        // Merges into the existing values: keys not in values are kept, and getAsString turns
        // non-text values into their text.
        for (String lKey : values.keySet()) {
            mValues.put(lKey, values.getAsString(lKey));
        }
        return this;
    }
}
