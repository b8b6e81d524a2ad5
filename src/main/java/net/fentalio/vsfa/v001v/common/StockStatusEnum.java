/*
 * Reads the stock statuses from the database with the query sql_get_stock_statu_keys and offers
 * their keys, a key's display name, and a TextView filled with that name.
 */
package net.fentalio.vsfa.v001v.common;

import android.widget.TextView;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * The lessee's stock statuses (key and name), in their configured order.
 */
public class StockStatusEnum
{
    /**
     * Runs the query afresh on every call, so each lookup sees the current table.
     */
    private static Map<String, String> getKeyAndNameMap()
    {
        return DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys));
    }

    public static Iterable<String> getKeys()
    {
        return getKeyAndNameMap().keySet();
    }

    public static String getStockStatusDisplayName(String stockStatusKey)
    {
        // A key missing from the map, or one with a blank name, shows as the key itself.
        return TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getKeyAndNameMap().get(stockStatusKey), stockStatusKey);
    }

    public static void initTextView(TextView textView, String stockStatusKey)
    {
        textView.setText(getStockStatusDisplayName(stockStatusKey));
    }
}
