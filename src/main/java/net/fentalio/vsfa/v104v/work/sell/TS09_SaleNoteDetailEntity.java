/*
 * Wraps one sale-note line row, reading every column by name through BaseEntity.getValue as a
 * string. The DAO fetches all lines of one note with a query kept in the string resource
 * sql_get_sale_note_details, bound to the given ms31Id as its only argument.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * A line of a sale note (TS09_SaleNoteDetail): a unit, its stock status, use type, count and
 * price.
 */
public class TS09_SaleNoteDetailEntity extends BaseEntity
{
    public String getTID()
    {
        return getValue("TID");
    }

    public String getProductID()
    {
        return getValue("ProductID");
    }

    public String getStockSatus()
    {
        // The column key is spelled "StockSatus", and the lookup must match it letter for letter.
        return getValue("StockSatus");
    }

    public String getUseTypeKey()
    {
        return getValue("UseTypeKey");
    }

    public String getCount()
    {
        return getValue("Count");
    }

    public String getPrice()
    {
        return getValue("Price");
    }

    public String getRemark()
    {
        return getValue("Remark");
    }

    public String getBarCode()
    {
        return getValue("BarCode");
    }

    /** "1" for a line taken by scanning. */
    public String getSourceType()
    {
        return getValue("SourceType");
    }

    public static class DAO extends BaseEntityDao<TS09_SaleNoteDetailEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public List<TS09_SaleNoteDetailEntity> getListByMs31Id(String ms31Id)
        {
            // The query text lives in resources; ms31Id is its only bound argument.
            return getListByArgs(R.string.sql_get_sale_note_details, ms31Id);
        }
    }
}
