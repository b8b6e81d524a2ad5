/*
 * Extends the jmlyp agreement form. onCreate puts the jmlmp layout under the agreement number and
 * mirrors its phone field into the hidden jmlyp one. onPostCreate turns the jmlmp selections
 * (block, fee items, product counts) into jmlyp state, and the save hooks add the flag, score,
 * remark, name and photo rows. onPostCreate reads the jmlmp members right after
 * super.onPostCreate, so they must be set before then. With a fee flag chosen, the duplicate-item
 * check looks only at agreements of that flag; without one it falls back to the jmlyp rule.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.MS174_FeeAgreementEntity;
import net.fentalio.vsfa.v113v.fee.MS175_FeeItemEntity;
import net.fentalio.vsfa.v113v.fee.MS177_FeeProductEntity;
import net.fentalio.vsfa.v113v.fee.TS122_FeeItemAmountEntity;
import net.fentalio.vsfa.v113v.fee.TS68_FeeAgreementDtlEntity;
import net.fentalio.vsfa.v113v.fee.TS71_FeeAgreementPicEntity;

/**
 * The jmlmp agreement form: the jmlyp form with the fee flag, the agreement's photos and the
 * fields of the jmlmp layout (phone, name, sign and first pay dates, minimum score, fee remark).
 * Its members are wired to the jmlyp ones that mean the same, so the jmlyp checks and save work
 * on what a subclass put into them.
 */
public class FeeAddActivity extends net.fentalio.vsfa.v113v.fee.jmlyp.FeeAddActivity {
    /**
     * Null means no flag: the save then writes a null FeeFlagKey and isHadTheSameItemInValidDate
     * uses the jmlyp rule.
     */
    protected KeyValueEntity mSelectedFeeFlag;
    /**
     * When set before onPostCreate it replaces mSelectedDealerInfo there; null leaves the dealer
     * untouched.
     */
    protected FeeManager.CustomerBlockInfo mSelectedCustomerBlockInfo;
    /** Exchange product (MS177 TID) to its count. */
    protected final Map<String, String> mSelectedDuiXianProductTidAndCountValueMap = new HashMap<>();
    /**
     * The grid adapter is built over this very list instance, so it stays final and is changed in
     * place; onSave_TS71 turns each entry into a TS71 row.
     */
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    /**
     * Assigned in onCreate, so it is null before that.
     */
    protected BaseAdapterEx3<PhotoPanelEntity> mAdapterPicList;
    /**
     * Cache for getFeeItemList per flag key, with null as the key for no flag; each list is built
     * once and the same instance is returned after that, so changes made to a returned list
     * persist.
     */
    private final Map<String, List<NLevelRecyclerTreeView.NLevelTreeNode>> mFlagKeyAndFeeItemListMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The jmlmp fields go below the agreement number; the phone typed there is the jmlyp one.
        View edtFeeNumber = getView(R.id.edtFeeNumber);
        // The new block is inserted at the index after the number field within that field's own
        // parent, so it sits directly below it whatever other children the parent has.
        ViewGroup parent = (ViewGroup) edtFeeNumber.getParent();
        parent.addView(getLayoutInflater().inflate(R.layout.work_fee_add_jmlmp, parent, false), parent.indexOfChild(edtFeeNumber) + 1);
        // Hidden rather than removed, because the jmlyp checks and save still read its text.
        getView(R.id.edtCustomerTel).setVisibility(View.GONE);
        // The phone is copied once before the watcher is attached, so this seed triggers no
        // callback.
        getTextView(R.id.edtPhone).setText(getTextView(R.id.edtCustomerTel).getText());
        getTextView(R.id.edtPhone).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getTextView(R.id.edtCustomerTel).setText(s);
            }
        });
        ((GridView) getView(R.id.gridView1)).setAdapter(mAdapterPicList = new BaseAdapterEx3<PhotoPanelEntity>(this, R.layout.work_fee_add_jmlmp_pic_item, mTakedPhotoList) {
            @Override
            protected void convertView(ViewHolder viewHolder, PhotoPanelEntity item) {
                // A photo whose file is gone gets a null drawable, so a recycled cell never keeps
                // the previous photo's bitmap.
                ImageView imageView = (ImageView) viewHolder.getView(R.id.imgPhoto);
                if (new File(item.getOriginalPath()).exists()) ImageUtils.setImageViewBitmap(imageView, item.getOriginalPath());
                else imageView.setImageDrawable(null);
            }
        });
    }

    /**
     * After a subclass filled the jmlmp members: the block becomes the jmlyp dealer, the selected
     * items get their standards, and the plan of the shown period takes the product counts.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a block, the dealer chosen by the jmlyp form is kept.
        if (mSelectedCustomerBlockInfo != null) {
            mSelectedDealerInfo = new DealerInfo(mSelectedCustomerBlockInfo);
            // The callback is empty, so nothing here waits for this load to finish.
            mSelectedDealerInfo.requestPinXiangInfoAsync(this, "jmlmp", () -> { });
        }
        for (NLevelRecyclerTreeView.NLevelTreeNode node : mSelectedFeeItemList) {
            // Node tags must be MS175 entities or this cast throws; each item's TS122 standard is
            // reloaded for the current customer, replacing what the tag held.
            MS175_FeeItemEntity feeItem = (MS175_FeeItemEntity) node.getTag();
            feeItem.setTS122(new TS122_FeeItemAmountEntity.DAO(mContext).get4jmlypOnly(feeItem.getTID(), getCustomerId()));
        }
        // Runs before the month counts are overwritten below.
        computeDuiXianCount();
        if (!mSelectedDuiXianProductList.isEmpty()) {
            // Only the first selected product's count is used, looked up by its MS177 TID; for
            // example, with the map {P1: "3"} and P1 first, every month is set to "3".
            String count = mSelectedDuiXianProductTidAndCountValueMap.get(((MS177_FeeProductEntity) mSelectedDuiXianProductList.get(0).getTag()).getTID());
            // The loop runs over a copy of the keys while it puts into the map; only values
            // change, so the set of months stays the same.
            for (String month : new ArrayList<>(mSelectedDuiXianMonthAndCountValueMap.keySet())) {
                // If the product has no count in the map, the months keep their values, yet the
                // total and the plan are still refreshed.
                if (count != null) mSelectedDuiXianMonthAndCountValueMap.put(month, count);
            }
            refreshDuiXianTotalCount();
            // The plan adapter may not exist yet, so it is refreshed only when it is set.
            if (mAdapterDuiXianPlan != null) mAdapterDuiXianPlan.refresh();
        }
    }

    /** The jmlyp agreement with this form's flag, minimum score, fee remark and name. */
    @Override
    protected MS174_FeeAgreementEntity onSave_getMS174_FeeAgreementEntity() throws ParseException {
        MS174_FeeAgreementEntity ms174FeeKpiEntity = super.onSave_getMS174_FeeAgreementEntity();
        ms174FeeKpiEntity.setValue("FeeFlagKey", mSelectedFeeFlag == null ? null : mSelectedFeeFlag.getKey());
        ms174FeeKpiEntity.setValue("FeeMinScore", TextUtils.valueOfNoNull(getTextView(R.id.edtSmallCount).getText()));
        ms174FeeKpiEntity.setValue("FeeRemark", TextUtils.valueOfNoNull(getTextView(R.id.tv_remark).getText()));
        // Set after the super call, so the name field overwrites any activity name the jmlyp
        // agreement had put there.
        ms174FeeKpiEntity.setActivityName(TextUtils.valueOfNoNull(getTextView(R.id.edtFeeName).getText()));
        return ms174FeeKpiEntity;
    }

    /** A TS71 row for each photo, its image queued for upload as the signature is. */
    @Override
    protected void onSave_TS71(MS174_FeeAgreementEntity ms174FeeKpiEntity) throws Exception {
        List<TS71_FeeAgreementPicEntity> ts71List = new ArrayList<>();
        for (PhotoPanelEntity photo : mTakedPhotoList) {
            TS71_FeeAgreementPicEntity ts71 = new TS71_FeeAgreementPicEntity();
            // A fresh random TID for each photo, so every save creates new rows rather than
            // updating earlier ones.
            ts71.setValue("TID", RandomUtils.getRrandomUUID());
            ts71.setValue("FeeAgreementID", ms174FeeKpiEntity.getTID());
            // PhotoURL is the same save path that is queued for upload, so the row and the
            // uploaded image refer to the same file.
            ts71.setValue("PhotoURL", photo.getOriginalPath4save());
            ts71List.add(ts71);
            // Images are queued under the agreement TID, one per photo, before any row is written.
            SyncTaskManager.createUploadImage(ms174FeeKpiEntity.getTID(), photo.getOriginalPath4save());
        }
        // An empty photo list still reaches save and the data-upload queue, each with an empty
        // list.
        new TS71_FeeAgreementPicEntity.Dao(this).save(ts71List);
        // Queued only after the local save returns; if save throws, no data upload is queued,
        // although the image uploads above already are.
        SyncTaskManager.createUploadData(ms174FeeKpiEntity.getTID(), "TS71_FeeAgreementPic", "TID", ts71List);
    }

    /** The fee items offered under the flag (MS175 FeeFlagKey blank or the flag's key). */
    @NonNull
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getFeeItemList(KeyValueEntity selectedFeeFlag) {
        // HashMap accepts a null key, so the no-flag list is cached like any other.
        String flagKey = selectedFeeFlag == null ? null : selectedFeeFlag.getKey();
        List<NLevelRecyclerTreeView.NLevelTreeNode> list = mFlagKeyAndFeeItemListMap.get(flagKey);
        // The database is read only the first time a flag key is asked for; later calls return the
        // cached list even if MS175 has changed since.
        if (list == null) {
            list = new ArrayList<>();
            for (MS175_FeeItemEntity feeItem : new MS175_FeeItemEntity.DAO(this).getList4FeeFlagKey(flagKey)) {
                list.add(feeItem.getTreeNode());
            }
            mFlagKeyAndFeeItemListMap.put(flagKey, list);
        }
        return list;
    }

    /** The exchange products offered under the flag (MS177 FeeFlagKey blank or the flag's key). */
    @NonNull
    protected List<NLevelRecyclerTreeView.NLevelTreeNode> getDuiXianProductItemList(KeyValueEntity selectedFeeFlag) {
        // Unlike getFeeItemList, a new filtered list is built on every call, while the nodes
        // themselves are shared with the unfiltered list.
        List<NLevelRecyclerTreeView.NLevelTreeNode> list = new ArrayList<>();
        for (NLevelRecyclerTreeView.NLevelTreeNode node : getDuiXianProductItemList()) {
            String flagKey = ((MS177_FeeProductEntity) node.getTag()).getFeeFlagKey();
            // For example, with flag key "A", products whose key is null, "" or "A" pass and "B"
            // is dropped; with no flag, only the blank ones pass.
            if (flagKey == null || flagKey.isEmpty() || (selectedFeeFlag != null && flagKey.equals(selectedFeeFlag.getKey()))) list.add(node);
        }
        return list;
    }

    /** The customer's agreements in force of the selected flag that meet the shown period. */
    @NonNull
    protected List<String> getTheSameFeeFlagItemFeeIdListInValidDate() throws ParseException {
        // Needs mSelectedFeeFlag to be non-null, which isHadTheSameItemInValidDate ensures; the
        // dates come from the shown period fields, and getDBDate may throw ParseException.
        return MS175_FeeItemEntity.DAO.getTheSameFeeFlagItemFeeIdListInValidDateForJMLMP(getCustomerId(),
                getDBDate(R.id.txvFeeStartDate), getDBDate(R.id.txvFeeEndDate), mSelectedFeeFlag.getKey(), null);
    }

    /**
     * With a flag, an item is taken when another agreement of that flag in force in the period
     * holds it.
     */
    @Override
    protected boolean isHadTheSameItemInValidDate(String customerID, String fromDate, String endDate, String feeItemID, String pinXiangID) {
        // The customer, date and pinXiangID arguments are used only on this no-flag path; with a
        // flag, the customer and period come from the form itself.
        if (mSelectedFeeFlag == null) return super.isHadTheSameItemInValidDate(customerID, fromDate, endDate, feeItemID, pinXiangID);
        try {
            for (String feeId : getTheSameFeeFlagItemFeeIdListInValidDate()) {
                // Loads the TS68 detail rows of each matching agreement, and the first hit on the
                // item ends the search.
                for (TS68_FeeAgreementDtlEntity item : new TS68_FeeAgreementDtlEntity.DAO(this).getItems(feeId)) {
                    // feeItemID must be non-null here, or this call throws.
                    if (feeItemID.equals(item.getFeeItemID())) return true;
                }
            }
            return false;
        } catch (ParseException e) {
            // An unparsable period date surfaces as an unchecked exception, since this method
            // declares no checked one.
            throw new IllegalStateException(e);
        }
    }
}
