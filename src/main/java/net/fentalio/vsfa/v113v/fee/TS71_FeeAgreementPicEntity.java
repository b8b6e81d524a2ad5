/*
 * Wraps a TS71_FeeAgreementPic row and exposes only its PhotoURL for reading; callers fill the
 * other columns with setValue. Dao.save writes a whole list under TABLE_NAME, and
 * getItemsByMs174Tid reads one agreement's photos through a stored query.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * A photo of an agreement (TS71_FeeAgreementPic).
 */
public class TS71_FeeAgreementPicEntity extends BaseEntity
{
    public static final String TABLE_NAME = "TS71_FeeAgreementPic";

    public String getPhotoURL()
    {
        return getValue("PhotoURL");
    }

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

        /**
         * The argument is the MS174 agreement TID, bound as the query's only parameter.
         */
        public java.util.List<TS71_FeeAgreementPicEntity> getItemsByMs174Tid(String feeTid)
        {
            return getListByArgs(R.string.sql_fee_get_pics_of_agreement, feeTid);
        }
    }
}
