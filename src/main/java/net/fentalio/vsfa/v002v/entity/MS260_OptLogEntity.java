/*
 * Records user operations as rows in MS260_OptLog and queues each row for upload.
 * saveOptLogAndUpload fills a new entity with a random TID, the logged-in person, the current time
 * and the caller's key, type and object details. It saves the entity through the nested DAO, then
 * registers the row's TID with SyncTaskManager. The two annotations hold the log key names and the
 * numeric operation type codes that callers pass in.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import com.sylatia.datasync2.SyncTaskManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;

public class MS260_OptLogEntity extends BaseEntity {
    public static final String TABLE_NAME = "MS260_OptLog";
    public String getIsDelete() {
        return getValueNoNull("IsDelete");
    }

    public void setIsDelete(String IsDelete) {
        setValue("IsDelete", IsDelete);
    }

    public String getLogKey() {
        return getValueNoNull("LogKey");
    }

    public void setLogKey(String LogKey) {
        setValue("LogKey", LogKey);
    }

    public String getOptAfter() {
        return getValueNoNull("OptAfter");
    }

    public void setOptAfter(String OptAfter) {
        setValue("OptAfter", OptAfter);
    }

    public String getOptBefore() {
        return getValueNoNull("OptBefore");
    }

    public void setOptBefore(String OptBefore) {
        setValue("OptBefore", OptBefore);
    }

    public String getOptDate() {
        return getValueNoNull("OptDate");
    }

    public void setOptDate(String OptDate) {
        setValue("OptDate", OptDate);
    }

    public String getOptDateTime() {
        return getValueNoNull("OptDateTime");
    }

    public void setOptDateTime(String OptDateTime) {
        setValue("OptDateTime", OptDateTime);
    }

    public String getOptObject() {
        return getValueNoNull("OptObject");
    }

    public void setOptObject(String OptObject) {
        setValue("OptObject", OptObject);
    }


    public String getOptObjectName() {
        return getValueNoNull("OptObjectName");
    }

    public void setOptObjectName(String OptObjectName) {
        setValue("OptObjectName", OptObjectName);
    }

    public String getOptRemark() {
        return getValueNoNull("OptRemark");
    }

    public void setOptRemark(String OptRemark) {
        setValue("OptRemark", OptRemark);
    }

    public String getOptType() {
        return getValueNoNull("OptType");
    }

    public void setOptType( int optType) {
        // The code is stored as text; for example, OptType.Update becomes "2".
        setValue("OptType", String.valueOf(optType));
    }


    public String getPersonID() {
        return getValueNoNull("PersonID");
    }

    public void setPersonID(String PersonID) {
        setValue("PersonID", PersonID);
    }

    public String getPersonName() {
        return getValueNoNull("PersonName");
    }

    public void setPersonName(String PersonName) {
        setValue("PersonName", PersonName);
    }

    public String getTID() {
        return getValueNoNull("TID");
    }

    public void setTID(String TID) {
        setValue("TID", TID);
    }

    /**
     * SOURCE retention means this annotation exists only for tooling on parameters such as logKey.
     * At run time logKey is a plain String, so any value is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OptLogKey {
        String JournalAccount = "JournalAccount";
        String AIStandard = "AIStandard";
        String Car = "Car";
        String Collection = "Collection";
        String Material = "Material";
        String Payment = "Payment";
        String Person = "Person";
        String Product = "Product";
        String ProductChange = "ProductChange";
        String ProductGroup = "ProductGroup";
        String MS07_Customer = "MS07_Customer";
        String AssetTransfer = "AssetTransfer";
        String Dealer = "Dealer";
        String DeliveryTask = "DeliveryTask";
        String FinanceFee = "FinanceFee";
        String Replace = "Replace";
        String MS125_AwardCard = "MS125_AwardCard";
        String DeliveryNote = "DeliveryNote";
        String OrderNote = "OrderNote";
        String PurchaseIn = "PurchaseIn";
        String PurchaseOut = "PurchaseOut";
        String SalesNote = "SalesNote";
        String Verification = "Verification";
        String CustomerSalesAmountImport = "CustomerSalesAmountImport";
        String OtherIn = "OtherIn";
        String OtherOut = "OtherOut";
        String LoadVehicle = "LoadVehicle";
        String UnLoadVehicle = "UnLoadVehicle";
        String MoveStock = "MoveStock";
        String SalesAdjust = "SalesAdjust";
        String FundAdjustment = "FundAdjustment";
        String StockCheck = "StockCheck";

    }

    /**
     * Numeric operation codes passed as saveOptLogAndUpload's type argument and stored through
     * setOptType.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OptType {
       int Create = 0;
       int Delete = 1;
       int Update = 2;
       int UpInsert = 3;
       int Event = 4;
       int UpdateField = 5;
    }
    public static class DAO extends BaseEntityDao<MS260_OptLogEntity> {

        public DAO(Context context) {
            super(context);
        }

        public void save(MS260_OptLogEntity entity) {
            // Always writes to MS260_OptLog through the base save that takes a table name.
            super.save(TABLE_NAME, entity);
        }
    }
    /**
     * key is used only for the upload registration. type is meant to be an OptType code and logKey
     * an OptLogKey value. No before or after snapshot is kept, because both are set to null.
     */
    public static void saveOptLogAndUpload(String key, int type, @OptLogKey String logKey,String optObjectId, String optObjectName, String desc ) {
            MS260_OptLogEntity entity = new MS260_OptLogEntity();
            // The random UUID becomes the row key and is also the id given to the upload queue, so
            // it must be set before both the save and createUploadData.
            entity.setTID(RandomUtils.getRrandomUUID());
            entity.setIsDelete("0");
            entity.setPersonID(VSfaConfig.getLastLoginEntity().getPersonID());
            entity.setPersonName(VSfaConfig.getLastLoginEntity().getPersonName());
            entity.setOptDate(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setOptDateTime(VSfaInnerClock.getCurrentDateTime4DB());
            entity.setOptType(type);
            entity.setOptBefore(null);
            entity.setOptAfter(null);
            entity.setLogKey(logKey);
            entity.setOptObject(optObjectId);
            entity.setOptObjectName(optObjectName);
            entity.setOptRemark(desc);
            // The row is saved before the upload entry is created, so the TID passed to
            // SyncTaskManager already names a stored row. ActivityTracker supplies the context for
            // the DAO.
            new DAO(ActivityTracker.requireContext()).save(entity);
            SyncTaskManager.createUploadData(key, MS260_OptLogEntity.TABLE_NAME, entity.getTID());
    }

}
