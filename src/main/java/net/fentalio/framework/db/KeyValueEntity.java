/*
 * Holds one string key and one string value with plain accessors; toString gives only the value,
 * so a list of these shows the values.
 */
package net.fentalio.framework.db;

import androidx.annotation.NonNull;

public class KeyValueEntity
{
    private String mKey;
    private String mValue;

    /**
     * An empty pair: key "" and no value.
     */
    public KeyValueEntity()
    {
        // mValue stays null here, so toString of an empty pair gives the text null.
        mKey = "";
    }

    public KeyValueEntity(String key, String value)
    {
        mKey = key;
        mValue = value;
    }

    public String getKey()
    {
        return mKey;
    }

    public void setKey(String key)
    {
        mKey = key;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
    }

    /**
     * The value, so list adapters show it.
     */
    @NonNull
    @Override
    public String toString()
    {
        // String.valueOf keeps a null value from throwing and turns it into the text null.
        return String.valueOf(mValue);
    }
}
