/*
 * Reads one code category of the lessee key table (SCM04_LesseeKey) with a resource SQL query. It
 * returns either an ordered key-to-name map or the raw KeyValueEntity list. Both forms run the
 * same query.
 */
package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The lessee's key lists (SCM04_LesseeKey): a code category's keys and names.
 */
public class SCM04_LesseeKey
{
    /**
     * Key to name of the category's enabled keys, in their order.
     */
    public static Map<String, String> getKeyValues(String codeCategory)
    {
        // LinkedHashMap keeps the row order; a repeated key keeps its first position and the last
        // name.
        Map<String, String> lMap = new LinkedHashMap<>();
        for (KeyValueEntity lEntry : DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_fee_get_keys_SCM04_LesseeKey, codeCategory))) {
            lMap.put(lEntry.getKey(), lEntry.getValue());
        }
        return lMap;
    }

    public static List<KeyValueEntity> getKeyValueEntityList(String codeCategory)
    {
        // Unlike getKeyValues, this keeps duplicate keys, since the rows are returned as a list.
        return DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(R.string.sql_fee_get_keys_SCM04_LesseeKey, codeCategory));
    }
}
