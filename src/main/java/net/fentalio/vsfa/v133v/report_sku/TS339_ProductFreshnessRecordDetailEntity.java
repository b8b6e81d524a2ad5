/*
 * Maps one row of the TS339_ProductFreshnessRecordDetail table onto a BaseEntity whose values are
 * read and written by column name. Each getter reads through getValueNoNull and each setter writes
 * through setValue, using the private column constants below as keys. The nested DAO saves a list
 * of these rows under TABLE_NAME. Every column is handled as a String, including count, sequence
 * and manufacture date, so callers convert values themselves.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 保质期上报明细
 * */
public class TS339_ProductFreshnessRecordDetailEntity extends BaseEntity {
    /**
     * These constants are the keys passed to getValueNoNull and setValue, so each string must
     * match the column name exactly or the value lands under a different key.
     */
    private static final String ColumnID_ProductFreshnessRecordID = "ProductFreshnessRecordID";//	保质期上报ID
    private static final String ColumnID_TID = "TID";//	TID
    private static final String ColumnID_ProductID = "ProductID";//	产品
    private static final String ColumnID_ManufactureDate = "ManufactureDate";//	生产日期	String
    private static final String ColumnID_Count = "Count";//	数量
    private static final String ColumnID_Sequence = "Sequence";//	排序号
    private static final String ColumnID_IsDelete = "IsDelete";//	是否删除
    /**
     * StockStatus has a setter but no getter in this class, so it can be written but not read back
     * through a typed accessor.
     */
    private static final String ColumnID_StockStatus = "StockStatus";//	库存状态ID

    public static final String TABLE_NAME = "TS339_ProductFreshnessRecordDetail";
    /**
     * Binds the generic BaseEntityDao to this entity type so the save below is typed to detail
     * rows.
     */
    public static class DAO extends BaseEntityDao<TS339_ProductFreshnessRecordDetailEntity>{

        public DAO(Context context) {
            super(context);
        }

        /**
         * Passes TABLE_NAME itself, so callers only supply the rows and never the table name.
         */
        public void save(List<TS339_ProductFreshnessRecordDetailEntity> list) throws Exception{
            super.save(TABLE_NAME, list);
        }
    }

    public String getProductFreshnessRecordID() {
        return getValueNoNull(ColumnID_ProductFreshnessRecordID);
    }

    public void setProductFreshnessRecordID(String productFreshnessRecordID) {
        setValue(ColumnID_ProductFreshnessRecordID, productFreshnessRecordID);
    }

    public String getTID() {
        return getValueNoNull(ColumnID_TID);
    }

    public void setTID(String TID) {
        setValue(ColumnID_TID, TID);
    }

    public String getProductID() {
        return getValueNoNull(ColumnID_ProductID);
    }

    public void setProductID(String productID) {
        setValue(ColumnID_ProductID, productID);
    }

    public String getManufactureDate() {
        return getValueNoNull(ColumnID_ManufactureDate);
    }

    public void setManufactureDate(String manufactureDate) {
        setValue(ColumnID_ManufactureDate, manufactureDate);
    }

    /**
     * Count comes back as a String, so any arithmetic on it needs parsing first.
     */
    public String getCount() {
        return getValueNoNull(ColumnID_Count);
    }

    public void setCount(String count) {
        setValue(ColumnID_Count, count);
    }

    public String getSequence() {
        return getValueNoNull(ColumnID_Sequence);
    }

    public void setSequence(String sequence) {
        setValue(ColumnID_Sequence, sequence);
    }

    public String getIsDelete() {
        return getValueNoNull(ColumnID_IsDelete);
    }

    public void setIsDelete(String isDelete) {
        setValue(ColumnID_IsDelete, isDelete);
    }

    public void setStockStatus(String stockStatus) {
        setValue(ColumnID_StockStatus,stockStatus);
    }
}
