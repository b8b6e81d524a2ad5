/*
 * Reads one code category of the system key table (SCM03_SystemKey) with a resource SQL query. It
 * returns the rows as an ordered map from key to display name.
 */
package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The system's key lists (SCM03_SystemKey): a code category's keys and names.
 */
public class SCM03_SystemKey
{
    /**
     * Key to name of the category's enabled keys, in their order.
     */
    public static Map<String, String> getKeyValues(String codeCategory)
    {
        // LinkedHashMap keeps the query's row order. A repeated key keeps its first position and
        // takes the last name.
        Map<String, String> lMap = new LinkedHashMap<>();
        for (KeyValueEntity lEntry : DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_fee_get_keys_SCM03_SystemKey, codeCategory))) {
            lMap.put(lEntry.getKey(), lEntry.getValue());
        }
        return lMap;
    }
}
