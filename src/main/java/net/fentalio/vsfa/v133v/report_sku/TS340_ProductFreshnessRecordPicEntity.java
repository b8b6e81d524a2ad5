/*
 * Maps one row of the TS340_ProductFreshnessRecordPic table, holding a photo reference for a
 * freshness record, onto a BaseEntity keyed by column name. Getters read through getValueNoNull
 * and setters write through setValue with the column constants as keys. The nested DAO saves a
 * list of rows under TABLE_NAME. ProductID and StockStatus have setters only, so they are written
 * here but not read back through this class.
 */
package net.fentalio.vsfa.v133v.report_sku;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * 	保质期上报之图片信息
 *
 * */
public class TS340_ProductFreshnessRecordPicEntity extends BaseEntity {
    private static final String ColumnID_ProductFreshnessRecordID = "ProductFreshnessRecordID";//	保质期上报ID
    /**
     * The column name is spelled ProductFreshnessRecordDetaiID, and the accessors below use that
     * same spelling, so a search for the full word Detail will not find it.
     */
    private static final String ColumnID_ProductFreshnessRecordDetaiID = "ProductFreshnessRecordDetaiID";//	保质期上报单明细ID
    private static final String ColumnID_TID = "TID";//	TID
    /**
     * Stores the photo as a String reference; this class does not check or load it.
     */
    private static final String ColumnID_PhotoURL = "PhotoURL";//	图片
    private static final String ColumnID_ProductID = "ProductID";//	产品
    private static final String ColumnID_Sequence = "Sequence";//	排序号
    private static final String ColumnID_IsDelete = "IsDelete";//	是否删除
    private static final String ColumnID_StockStatus = "StockStatus";//	库存状态ID

    public static final String TABLE_NAME = "TS340_ProductFreshnessRecordPic";
    /**
     * Binds the generic BaseEntityDao to this picture type so save accepts only picture rows.
     */
    public static class DAO extends BaseEntityDao<TS340_ProductFreshnessRecordPicEntity>{

        public DAO(Context context) {
            super(context);
        }

        /**
         * Passes TABLE_NAME itself, so callers supply only the rows.
         */
        public void save(List<TS340_ProductFreshnessRecordPicEntity> list) throws Exception{
            super.save(TABLE_NAME, list);
        }
    }

    public String getProductFreshnessRecordID() {
        return getValueNoNull(ColumnID_ProductFreshnessRecordID);
    }

    public void setProductFreshnessRecordID(String productFreshnessRecordID) {
        setValue(ColumnID_ProductFreshnessRecordID, productFreshnessRecordID);
    }

    public String getProductFreshnessRecordDetaiID() {
        return getValueNoNull(ColumnID_ProductFreshnessRecordDetaiID);
    }

    public void setProductFreshnessRecordDetaiID(String productFreshnessRecordDetaiID) {
        setValue(ColumnID_ProductFreshnessRecordDetaiID, productFreshnessRecordDetaiID);
    }

    public String getTID() {
        return getValueNoNull(ColumnID_TID);
    }

    public void setTID(String TID) {
        setValue(ColumnID_TID, TID);
    }

    public String getPhotoURL() {
        return getValueNoNull(ColumnID_PhotoURL);
    }

    public void setPhotoURL(String photoURL) {
        setValue(ColumnID_PhotoURL, photoURL);
    }

    /**
     * Writes the product under the ProductID key; there is no matching getter in this class.
     */
    public void setProductID(String prodID) {
        setValue(ColumnID_ProductID,prodID);
    }

    public String getSequence() {
        return getValueNoNull(ColumnID_Sequence);
    }

    public void setSequence(String sequence ) {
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
