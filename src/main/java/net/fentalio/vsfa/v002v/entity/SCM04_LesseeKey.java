package net.fentalio.vsfa.v002v.entity;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;

/**
 * The lessee's key lists (table SCM04_LesseeKey), one list a code category.
 */
public class SCM04_LesseeKey
{
    /**
     * The enabled keys of the category and their texts, in the list's order.
     */
    public static Map<String, String> getKeyValues(String codeCategory)
    {
        return DBHelper.getStringMap(DBHelper.getCursorByArgs(R.string.sql_get_lessee_key_values, codeCategory));
    }
}
