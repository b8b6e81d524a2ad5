/*
 * Maps one row of the MS184_Asset table onto BaseEntity's named values. Each accessor reads or
 * writes one column by its string name through getValue or setValue. The nested DAO saves lists of
 * these entities into that table. It also loads a customer's assets through a query kept as a
 * string resource, with the customer ID as its only argument.
 */
package net.fentalio.vsfa.v120v.asset;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * An asset placed at a customer (MS184_Asset).
 */
public class MS184_AssetEntity extends BaseEntity
{
    /**
     * The target table that DAO.save writes the list into.
     */
    public static final String TABLE_NAME = "MS184_Asset";

    public String getAssetNumber()
    {
        return getValue("AssetNumber");
    }

    public void setAssetNumber(String value)
    {
        setValue("AssetNumber", value);
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setIsEnabled(String value)
    {
        setValue("IsEnabled", value);
    }

    public void setAssetTypeID(String value)
    {
        setValue("AssetTypeID", value);
    }

    public void setAssetName(String value)
    {
        setValue("AssetName", value);
    }

    public void setStatusKey(String value)
    {
        setValue("StatusKey", value);
    }

    public void setBrandTypeKey(String value)
    {
        setValue("BrandTypeKey", value);
    }

    public void setDealerID(String value)
    {
        setValue("DealerID", value);
    }

    public void setCustomerID(String value)
    {
        setValue("CustomerID", value);
    }

    public void setFirstLaunchDate(String value)
    {
        setValue("FirstLaunchDate", value);
    }

    public void setLaunchDate(String value)
    {
        setValue("LaunchDate", value);
    }

    public void setLaunchPersonID(String value)
    {
        setValue("LaunchPersonID", value);
    }

    public void setFeeAgreementID(String value)
    {
        setValue("FeeAgreementID", value);
    }

    public String getAssetName()
    {
        return getValue("AssetName");
    }

    /**
     * Data access for this entity, built on BaseEntityDao with the Context it is given.
     */
    public static class DAO extends BaseEntityDao<MS184_AssetEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Saves nothing when given null.
         */
        public void save(List<MS184_AssetEntity> list) throws Exception
        {
            // A null list is skipped without error. An empty list still goes to the base save.
            if (list != null) {
                save(TABLE_NAME, list);
            }
        }

        /** The customer's assets in use. */
        public List<MS184_AssetEntity> getList4jmlmp(String customerId)
        {
            // Runs the SQL held in the string resource sql_fee_get_assets_of_customer and binds
            // customerId as its argument. That SQL alone decides which rows count as in use.
            return getListByArgs(R.string.sql_fee_get_assets_of_customer, customerId);
        }
    }
}
