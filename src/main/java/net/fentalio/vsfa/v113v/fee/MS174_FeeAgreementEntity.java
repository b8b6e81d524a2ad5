package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * A fee agreement with a customer (table MS174_FeeAgreement).
 */
public class MS174_FeeAgreementEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<MS174_FeeAgreementEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * True when the customer has an agreement that has not ended yet.
         */
        public static boolean isHadValidFee(String customerId)
        {
            return DBHelper.getStringByArgs(R.string.sql_get_valid_fee_of_customer, customerId, VSfaInnerClock.getCurrentDateTime4DB()) != null;
        }
    }
}
