package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A photo of an agreement (TS71_FeeAgreementPic).
 */
public class TS71_FeeAgreementPicEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS71_FeeAgreementPic";

    public static class Dao extends BaseEntityDao<TS71_FeeAgreementPicEntity>
    {
        public Dao(Context context)
        {
            super(context);
        }

        public void save(java.util.List<TS71_FeeAgreementPicEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
