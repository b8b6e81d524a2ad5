/*
 * Maps one fee agreement row onto the BaseEntity key-value store: each getter and setter reads or
 * writes the column named after its suffix, always as a String. The DAO is bound to TABLE_NAME. It
 * saves lists of rows, loads one row by TID or all rows of a customer through SQL kept in string
 * resources, and answers whether a valid agreement exists for today. delete is the only path that
 * also reaches the server: it updates the row locally, queues an upload record and starts the
 * upload service, in that order.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

/**
 * A fee agreement (MS174_FeeAgreement) of a customer.
 */
public class MS174_FeeAgreementEntity extends BaseEntity
{
    /**
     * The DAO's constructor, save and the upload record queued in delete all use this one
     * constant.
     */
    public static final String TABLE_NAME = "MS174_FeeAgreement";

    /**
     * Every value is kept and returned as a String, dates and amounts included; nothing is parsed
     * or checked here.
     */
    public String getTID()
    {
        return getValue("TID");
    }

    public void setTID(String value)
    {
        setValue("TID", value);
    }

    public String getCustomerID()
    {
        return getValue("CustomerID");
    }

    public void setCustomerID(String value)
    {
        setValue("CustomerID", value);
    }

    public String getFeeNumber()
    {
        return getValue("FeeNumber");
    }

    public void setFeeNumber(String value)
    {
        setValue("FeeNumber", value);
    }

    public String getRemark()
    {
        return getValue("Remark");
    }

    public void setRemark(String value)
    {
        setValue("Remark", value);
    }

    public String getStartDate()
    {
        return getValue("StartDate");
    }

    public void setStartDate(String value)
    {
        setValue("StartDate", value);
    }

    public String getEndDate()
    {
        return getValue("EndDate");
    }

    public void setEndDate(String value)
    {
        setValue("EndDate", value);
    }

    public String getCusBossPhone()
    {
        return getValue("CusBossPhone");
    }

    public void setCusBossPhone(String value)
    {
        setValue("CusBossPhone", value);
    }

    public String getCusBossSignature()
    {
        return getValue("CusBossSignature");
    }

    public void setCusBossSignature(String value)
    {
        setValue("CusBossSignature", value);
    }

    public String getVerificationType()
    {
        return getValue("VerificationType");
    }

    public void setVerificationType(String value)
    {
        setValue("VerificationType", value);
    }

    public void setIsDelete(String value)
    {
        setValue("IsDelete", value);
    }

    public void setAccountID(String value)
    {
        setValue("AccountID", value);
    }

    public void setPersonID(String value)
    {
        setValue("PersonID", value);
    }

    public void setMakerAccountID(String value)
    {
        setValue("MakerAccountID", value);
    }

    public void setMakerPersonID(String value)
    {
        setValue("MakerPersonID", value);
    }

    public void setMakerPersonName(String value)
    {
        setValue("MakerPersonName", value);
    }

    public void setMakerDateTime(String value)
    {
        setValue("MakerDateTime", value);
    }

    public void setFeeType(String value)
    {
        setValue("FeeType", value);
    }

    public void setFeeStatus(String value)
    {
        setValue("FeeStatus", value);
    }

    public void setSingDate(String value)
    {
        setValue("SingDate", value);
    }

    public void setFirstExChangeDate(String value)
    {
        setValue("FirstExChangeDate", value);
    }

    public void setAmount(String value)
    {
        setValue("Amount", value);
    }

    public void setSingleAmount(String value)
    {
        setValue("SingleAmount", value);
    }

    public void setActivityName(String value)
    {
        setValue("ActivityName", value);
    }

    public void setPayType(String value)
    {
        setValue("PayType", value);
    }

    public void setPayPeriod(String value)
    {
        setValue("PayPeriod", value);
    }

    public void setFeeExChangeCount(String value)
    {
        setValue("FeeExChangeCount", value);
    }

    public void setTargetSocre(String value)
    {
        setValue("TargetSocre", value);
    }

    public void setFeeLevelID(String value)
    {
        setValue("FeeLevelID", value);
    }

    public void setFeePaymentConfigID(String value)
    {
        setValue("FeePaymentConfigID", value);
    }

    public void setFactEndDate(String value)
    {
        setValue("FactEndDate", value);
    }

    public void setFactTargetSocre(String value)
    {
        setValue("FactTargetSocre", value);
    }

    public String getFeeStatus()
    {
        return getValue("FeeStatus");
    }

    /**
     * There is no setter for this; the value is only there when the loading query returns a
     * CustomerName column.
     */
    public String getCustomerName()
    {
        return getValue("CustomerName");
    }

    public String getActivityName()
    {
        return getValue("ActivityName");
    }

    public String getSingDate()
    {
        return getValue("SingDate");
    }

    public String getFirstExChangeDate()
    {
        return getValue("FirstExChangeDate");
    }

    /**
     * Read-only, like the getters that follow, so these values come only from what a query
     * returns.
     */
    public String getFeeMinScore()
    {
        return getValue("FeeMinScore");
    }

    public String getFeeRemark()
    {
        return getValue("FeeRemark");
    }

    public String getFeeFlagKey()
    {
        return getValue("FeeFlagKey");
    }

    public static class DAO extends BaseEntityDao<MS174_FeeAgreementEntity>
    {
        public DAO(Context context)
        {
            // Unlike the fee item DAOs, this one hands TABLE_NAME to the base DAO.
            super(context, TABLE_NAME);
        }

        public void save(java.util.List<MS174_FeeAgreementEntity> list) throws Exception
        {
            // Writes the whole list into TABLE_NAME; any exception from the base save goes
            // straight to the caller.
            save(TABLE_NAME, list);
        }

        /**
         * True when the customer has an agreement, neither refused nor ended, whose period holds
         * today.
         */
        public static boolean isHadValidFee(String customerId)
        {
            // Today's date comes from VSfaInnerClock. The bounds below cover that whole day: day D
            // becomes D 00:00:00 and D 23:59:59.
            String lToday = VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd");
            // Only whether a value comes back matters; any non-null string means a match, whatever
            // its content.
            return DBHelper.getStringByArgs(R.string.sql_fee_get_valid_fee_of_customer, customerId, lToday + " 00:00:00", lToday + " 23:59:59") != null;
        }

        /** The agreement with its customer's name, or null. */
        public MS174_FeeAgreementEntity getItem(String tid)
        {
            // The TID is the only argument bound to the query.
            return getItemByArgs(R.string.sql_fee_get_agreement, new String[]{tid});
        }

        /** The customer's agreements, newest first. */
        public java.util.List<MS174_FeeAgreementEntity> getList4jmlmp(String customerId)
        {
            // Only the customer ID is bound; the newest-first order comes from the SQL resource,
            // not from code here.
            return getListByArgs(R.string.sql_fee_get_agreements_of_customer, customerId);
        }

        /** Marks the agreement deleted and uploads that. */
        public static void delete(Context context, MS174_FeeAgreementEntity entity)
        {
            // The local update runs first, with the TID as its only argument, and the upload steps
            // that follow name the same TID.
            DBHelper.execSQL(R.string.sql_fee_delete_agreement, entity.getTID());
            // Queues an upload record for TABLE_NAME that carries this agreement's TID.
            com.sylatia.datasync2.SyncTaskManager.createUploadData(entity.getTID(), TABLE_NAME, entity.getTID());
            // Starts the upload service at once under the FeeAgreement name for the same TID,
            // instead of leaving the record for a later sync.
            net.fentalio.vsfa.v020v.sync.SyncService.startUploadDataService(context, "FeeAgreement", entity.getTID());
        }
    }
}
