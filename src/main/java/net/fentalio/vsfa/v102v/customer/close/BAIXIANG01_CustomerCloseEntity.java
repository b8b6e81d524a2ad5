/*
 * A closing record from the BaiXiang table, with one static status lookup by customer.
 */
package net.fentalio.vsfa.v102v.customer.close;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;

/**
 * A customer's closing as the BaiXiang system keeps it (table BAIXIANG01_CustomerClose).
 */
public class BAIXIANG01_CustomerCloseEntity extends BaseEntity
{
    public static class CustomerDao extends BaseEntityDao<BAIXIANG01_CustomerCloseEntity>
    {
        public CustomerDao(Context context)
        {
            // Unlike CustomerEntity.CustomerDao, this passes no table name to the base DAO.
            super(context);
        }

        /**
         * The status of the customer's latest closing there, or null when it has none.
         */
        public static String getBaiXiangCloseStatu(String customerId)
        {
            return DBHelper.getStringByArgs(R.string.sql_get_baixiang_close_statu, customerId);
        }
    }
}
