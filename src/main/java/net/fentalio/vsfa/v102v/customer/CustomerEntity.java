package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;

/**
 * A customer (MS07_Customer).
 */
public class CustomerEntity extends BaseEntity
{
    public String getTID()
    {
        return getValue("TID");
    }

    public String getCustomerName()
    {
        return getValue("CustomerName");
    }

    public String getPriceCustomerGroupID()
    {
        return getValue("PriceCustomerGroupID");
    }

    public String getProductCustomerGroupID()
    {
        return getValue("ProductCustomerGroupID");
    }

    public static class CustomerDao extends BaseEntityDao<CustomerEntity>
    {
        public CustomerDao(Context context)
        {
            super(context, "MS07_Customer");
        }

        public List<CustomerEntity> getMyCustomerList()
        {
            return getListByArgs(R.string.sql_get_my_customer_list);
        }

        /**
         * True when the customer is one of the user's own, which the sync keeps on the device.
         */
        public static boolean isBelowCurrentUser(String customerId)
        {
            return DBHelper.getStringByArgs(R.string.sql_get_my_customer_by_id, customerId) != null;
        }

        /**
         * The customer's address as the sync keeps it on the device, or "" when it has none.
         */
        public static String getLocalOrRemoteCustomerAddressByTid(String customerId)
        {
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_get_customer_address, customerId));
        }
    }
}
