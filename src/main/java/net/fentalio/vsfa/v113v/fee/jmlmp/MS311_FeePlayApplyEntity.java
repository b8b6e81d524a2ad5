/*
 * Names the MS311_FeePlayApply table for a BaseEntity row that has no typed accessors. Its DAO
 * writes a list of rows under that name through the base save.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A row of MS311_FeePlayApply.
 */
public class MS311_FeePlayApplyEntity extends BaseEntity
{
    public static final String TABLE_NAME = "MS311_FeePlayApply";

    public static class DAO extends BaseEntityDao<MS311_FeePlayApplyEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public void save(java.util.List<MS311_FeePlayApplyEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
