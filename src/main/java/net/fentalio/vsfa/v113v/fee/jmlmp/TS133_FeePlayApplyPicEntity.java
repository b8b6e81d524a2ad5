/*
 * Names the TS133_FeePlayApplyPic table for a BaseEntity row without typed accessors. Its DAO
 * writes a list of rows under that name through the base save.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A row of TS133_FeePlayApplyPic.
 */
public class TS133_FeePlayApplyPicEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS133_FeePlayApplyPic";

    public static class DAO extends BaseEntityDao<TS133_FeePlayApplyPicEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        public void save(java.util.List<TS133_FeePlayApplyPicEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
