/*
 * Binds a two-level tree of sale lines. Each level-0 node is a SKU combined with a stock status,
 * and its level-1 children are the use types chosen for it, each carrying a SellEditorUseTypeModel
 * that holds a price, count and remark per unit. Count edits pass through
 * convertView_2_Unit_onCountChanged, which either moves reserved stock in the shared
 * StockOperationPresentation_MPU singleton straight away, or, in no-change mode, only checks that
 * the summed counts still fit and then undoes that trial. Deleting a SKU row or a use type first
 * replays the stock release on a temporary clone and touches the singleton only after that dry run
 * succeeds. Every accepted price or count change notifies the observers registered through
 * registerPriceObservableOfPriceCount.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.EditTextEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ProductImageHelper;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.CountPriceKeyboard;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

public class SellEditorAdapter extends NLevelRecyclerTreeView.NLevelTreeNodeAdapter {
    /**
     * Every SKU and unit lookup goes through this DAO, and unit lists are fetched again on each
     * bind and each stock check rather than cached.
     */
    private final ProductUnitEntity.Dao mUnitDao = new ProductUnitEntity.Dao();
    private final SellEditorAdapterListener mListener;
    /**
     * Affects only whether a level-0 row shows its 1-based sequence number.
     */
    private final boolean mEnableShowSnView;
    public SellEditorAdapter(Context context, List<NLevelRecyclerTreeView.NLevelTreeNode> items,boolean enableShowSnView, SellEditorAdapterListener listener) {
        super(context, items);
        mEnableShowSnView = enableShowSnView;
        mListener = listener;
    }

    /**
     * Dispatches on tree depth. Only levels 0 and 1 are bound, and any deeper node throws, the
     * same as in getItemViewLayoutResourceId.
     */
    @Override
    public void convertView(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode, int position) {
        switch (treeNode.getLevel()){
            case 0:
                convertView_0_SkuStatus(viewHolder, treeNode);
                break;
            case 1:
                convertView_1_UseType(viewHolder, treeNode);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Binds a SKU-status row. The node ID is a combined key that is split into the SKU and the
     * stock-status key, and both are captured by every click handler set up here.
     */
    private void convertView_0_SkuStatus(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
        final String id = String.valueOf(treeNode.getID());
        final String sku = ProductSKUStockEntity.getSkuFromSkuStatus(id);
        final String stockStatusKey = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(id);

        // The layout may lack txvSN, hence the null check. The number is the node's position among
        // its siblings plus one, so the third row at this level shows 3.
        if(viewHolder.getView(R.id.txvSN)!= null) {
            if (mEnableShowSnView) {
                viewHolder.getView(R.id.txvSN).setVisibility(View.VISIBLE);
                viewHolder.getTextView(R.id.txvSN).setText(TextUtils.valueOfNoNull(treeNode.getPositionOfCurrentLevel() + 1));
            } else {
                viewHolder.getView(R.id.txvSN).setVisibility(View.GONE);
            }
        }
        // The image is shown only when the tenant configuration enables it, and tapping it opens
        // the large picture for the same SKU.
        if(CM01_LesseeCM.isEnableShowProductImageAtSelectedView()){
            ProductImageHelper.showProductImage(sku, (ImageView) viewHolder.getView(R.id.imageView));
            viewHolder.getView(R.id.imageView).setOnClickListener(v -> ShowBigPicActivity.showImage(mContext, ProductImageHelper.getImageUrlByProductId(sku)));
        }else{
            viewHolder.getView(R.id.imageView).setVisibility(View.GONE);
        }

        final ProductUnitEntity skuInfo = mUnitDao.getSKUInfo(sku);
        // Falls back to the raw SKU text when no unit info is found for it.
        viewHolder.getTextView(R.id.txvProductName).setText(skuInfo == null ? sku : skuInfo.getProductName());

        viewHolder.getView(R.id.ivDelete).setOnClickListener(v ->
                convertView_0_SkuStatus_onDeleteClick(sku, stockStatusKey, treeNode));

        // When the listener reports valid stock counts, the status label and a live stock count
        // are shown. Otherwise the same count TextView is reused to show suggested prices per
        // unit.
        if(mListener.isHadValidStockCount()) {
            viewHolder.getView(R.id.tvStockStatus).setVisibility(View.VISIBLE);
            StockStatusEnum.initTextView(viewHolder.getTextView(R.id.tvStockStatus), stockStatusKey);
        }else{
            viewHolder.getView(R.id.tvStockStatus).setVisibility(View.GONE);
        }
        if(mListener.isHadValidStockCount()){
            // bindView ties this TextView to the singleton for this SKU and status. The prefix is
            // stored in the tag before the text is set, because getTotalCount4Display is given
            // that tag back as its prefix argument.
            StockOperationPresentation_MPU.getInstance().bindView(sku,stockStatusKey, viewHolder.getTextView(R.id.txvStockCount));
            viewHolder.getTextView(R.id.txvStockCount).setTag(getStockCountTextViewPrefix());
            viewHolder.getTextView(R.id.txvStockCount).setText(StockOperationPresentation_MPU.getInstance()
                    .getTotalCount4Display(sku,stockStatusKey,TextUtils.valueOfNoNull(viewHolder.getTextView(R.id.txvStockCount).getTag())));
        }else{
            viewHolder.getTextView(R.id.txvStockCount).setText(convertView_0_SkuStatus_getPriceInfo(sku,stockStatusKey));
        }

        // The promotion icon, text and divider show only when a promotion listener is set and it
        // reports info for this SKU and status. All three are hidden together otherwise, so
        // recycled rows do not keep a stale promotion.
        if(mPromotionListener !=null && mPromotionListener.isHadPromotionInfo(sku,stockStatusKey)){
            viewHolder.getView(R.id.icon).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.tvPromotion).setVisibility(View.VISIBLE);
            viewHolder.getView(R.id.line9).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.tvPromotion).setText(mPromotionListener.getDisplayPromotionInfo(sku,stockStatusKey));
            viewHolder.getTextView(R.id.tvPromotion).setOnClickListener(v->{
                mPromotionListener.onPromotionClick(sku,stockStatusKey);
            });
        }else{
            viewHolder.getView(R.id.icon).setVisibility(View.GONE);
            viewHolder.getView(R.id.tvPromotion).setVisibility(View.GONE);
            viewHolder.getView(R.id.line9).setVisibility(View.GONE);
        }

        // Tapping the use-type label opens a popup that lists every sell use type, with the ones
        // already present as children shown as checked.
        viewHolder.getView(R.id.tvUseType).setOnClickListener(new View.OnClickListener() {
            // Entries follow the order of the configured sell use-type list, and an entry is
            // checked only if its key is already a child ID.
            private List<UseTypeEntity> getUseTypeList(Set<String> containsUseTypeKeySet) {
                List<UseTypeEntity> useTypeEntityList = new ArrayList<>();
                for (String useTypeKey : CM01_LesseeCM.getUseTypeKeyList4Sell()) {
                    UseTypeEntity useTypeEntity = new UseTypeEntity();
                    useTypeEntity.setChecked(containsUseTypeKeySet.contains(useTypeKey));
                    useTypeEntity.setUseType(C042.getUseTypeLongName(useTypeKey));
                    useTypeEntity.setUseTypeKey(useTypeKey);
                    useTypeEntityList.add(useTypeEntity);
                }
                return useTypeEntityList;
            }

            @Override
            public void onClick(View v) {
                // Rebuilt from the current children on each click. The popup callback shares this
                // set, so repeated toggles within one popup session see each other's additions and
                // removals.
                final Set<String> containsUseTypeKeySet = new HashSet<>();
                for (NLevelRecyclerTreeView.NLevelTreeNode child : treeNode.getChilds()) {
                    containsUseTypeKeySet.add(String.valueOf(child.getID()));
                }
                new VehicleOrderUseTypePopupWindow(v, ActivityTracker.requireActivity(), getUseTypeList(containsUseTypeKeySet))
                        .setUseTypeChangeListener((button, isCheckedNew) -> {
                            final String useTypeKey = (String) button.getTag();
                            if (isCheckedNew) {
                                // Prevents adding a duplicate child when an already-present key is
                                // checked again.
                                if (containsUseTypeKeySet.contains(useTypeKey)) return;
                                containsUseTypeKeySet.add(useTypeKey);
                                // The new child uses the use-type key as its ID and starts
                                // expanded. Its model is seeded only with the SKU, the status and
                                // the key, so its price and count stay empty until they are bound
                                // or edited.
                                NLevelRecyclerTreeView.NLevelTreeNode child = new NLevelRecyclerTreeView.NLevelTreeNode(useTypeKey, C042.getUseTypeLongName(useTypeKey));
                                child.setIsExpanded(true);
                                child.setTag(new SellEditorUseTypeModel()
                                        .setSku(sku).setStockStatusKey(stockStatusKey).setUseTypeKey(useTypeKey));
                                treeNode.addChild(child);
                                refresh();
                            } else {
                                // Unchecking goes through the same stock-releasing delete path as
                                // tapping the level-1 label. The set is passed so the popup's view
                                // of the children stays in sync.
                                convertView_1_UseType_onDeleteUseTypeClick(treeNode, useTypeKey, containsUseTypeKeySet);
                            }
                        });
            }
        });
    }

    /**
     * Builds the label followed by "price元/unit" for each unit of the SKU, joined by the tenant's
     * unit spacing. For example, units box at 12 and piece at 1 with a one-space separator give
     * the label, then "12.00元/box 1.00元/piece", assuming NumberUtils.getPrice shows two decimals.
     */
    private CharSequence convertView_0_SkuStatus_getPriceInfo(String sku, String stockStatusKey) {
        final StringBuilder priceInfoBuilder = new StringBuilder();
        priceInfoBuilder.append("建议售价: ");
        List<ProductUnitEntity> unitList = mUnitDao.getUnitList(sku);
        for (ProductUnitEntity unitEntity : unitList) {
            priceInfoBuilder.append(NumberUtils.getPrice(mListener.getFinalPrice(unitEntity, stockStatusKey))).append("元/")
                    .append(unitEntity.getUnit()).append(CM01_LesseeCM.getUnitSpaceChars());
        }
        // Cuts off the separator that the loop appends after the last unit.
        return priceInfoBuilder.subSequence(0, priceInfoBuilder.length() - CM01_LesseeCM.getUnitSpaceChars().length());
    }

    /**
     * Asks for confirmation before removing a whole SKU-status row together with all its use
     * types.
     */
    private void convertView_0_SkuStatus_onDeleteClick(String sku, String stockStatusKey, NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode) {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(getContext()).setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1041))
                .setNegativeButton(R.string.label_cancel, null)
                .setPositiveButton(net.fentalio.printer.R.string.info_sure, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        // In no-change mode no stock was reserved for this row, so the row is only
                        // handed to the listener for removal.
                        if (mNoChangeStockCountMode) {
                            mListener.onDelete(sku, stockStatusKey);
                        } else {
                            // Two-phase release. The first pass runs on a clone with
                            // isReturnOldCountIfError set, so a shortfall only shows an error and
                            // leaves the real stock and counts untouched. Only if it passes is the
                            // singleton changed for real and the counts zeroed, and only then is
                            // the row deleted.
                            if (resetUseCount(sku, stockStatusKey, null, skuStatusNode, StockOperationPresentation_MPU.getInstance().cloneForTemporaryUse(), true)) {
                                resetUseCount(sku, stockStatusKey, null, skuStatusNode, StockOperationPresentation_MPU.getInstance(), false);
                                mListener.onDelete(sku, stockStatusKey);
                            }
                        }
                    }
                }).create
                        ());
    }

    /**
     * Binds a use-type row: a styled label that deletes the use type when tapped, a remark editor,
     * and up to three unit sub-rows for price and count.
     */
    private void convertView_1_UseType(@NonNull BaseAdapterEx3.ViewHolder viewHolder, @NonNull NLevelRecyclerTreeView.NLevelTreeNode treeNode) {
        final SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) treeNode.getTag();
        final NLevelRecyclerTreeView.NLevelTreeNode useTypeNode = treeNode;
        C042.setTextViewStyleByUseTypeKey(mContext, viewHolder.getTextView(R.id.tvUseType), useTypeModel.getUseTypeKey());
        // No key set is passed here because no popup is open. The parent node is the SKU-status
        // node to remove this child from.
        viewHolder.getTextView(R.id.tvUseType).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(View v) {
                convertView_1_UseType_onDeleteUseTypeClick(useTypeNode.getParentNode(),useTypeModel.getUseTypeKey(),null);
            }
        });
        ((EditTextEx) viewHolder.getView(R.id.edtRemark)).clearAllTextChangedListener();
        ((EditTextEx) viewHolder.getView(R.id.edtRemark)).setText(useTypeModel.getRemark());
        ((EditTextEx) viewHolder.getView(R.id.edtRemark)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                useTypeModel.setRemark(s.toString());
            }
        });

        // There are three fixed unit slots. A SKU with more units shows only its first three, and
        // unused slots are hidden.
        final View[] unitLayoutArray = new View[]{
                viewHolder.getView(R.id.layoutProductUnit0),
                viewHolder.getView(R.id.layoutProductUnit1),
                viewHolder.getView(R.id.layoutProductUnit2)
        };
        List<ProductUnitEntity> unitEntityList = mUnitDao.getUnitList(useTypeModel.getSku());
        final int unitCount = unitEntityList.size();
        for (int i = 0; i < unitLayoutArray.length; i++) {
            final View unitView = unitLayoutArray[i];
            if (unitCount > i) {
                unitView.setVisibility(View.VISIBLE);
                // A nested ViewHolder is cached in the slot's tag, so it is built once per slot
                // view and reused on rebinding.
                if (unitView.getTag() == null) {
                    unitView.setTag(new BaseAdapterEx3.ViewHolder(unitView, null));
                }
                convertView_2_Unit(useTypeModel, (BaseAdapterEx3.ViewHolder) unitView.getTag(), unitEntityList.get(i));
            } else {
                unitView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In stock-changing mode the counts reserved by this use type are released, first on a clone
     * as a dry run and then on the singleton, before the child is removed. A failed dry run leaves
     * the child in place.
     */
    private void convertView_1_UseType_onDeleteUseTypeClick(NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode, String useTypeKey,@Nullable Set<String> containsUseTypeKeySet) {
        if(mNoChangeStockCountMode){
            convertView_1_UseType_onDeleteUseTypeClick_deleteNow(skuStatusNode, useTypeKey, containsUseTypeKeySet);
        }else {
            // Expects a child with this key to exist under the SKU-status node.
            SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) skuStatusNode.getChild(useTypeKey).getTag();
            if (resetUseCount(useTypeModel.getSku(),useTypeModel.getStockStatusKey(), useTypeKey, skuStatusNode, StockOperationPresentation_MPU.getInstance().cloneForTemporaryUse(), true)) {
                resetUseCount(useTypeModel.getSku(),useTypeModel.getStockStatusKey(), useTypeKey, skuStatusNode, StockOperationPresentation_MPU.getInstance(), false);
                convertView_1_UseType_onDeleteUseTypeClick_deleteNow(skuStatusNode, useTypeKey, containsUseTypeKeySet);
            }
        }
    }

    /**
     * Removes the child, keeps the popup's key set in sync when one is given, and redraws the
     * tree.
     */
    private void convertView_1_UseType_onDeleteUseTypeClick_deleteNow(NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode, String useTypeKey, Set<String> containsUseTypeKeySet) {
        skuStatusNode.removeChild(useTypeKey);
        if(containsUseTypeKeySet!=null) {
            containsUseTypeKeySet.remove(useTypeKey);
        }
        refresh();
    }

    /**
     * Binds one unit slot of a use type: price display and editing, count display and editing
     * through the keyboard, and the minus and plus buttons.
     */
    protected void convertView_2_Unit(final SellEditorUseTypeModel useTypeModel, final BaseAdapterEx3.ViewHolder viewHolder, final ProductUnitEntity unitEntity) {
        viewHolder.getTextView(R.id.tvUnit).setText(unitEntity.getUnit());

        // The price shows only when the use type has a valid price and the unit is not of gift
        // type. INVISIBLE rather than GONE keeps the slot layout aligned.
        boolean priceViewVisibility = C042.isHadValidPriceAndNotGiftType(useTypeModel.getUseTypeKey(),unitEntity.getProductTypeKey());
        if (priceViewVisibility) {
            viewHolder.getView(R.id.txvLabelPrice).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setVisibility(View.VISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setEnabled(true);
            viewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(convertView_2_Unit_getPrice(useTypeModel, useTypeModel.getStockStatusKey(), unitEntity)));
            viewHolder.getTextView(R.id.txvPrice).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                protected void onClickEx(final View v) {
                    // Price keyboard, bounded by the listener's minimum and maximum for this unit
                    // and stock status. The formatted result is written to the view first and then
                    // stored from that text, so the model holds exactly what is displayed.
                    new CountPriceKeyboard(mContext).setInputType(1)
                            .setInputNumber(((TextView) v).getText().toString())
                            .setMinNumber(mListener.getFinalMinPrice(unitEntity,useTypeModel.getStockStatusKey()))
                            .setMaxNumber(mListener.getFinalMaxPrice(unitEntity,useTypeModel.getStockStatusKey()))
                            .setInputCompletedListener(inputNumber -> {
                                viewHolder.getTextView(R.id.txvPrice).setText(NumberUtils.getPrice(inputNumber));
                                useTypeModel.setPrice(unitEntity.getProductID(), viewHolder.getTextView(R.id.txvPrice).getText().toString());
                                mDataSetObservableOfPriceCount.notifyChanged();
                            }).showAsDropDown(v);
                }
            });
        } else {
            viewHolder.getView(R.id.txvLabelPrice).setVisibility(View.INVISIBLE);
            viewHolder.getTextView(R.id.txvPrice).setVisibility(View.INVISIBLE);
        }

        viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(useTypeModel.getCount(unitEntity.getProductID())));
        viewHolder.getTextView(R.id.txvCount).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
            @Override
            protected void onClickEx(final View v) {
                // Count keyboard limited to the range 0 to 1000000. The displayed count changes
                // only when the change is accepted, so a rejected stock change leaves the old
                // value on screen.
                new CountPriceKeyboard(mContext)
                        .setInputType(0)
                        .setInputNumber(((TextView) v).getText().toString())
                        .setMinNumber(0d)
                        .setMaxNumber(1000000d)
                        .setInputCompletedListener(inputNumber -> {
                            if (convertView_2_Unit_onCountChanged(useTypeModel, unitEntity, inputNumber)) {
                                viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(inputNumber));
                            }
                        }).showAsDropDown(v);
            }
        });
        viewHolder.getView(R.id.ivCounterMinus).setOnClickListener(v -> {
            // Reads the count from the displayed text. At 0 the new value would be -1, so the tap
            // is ignored.
            final int newCount = Utils.obj2int(viewHolder.getTextView(R.id.txvCount)) - 1;
            if (newCount < 0) return;
            if (convertView_2_Unit_onCountChanged(useTypeModel, unitEntity, String.valueOf(newCount))) {
                viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newCount));
            }
        });
        viewHolder.getView(R.id.ivCounterPlus).setOnClickListener(v -> {
            // The plus button has no upper bound here, but the stock checks in
            // convertView_2_Unit_onCountChanged can still reject the change.
            final int newCount = Utils.obj2int(viewHolder.getTextView(R.id.txvCount)) + 1;
            if (convertView_2_Unit_onCountChanged(useTypeModel, unitEntity, String.valueOf(newCount))) {
                viewHolder.getTextView(R.id.txvCount).setText(NumberUtils.getInt(newCount));
            }
        });
    }

    /**
     * A price already stored in the model takes precedence. When it is blank, the listener's final
     * price is used and saved both as the price and as the suggestion price, so later binds reuse
     * it.
     */
    private String convertView_2_Unit_getPrice(SellEditorUseTypeModel useTypeModel, final String stockStatusKey, final ProductUnitEntity unit) {
        String price;
        price = useTypeModel.getPrice(unit.getProductID());
        if (TextUtils.isEmptyOrOnlyWhiteSpace(price)) {
            price = mListener.getFinalPrice(unit, stockStatusKey);
            useTypeModel.setPrice(unit.getProductID(), price);
            useTypeModel.setSuggestionPrice(unit.getProductID(), price);
        }
        return price;
    }

    /**
     * Returns whether the new count was accepted, and callers update the displayed text only on
     * true. There are three paths: trial-check without reserving stock, reserve stock directly,
     * or, when stock is not tracked, accept unconditionally.
     */
    private boolean convertView_2_Unit_onCountChanged(SellEditorUseTypeModel useTypeModel, ProductUnitEntity unitEntity, String newCount){
        if(mListener.isHadValidStockCount()){
            if(mNoChangeStockCountMode){
                // The count is written tentatively so that the total check sums the new value. It
                // is written back to the original if the totals do not fit.
                String useCountOriginal = useTypeModel.getCount(unitEntity.getProductID());
                useTypeModel.setCount(unitEntity.getProductID(), newCount);
                if(convertView_2_Unit_onCountChanged_isHadEnoughTotalCount(useTypeModel.getSku(),useTypeModel.getStockStatusKey())){
                    mDataSetObservableOfPriceCount.notifyChanged();
                }else{
                    useTypeModel.setCount(unitEntity.getProductID(), useCountOriginal);
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1225));
                    return false;
                }
            }else {
                // Moves this unit's reservation from the old count to the new one, so going from 2
                // to 5 calls changeUseCount with 2 and 5. The model changes only if the singleton
                // accepts the move.
                int useCountOriginal = Utils.obj2int(useTypeModel.getCount(unitEntity.getProductID()));
                if (StockOperationPresentation_MPU.getInstance().changeUseCount(useTypeModel.getSku(),
                        useTypeModel.getStockStatusKey(), unitEntity.getProductID(),
                        useCountOriginal, Utils.obj2int(newCount))) {
                    useTypeModel.setCount(unitEntity.getProductID(), newCount);
                    mDataSetObservableOfPriceCount.notifyChanged();
                } else {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1225));
                    return false;
                }
            }
            return true;
        }else{
            useTypeModel.setCount(unitEntity.getProductID(), newCount);
            mDataSetObservableOfPriceCount.notifyChanged();
            return true;
        }
    }

    /**
     * For each unit, tries to reserve the summed count of all use types of this SKU-status from
     * zero, and records each success. It then releases every recorded amount on both outcomes, so
     * the singleton's net state is unchanged and only the answer is returned.
     */
    public boolean convertView_2_Unit_onCountChanged_isHadEnoughTotalCount(String sku, String stockStatusKey) {
        HashMap<String,BigDecimal> pidAndTotalUseCountMap = convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_getPidAndTotalUseCountMap(sku, stockStatusKey);
        HashMap<String,BigDecimal> pidAndTempChangedCountMap = new HashMap<>();
        for (ProductUnitEntity unitEntity : mUnitDao.getUnitList(sku)) {
            BigDecimal totalUseCount = Utils.obj2BigDecimal(pidAndTotalUseCountMap.get(unitEntity.getProductID()));
            // BigDecimal.intValue drops any fractional part, so the trial reserves whole units
            // only.
            if(StockOperationPresentation_MPU.getInstance().changeUseCount(sku, stockStatusKey,unitEntity.getProductID(), 0,totalUseCount.intValue())){
                pidAndTempChangedCountMap.put(unitEntity.getProductID(), totalUseCount);
            }else{
                convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_resetTempChangedUseCount(sku, stockStatusKey, pidAndTempChangedCountMap);
                return false;
            }
        }
        convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_resetTempChangedUseCount(sku, stockStatusKey, pidAndTempChangedCountMap);
        return true;
    }

    @NonNull
    public HashMap<String, BigDecimal> convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_getPidAndTotalUseCountMap(String sku, String stockStatusKey) {
        HashMap<String,BigDecimal> pidAndTotalUseCountMap = new HashMap<>();
        if(getOriginaItems() == null || getOriginaItems().isEmpty()) return pidAndTotalUseCountMap;
        // Level-0 node IDs are the SKU concatenated with the stock-status key, the same combined
        // key split apart when binding the row.
        String skuStatusID = sku + stockStatusKey;
        for (NLevelRecyclerTreeView.NLevelTreeNode node : getOriginaItems()) {
            if(node.getID() == null || !skuStatusID.contentEquals(node.getID())) continue;
            for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : node.getChilds()) {
                SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
                for (ProductUnitEntity unit : mUnitDao.getUnitList(sku)) {
                    BigDecimal useCount = Utils.obj2BigDecimal(useTypeModel.getCount(unit.getProductID()));
                    if(useCount.compareTo(BigDecimal.ZERO)==0) continue;
                    BigDecimal newUseCount = Utils.obj2BigDecimal(pidAndTotalUseCountMap.get(unit.getProductID())).add(useCount);
                    pidAndTotalUseCountMap.put(unit.getProductID(), newUseCount);
                }
            }
        }
        return pidAndTotalUseCountMap;
    }
    /**
     * Undoes the trial reservations by moving each recorded amount back to zero in the singleton.
     */
    private void convertView_2_Unit_onCountChanged_isHadEnoughTotalCount_resetTempChangedUseCount(String sku, String stockStatusKey,HashMap<String,BigDecimal> pidAndTempChangedCountMap) {
        for (Map.Entry<String, BigDecimal> entry : pidAndTempChangedCountMap.entrySet()) {
            StockOperationPresentation_MPU.getInstance().changeUseCount(sku, stockStatusKey, entry.getKey(), entry.getValue().intValue(), 0);
        }
    }

    @Override
    protected int getItemViewLayoutResourceId(@NonNull NLevelRecyclerTreeView.NLevelTreeNode nLevelTreeNode) {
        switch (nLevelTreeNode.getLevel()){
            case 0:
                return R.layout.sell_price_count_editor_dialog_list_item_0_sku_status;
            case 1:
                return R.layout.sell_price_count_editor_dialog_list_item_1_use_type;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Fires after every accepted price or count change so registered observers can recompute
     * totals.
     */
    private final DataSetObservable mDataSetObservableOfPriceCount = new DataSetObservable();
    /**
     * Defaults to true, so counts reserve no stock until setNoChangeStockCountMode(false) is
     * called.
     */
    private boolean mNoChangeStockCountMode = true;
    /**
     * Stored in the stock-count TextView's tag during binding and read back as the display prefix.
     */
    private CharSequence mStockCountTextViewPrefix = TextUtils.getString(R.string.s1280);
    private SellEditorPromotionListener mPromotionListener;

    public CharSequence getStockCountTextViewPrefix() {
        return mStockCountTextViewPrefix;
    }

    public void setStockCountTextViewPrefix(CharSequence stockCountTextViewPrefix) {
        mStockCountTextViewPrefix = stockCountTextViewPrefix;
    }

    public void registerPriceObservableOfPriceCount(DataSetObserver observer) {
        mDataSetObservableOfPriceCount.registerObserver(observer);
    }

    /**
     * Moves every positive count of the matching use types (all of them when useTypeKey is null)
     * back to zero against the given presentation. In dry-run mode, the first failure shows the
     * product, its current stock and the count, then returns false, and counts are never zeroed.
     * In real mode each success zeroes the model's count, and a failure throws because the dry run
     * was expected to pass.
     */
    private boolean resetUseCount(String sku, String stockStatusKey, String useTypeKey, NLevelRecyclerTreeView.NLevelTreeNode skuStatusNode, StockOperationPresentation_MPU stockOperationPresentation_mpu, boolean isReturnOldCountIfError) {
        for (NLevelRecyclerTreeView.NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
            //如果不是要删除的使用方式,则跳过
            if(useTypeKey != null && !useTypeKey.contentEquals(useTypeNode.getID())) continue;
            final SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
            List<ProductUnitEntity> unitEntityList = mUnitDao.getUnitList(sku);
            for (ProductUnitEntity unitEntity : unitEntityList) {
                int useCount = Utils.obj2int(useTypeModel.getCount(unitEntity.getProductID()));
                // Zero or negative counts hold no reservation, so there is nothing to release.
                if(useCount <= 0) continue;
                if(stockOperationPresentation_mpu.changeUseCount(sku, stockStatusKey,unitEntity.getProductID(), useCount,0)){
                    //成功
                    if(!isReturnOldCountIfError) useTypeModel.setCount(unitEntity.getProductID(), String.valueOf(0));
                }else{
                    //失败
                    if(!isReturnOldCountIfError){
                        throw new RuntimeException();
                    }
                    // Built only in dry-run mode, from the presentation passed in, which is the
                    // clone in the delete paths.
                    final String errorMessage = String.format(TextUtils.getString(R.string.z1019), unitEntity.getProductName(), stockOperationPresentation_mpu.getCount(sku, stockStatusKey,unitEntity.getProductID()), useCount);
                    LogEx.d("删除产品时库存不足", sku, stockStatusKey,unitEntity.getProductID(), errorMessage);
                    MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1044), errorMessage, false);
                    return false;
                }
            }
        }
        return true;
    }

    public void setNoChangeStockCountMode(boolean noChangeStockCountMode) {
        mNoChangeStockCountMode = noChangeStockCountMode;
    }

    public void setPromotionListener(SellEditorPromotionListener promotionListener) {
        mPromotionListener = promotionListener;
    }
}
