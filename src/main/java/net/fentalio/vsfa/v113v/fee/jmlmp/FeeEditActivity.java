/*
 * Reopens a saved fee agreement in the add screen it extends, so it can be edited. The agreement
 * is found by the MS_FEE_ID extra and cached. restoreData then rebuilds the parent's selection
 * state from the detail tables: fee flag, fee items with their counts, photos, block info, and
 * exchange products with their counts. restoreView fills the fields and refreshes the adapters
 * from that state, so it must run after restoreData. Photos missing from local storage are
 * downloaded by SyncServiceDwonCustomerImage. Its broadcasts refresh the photo adapter through a
 * receiver that is registered in restoreData_PicList and unregistered in onDestroy.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.SCM04_LesseeKey;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS69_FeePaymentDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS70_FeeExChangeDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

public class FeeEditActivity extends FeeAddActivity {
    /**
     * Maps a fee item TID to its entity for the currently selected fee flag. restoreData builds
     * it, and restoreData_FeeItemList uses it to match stored detail rows.
     */
    protected Map<String,MS175_FeeItemEntity> mMS175_TidAndEntityMap;
    /**
     * Lazily loaded cache of the agreement being edited; see getMS174_FeeAgreementEntity.
     */
    protected MS174_FeeAgreementEntity mMS174_FeeAgreementEntity;

    @Override
    protected String getCustomerId() {
        // A parent value that is empty or only whitespace falls back to the customer stored on the
        // agreement.
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerId())) {
            return super.getCustomerId();
        }else{
            return getMS174_FeeAgreementEntity().getCustomerID();
        }
    }
    @Override
    protected String getCustomerName() {
        if(!TextUtils.isEmptyOrOnlyWhiteSpace(super.getCustomerName())) {
            return super.getCustomerName();
        }else{
            return getMS174_FeeAgreementEntity().getCustomerName();
        }
    }

    /**
     * Loads the agreement once and returns the cached instance afterwards. A null result is not
     * cached, so a later call queries again, while callers dereference the result directly.
     */
    protected MS174_FeeAgreementEntity getMS174_FeeAgreementEntity() {
        if(mMS174_FeeAgreementEntity != null) return mMS174_FeeAgreementEntity;
        return mMS174_FeeAgreementEntity = new MS174_FeeAgreementEntity.DAO(this).getItem(getMS174_FeeAgreementTid());
    }

    /**
     * This id selects the agreement and also filters every detail table (TS68, TS70, TS71) read
     * during restore.
     */
    protected String getMS174_FeeAgreementTid() {
        return getIntent().getStringExtra("MS_FEE_ID");
    }

    @NonNull
    @Override
    protected List<String> getTheSameFeeFlagItemFeeIdListInValidDate() throws ParseException {
        return MS175_FeeItemEntity.DAO.getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(
                getCustomerId(),
                getDBDate(R.id.txvFeeStartDate),getDBDate(R.id.txvFeeEndDate),
                mSelectedFeeFlag.getKey(),getMS174_FeeAgreementTid()
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // restoreData and restoreView run after the parent's onCreate because they fill the
        // parent's lists and maps and call refresh on its adapters directly.
        super.onCreate(savedInstanceState);
        restoreData();
        restoreView();
    }

    @Override
    protected void onDestroy() {
        // Removes the download receiver registered in restoreData_PicList before the activity is
        // torn down.
        SyncServiceDwonCustomerImage.unregisterReceiver(mActivity);
        super.onDestroy();
    }

    @Override
    protected void onSave() {
        // Deletes the stored agreement loaded through MS_FEE_ID, then the parent's save runs.
        MS174_FeeAgreementEntity.DAO.delete(mContext, getMS174_FeeAgreementEntity());
        super.onSave();
    }

    protected void restoreData() {

        // The flag key comes from the agreement and its display text from the C267 key-values. A
        // key missing from those values leaves the text null.
        mSelectedFeeFlag = new KeyValueEntity(getMS174_FeeAgreementEntity().getFeeFlagKey(),SCM04_LesseeKey.getKeyValues("C267").get(getMS174_FeeAgreementEntity().getFeeFlagKey()));
        
        // getFeeItemList is called once for the map's capacity and again for the loop. Each node
        // tag is cast to MS175_FeeItemEntity, and a repeated TID keeps the last entity.
        mMS175_TidAndEntityMap = new HashMap<>(getFeeItemList(mSelectedFeeFlag).size());
        for (NLevelRecyclerTreeView.NLevelTreeNode treeNode : getFeeItemList(mSelectedFeeFlag)) {
            MS175_FeeItemEntity ms175_feeItemEntity = (MS175_FeeItemEntity) treeNode.getTag();
            mMS175_TidAndEntityMap.put(ms175_feeItemEntity.getTID(), ms175_feeItemEntity);
        }

        // The photos and fee items are restored after the map is built, because
        // restoreData_FeeItemList looks items up in it.
        restoreData_PicList();
        restoreData_FeeItemList();

        KeyValueEntity blockInfo = RS140_FeeBlockEntity.DAO.getBlockIdAndNameByFeeId(getMS174_FeeAgreementEntity().getTID());
        // With no block row for this agreement, mSelectedCustomerBlockInfo keeps whatever value it
        // already had.
        if(blockInfo != null) {
            // In check mode for a non-local customer, the block is taken from the temporary state
            // by block id. Otherwise it is built from the block row plus the dealer id and name
            // from the payment details.
            if (isFromWorkTypeKey_04_检核 && !isLocalCustomer) {
                mSelectedCustomerBlockInfo = new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoByBlockId(blockInfo.getKey());
            } else {
                mSelectedCustomerBlockInfo = new FeeManager.CustomerBlockInfo(blockInfo, TS69_FeePaymentDtlEntity.DAO.getDealerIdAndName(getMS174_FeeAgreementEntity().getTID()));
            }
        }
        restoreData_DuiXianProductList(mSelectedFeeFlag);
    }


    /**
     * Clears both selections first, so a stored agreement with no exchange rows ends with none
     * selected. Rows are matched by product TID against the products offered for the flag, and
     * unmatched rows are skipped. For example, three stored rows with one product no longer
     * offered give two selections.
     */
    private void restoreData_DuiXianProductList(@NonNull KeyValueEntity selectedFeeFlag) {
        mSelectedDuiXianProductList.clear();
        mSelectedDuiXianProductTidAndCountValueMap.clear();
        List<TS70_FeeExChangeDtlEntity> items = new TS70_FeeExChangeDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
        if(items.isEmpty()) return;
        List<NLevelRecyclerTreeView.NLevelTreeNode> duiXianProductItemList = getDuiXianProductItemList(selectedFeeFlag);
        Map<String,NLevelRecyclerTreeView.NLevelTreeNode> duiXianProductItemMap = new HashMap<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode treeNode : duiXianProductItemList) {
            duiXianProductItemMap.put(((MS177_FeeProductEntity)treeNode.getTag()).getTID(),treeNode);
        }
        for (TS70_FeeExChangeDtlEntity ts70_FeeExChangeDtlEntity : items) {
            NLevelRecyclerTreeView.NLevelTreeNode treeNode = duiXianProductItemMap.get(ts70_FeeExChangeDtlEntity.getFeeProductID());
            if(treeNode == null) continue;
            mSelectedDuiXianProductList.add(treeNode);
            mSelectedDuiXianProductTidAndCountValueMap.put(ts70_FeeExChangeDtlEntity.getFeeProductID(), ts70_FeeExChangeDtlEntity.getCount());
        }
    }



    /**
     * Appends to the parent's list and count map without clearing them, so it expects fresh state.
     * Detail rows whose fee item is not in mMS175_TidAndEntityMap are dropped.
     */
    protected void restoreData_FeeItemList() {
        List<TS68_FeeAgreementDtlEntity> items = new TS68_FeeAgreementDtlEntity.DAO(this).getItems(getMS174_FeeAgreementTid());
        for (TS68_FeeAgreementDtlEntity item : items) {
            MS175_FeeItemEntity ms175_feeItemEntity = mMS175_TidAndEntityMap.get(item.getFeeItemID());
            if(ms175_feeItemEntity == null) continue;
            mSelectedFeeItemList.add(ms175_feeItemEntity.getTreeNode());
            mFeeItemIdAndCountValueMap.put(item.getFeeItemID(),item.getCount());
        }
    }

    protected void restoreData_PicList() {
        // Each download broadcast refreshes the photo grid if its adapter exists, so a photo
        // appears once its file arrives.
        SyncServiceDwonCustomerImage.registerReceiver(mActivity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mAdapterPicList != null) {
                    mAdapterPicList.refresh();
                }
            }
        });

        List<TS71_FeeAgreementPicEntity> tsItems = new TS71_FeeAgreementPicEntity.Dao(this).getItemsByMs174Tid(getMS174_FeeAgreementTid());
        for(TS71_FeeAgreementPicEntity tsItem : tsItems) {
            // Every stored photo is listed by its local path even when the file is absent. An
            // absent file triggers a download by its photo URL, and the receiver's refresh shows
            // it later.
            File imageSDFile = VSfaConfig.getImageSDFile(tsItem.getPhotoURL());
            mTakedPhotoList.add(new PhotoPanelEntity(imageSDFile.getAbsolutePath()));
            if(!imageSDFile.exists()) SyncServiceDwonCustomerImage.startDownloadImage(mActivity,tsItem.getPhotoURL());
        }
        // The grid is made visible only when at least one photo was restored; otherwise its
        // visibility stays as the layout set it.
        if(mTakedPhotoList.size() > 0){
            getView(R.id.gridView1).setVisibility(View.VISIBLE);
        }
    }

    protected void restoreView() {
        getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1142),getCustomerName()));
        getTextView(R.id.edtFeeNumber).setText(getMS174_FeeAgreementEntity().getFeeNumber());
        getTextView(R.id.edtPhone).setText(getMS174_FeeAgreementEntity().getCusBossPhone());
        getTextView(R.id.edtFeeName).setText(getMS174_FeeAgreementEntity().getActivityName());
        getTextView(R.id.edtRemark).setText(getMS174_FeeAgreementEntity().getRemark());
        // Stored database date-times are shown in the yyyy-MM-dd pattern through VSfaInnerClock.
        getTextView(R.id.txvFeeSignDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getSingDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeStartDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getStartDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeEndDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getEndDate(), "yyyy-MM-dd"));
        getTextView(R.id.txvFeeFirstPayDate).setText(VSfaInnerClock.getNewPatternFromDBDateTime(getMS174_FeeAgreementEntity().getFirstExChangeDate(), "yyyy-MM-dd"));
        // A missing block clears the field, and a missing fee flag shows empty text.
        getTextView(R.id.txvBlock).setText(mSelectedCustomerBlockInfo == null ? null : mSelectedCustomerBlockInfo.getBlockName());
        getTextView(R.id.txvFeeFlag).setText(mSelectedFeeFlag == null ?"":mSelectedFeeFlag.getValue());
        // The minimum score is formatted with NumberUtils.getPrice.
        getTextView(R.id.edtSmallCount).setText(NumberUtils.getPrice(getMS174_FeeAgreementEntity().getFeeMinScore()));
        getTextView(R.id.tv_remark).setText(getMS174_FeeAgreementEntity().getFeeRemark());

        restoreView_showSignatureImage();
        mAdapterPicList.refresh();
        mAdapterFeiYongXingShi.refresh();
        mAdapterDuiXianProduct.refresh();
    }

    /**
     * Empty hook that subclasses can override to display a signature image during restoreView.
     */
    protected void restoreView_showSignatureImage() {
    }
}
