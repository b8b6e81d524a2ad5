/*
 * Wraps a customer row and gives static lookups over customer data kept on the device or in saved
 * state; each query is named by a string resource.
 */
package net.fentalio.vsfa.v102v.customer;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;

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

    /**
     * The contact's mobile, else the customer's telephone.
     */
    public String getContactorPhoneOrTel()
    {
        String lPhone = getValue("ContactorPhone");
        // A blank mobile counts as missing: a ContactorPhone of three spaces with Telephone T1
        // gives T1, and if Telephone is null too the result is null.
        return lPhone == null || lPhone.trim().isEmpty() ? getValue("Telephone") : lPhone;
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
         * The customer as kept on the device (the user's own, or one downloaded by ID), or null.
         */
        public static CustomerEntity getLocalOrRemoteCustomerEntityByTid(String customerId)
        {
            // Builds a new DAO on the application context for each call; the ID is the only query
            // argument.
            return new CustomerDao(BaseApplication.getInstance()).getItemByArgs(R.string.sql_fee_get_customer_by_id, new String[]{customerId});
        }

        /**
         * Dealer ID to name of the dealers of the user's organisation (the state "DealersOfOrg"
         * that the full sync fills).
         */
        public static Map<String, String> getAllDealerAsMap()
        {
            Map<String, String> lMap = new LinkedHashMap<>();
            // An empty list is passed to fromJson as the fallback for when the state holds no Data
            // yet.
            List<Map<String, String>> lDealers = JsonUtils.fromJson(new BaseState("DealersOfOrg").getString("Data", null),
                    new TypeToken<List<Map<String, String>>>() {}.getType(), new ArrayList<Map<String, String>>());
            for (Map<String, String> lDealer : lDealers) {
                // LinkedHashMap keeps the stored order; a repeated DealerID keeps its first
                // position but takes the last name.
                lMap.put(lDealer.get("DealerID"), lDealer.get("DealerName"));
            }
            return lMap;
        }

        /**
         * True when the customer is one of the user's own, which the sync keeps on the device.
         */
        public static boolean isBelowCurrentUser(String customerId)
        {
            // Only whether a row comes back matters; the value returned is not used.
            return DBHelper.getStringByArgs(R.string.sql_get_my_customer_by_id, customerId) != null;
        }

        /**
         * The customer's address as the sync keeps it on the device, or "" when it has none.
         */
        public static String getLocalOrRemoteCustomerAddressByTid(String customerId)
        {
            // A missing address comes back as an empty string, so callers need no null check.
            return TextUtils.valueOfNoNull(DBHelper.getStringByArgs(R.string.sql_get_customer_address, customerId));
        }
    }
}
