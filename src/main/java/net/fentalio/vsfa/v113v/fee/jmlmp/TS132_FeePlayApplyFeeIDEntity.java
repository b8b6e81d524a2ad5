/*
 * Names the TS132_FeePlayApplyFeeID table for a BaseEntity row without typed accessors. Its DAO's
 * only operation writes a list of such rows under that table name.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A row of TS132_FeePlayApplyFeeID.
 */
public class TS132_FeePlayApplyFeeIDEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS132_FeePlayApplyFeeID";

    public static class DAO extends BaseEntityDao<TS132_FeePlayApplyFeeIDEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public void save(java.util.List<TS132_FeePlayApplyFeeIDEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
