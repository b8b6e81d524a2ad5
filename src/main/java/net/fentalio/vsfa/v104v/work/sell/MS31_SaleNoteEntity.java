/*
 * Reads a sale note's fields by column name and finds notes with SQL from string resources through
 * the nested DAO.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;

/**
 * A sale note (MS31_SaleNote); its lines are TS09_SaleNoteDetail rows.
 */
public class MS31_SaleNoteEntity extends BaseEntity
{
    public String getTID()
    {
        return getValue("TID");
    }

    public String getSaleNumber()
    {
        return getValue("SaleNumber");
    }

    public String getRemark()
    {
        return getValue("Remark");
    }

    /** The TID of a visit's sale note. */
    public static String newEntity4Sell_getTID(String visitRecordId)
    {
        // Each visit has one derived TID: visit V1 gives V1_MS31.
        return visitRecordId + "_MS31";
    }

    public static class DAO extends BaseEntityDao<MS31_SaleNoteEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /** The visit's latest sale note of that order type; null when none. */
        public MS31_SaleNoteEntity getItemByVisitId4HongChong(String orderType, String visitRecordId)
        {
            // The array order, order type then visit id, must match the query's placeholders.
            return getItemByArgs(R.string.sql_get_sale_note_by_visit, new String[]{orderType, visitRecordId});
        }

        /** The SKUs the customer bought before, latest sale first. */
        public static List<String> getDefaultFillProductSkuList(String customerId)
        {
            // Runs the query with the customer id and turns its cursor into the list; the method
            // is static, so no DAO instance is needed.
            return DBHelper.getStringList(DBHelper.getCursorByArgs(R.string.sql_get_default_fill_sku_list, customerId));
        }
    }
}
