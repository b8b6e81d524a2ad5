/*
 * Names the TS74_FeeExChangeRecord table for a BaseEntity row that has no typed accessors, so its
 * fields go through getValue and setValue. Its Dao offers one operation: writing a list of rows
 * under that table name.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * An exchange record of an agreement (TS74_FeeExChangeRecord).
 */
public class TS74_FeeExChangeRecordEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS74_FeeExChangeRecord";

    public static class Dao extends BaseEntityDao<TS74_FeeExChangeRecordEntity>
    {
        public Dao(Context context)
        {
            super(context);
        }

        public void save(java.util.List<TS74_FeeExChangeRecordEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
