/*
 * Draws a three-level list that is kept flat in getData(): an expanded group row is followed by
 * its product rows, and each product row by its use type rows, each showing up to three units.
 * convert builds each row by switching on the item type registered in the constructor. Count edits
 * go through StockOperationPresentation_MPU, which may refuse them, and deletes hand the counts
 * back to it. Subclasses learn of expands and deletes through the two abstract hooks.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * The sales step's list: groups (type 0), their products (1) and each product's use types (2),
 * where every unit has a price and a count. A count takes its stock from
 * StockOperationPresentation_MPU; price and count changes tell the observers without redrawing
 * the row.
 */
public abstract class SellAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>
{
    /**
     * Holders for the first, second and third unit; a use type with more than three units shows
     * only the first three.
     */
    private static final int[] UNIT_LAYOUT_IDS = {R.id.layoutProductUnit0, R.id.layoutProductUnit1, R.id.layoutProductUnit2};
    private final SellFragment_MPU mFragment;
    private final SellFragment_QianHuo_MPU mQianHuo;
    /**
     * Set on attachment and used only for scrolling; it is null before that, which
     * scrollToPositionWithOffsetSafety checks.
     */
    private RecyclerView mRecyclerView;

    public SellAdapter_MPU(SellFragment_MPU fragment, SellFragment_QianHuo_MPU qianHuo)
    {
        super(new ArrayList<>());
        mFragment = fragment;
        mQianHuo = qianHuo;
        // The type numbers must match getItemType of the entities; convert sends 0 to groups, 1 to
        // products and any other type to use types.
        addItemType(0, R.layout.new_work_sell_item_group);
        addItemType(1, R.layout.sell_product_item_mpu);
        addItemType(2, R.layout.vehicle_order_modify_list_usertype_item_mpu);
    }

    /** After a group was expanded by a tap. */
    protected abstract void onGroupExpanded(SellGroupEntity_MPU groupEntity);

    /** After a product was taken off a group, for each product of a delete-all too. */
    protected abstract void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU item);

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item)
    {
        switch (item.getItemType()) {
            case 0:
                convertGroup(helper, (SellGroupEntity_MPU) item);
                break;
            case 1:
                convertProductDetail(helper, (OrderDetailProductEntity_MPU) item);
                break;
            default:
                convertUseType(helper, (OrderUseTypeDetailProduct_MPU) item);
                break;
        }
    }

    private void convertGroup(BaseViewHolder helper, SellGroupEntity_MPU group)
    {
        // The title shows the group's sub item count, or 0 when it has none; a group with 3
        // products reads "Title (3)".
        helper.setText(R.id.tv_sell_title, group.getSubTitle() + " (" + (group.hasSubItem() ? group.getSubItems().size() : 0) + ")");
        helper.setImageResource(R.id.iv_groupshow, group.isExpanded() ? R.drawable.ic_expand_up : R.drawable.ic_expand_down);
        // The position is looked up at click time, because rows above may have been expanded or
        // removed since binding. Collapse and expand run without animation or their own notify, so
        // the single notifyDataSetChanged redraws everything, arrows included.
        helper.getConvertView().setOnClickListener(v -> {
            int lPosition = getData().indexOf(group);
            if (group.isExpanded()) {
                collapse(lPosition, false, false);
            } else {
                expandAll(lPosition, false, false);
                onGroupExpanded(group);
            }
            notifyDataSetChanged();
        });
    }

    private SellGroupEntity_MPU getGroupOf(OrderDetailProductEntity_MPU item)
    {
        // Searches the groups in the list for the one holding the product; when none holds it, the
        // owed group is used, even if that group is not in the list yet.
        for (MultiItemEntity lEntity : getData()) {
            if (lEntity instanceof SellGroupEntity_MPU && ((SellGroupEntity_MPU) lEntity).hasSubItem() && ((SellGroupEntity_MPU) lEntity).getSubItems().contains(item)) {
                return (SellGroupEntity_MPU) lEntity;
            }
        }
        return mQianHuo.getGroupEntity();
    }

    private void convertProductDetail(BaseViewHolder helper, OrderDetailProductEntity_MPU item)
    {
        SellGroupEntity_MPU lGroup = getGroupOf(item);
        // Row numbers start at 1 within the product's own group, not within the whole list.
        helper.setText(R.id.txvSN, String.valueOf(lGroup.getSubItemPosition(item) + 1));
        helper.setText(R.id.tvProductStatus, StockStatusEnum.getStockStatusDisplayName(item.getStockStatus()));
        helper.setText(R.id.tvProductName, item.getSKUName());
        helper.setOnClickListener(R.id.imgDelete, v -> MessageUtils.showQuestionMessageBox(mFragment.requireActivity(),
                TextUtils.getString(R.string.label_info_DeleteEnsure), TextUtils.getString(R.string.label_IsDeleteGoodsMsg, item.getSKUName()),
                TextUtils.getString(R.string.answer_no), null, TextUtils.getString(R.string.answer_yes), (dialog, which) -> {
                    delete(lGroup, item);
                    notifyDataSetChanged();
                }));
    }

    /** Gives the product's counts back to the stock and takes it and its rows off the list. */
    private void delete(SellGroupEntity_MPU group, OrderDetailProductEntity_MPU item)
    {
        // Use type rows leave the list together with their product, and restoreStockCount first
        // hands their counts back to the stock.
        if (item.getSubItems() != null) {
            for (OrderUseTypeDetailProduct_MPU lUseType : item.getSubItems()) {
                lUseType.restoreStockCount();
                getData().remove(lUseType);
            }
        }
        getData().remove(item);
        // The product leaves both the flat list and its group's sub items, so the group count and
        // the numbering stay in step; the hook runs last, when the product is already gone.
        group.removeSubItem(item);
        onOrderDetailProductDeleted(item);
    }

    public void convertProductDetail_onDeleteClick_DeleteItAll(SellGroupEntity_MPU group)
    {
        if (group.hasSubItem()) {
            // Iterates over a copy because delete removes from the group's own sub item list.
            for (OrderDetailProductEntity_MPU lItem : new ArrayList<>(group.getSubItems())) {
                delete(group, lItem);
            }
        }
        notifyDataSetChanged();
    }

    public void collapseGroupEntity(SellGroupEntity_MPU group)
    {
        int lPosition = getData().indexOf(group);
        // A group that is not in the list (indexOf gives -1) is left alone.
        if (lPosition >= 0) {
            collapse(lPosition, false, false);
        }
    }

    public void scrollToPositionWithOffsetSafety(@Nullable MultiItemEntity item)
    {
        int lPosition = getData().indexOf(item);
        // Does nothing for a null or absent item, before attachment, or with another layout
        // manager; otherwise the row is placed at the top with offset 0.
        if (lPosition >= 0 && mRecyclerView != null && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(lPosition, 0);
        }
    }

    /** Tells the observers (the totals) without redrawing any row. */
    private void notifyCountOrPriceChanged()
    {
        // An empty range reaches the registered observers without rebinding any row, so the field
        // being typed into is not rebound.
        notifyItemRangeChanged(0, 0);
    }

    private void convertUseType(BaseViewHolder helper, OrderUseTypeDetailProduct_MPU item)
    {
        C042.setTextViewStyleByUseTypeKey(mFragment.requireContext(), helper.getView(R.id.tvUseType), item.getUseTypeKey());
        List<ProductUnit> lUnits = item.getUnits();
        // Shows one unit layout per unit and hides the rest: with two units, layouts 0 and 1 show
        // and layout 2 is gone.
        for (int i = 0; i < UNIT_LAYOUT_IDS.length; i++) {
            View lLayout = helper.getView(UNIT_LAYOUT_IDS[i]);
            lLayout.setVisibility(i < lUnits.size() ? View.VISIBLE : View.GONE);
            if (i < lUnits.size()) {
                convertUnit(lLayout, item, lUnits.get(i));
            }
        }
    }

    private void convertUnit(View layout, OrderUseTypeDetailProduct_MPU item, ProductUnit unit)
    {
        ((TextView) layout.findViewById(R.id.txvUnit)).setText(unit.getProductUnit());
        PriceEditView edtPrice = layout.findViewById(R.id.edtPrice);
        // Gift use types and use types without a valid price get a disabled field showing 0.
        boolean lHadPrice = item.isHadValidPriceAndNotGiftType();
        // The old listener is cleared before the field is filled, because a recycled view still
        // holds the listener of the unit bound before; setPriceTextNoNotify keeps the fill from
        // counting as an edit.
        edtPrice.setOnPriceChangeListener(null);
        edtPrice.setProductName(item.getSKUName() + unit.getProductUnit());
        edtPrice.setMinPrice(Utils.obj2double(unit.getMinPrice(), PriceEditView.DEFULT_MIN_PRICE));
        edtPrice.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), -1));
        edtPrice.setEnablePriceLimit(unit.isEnablePriceLimits());
        edtPrice.setEnabled(lHadPrice);
        edtPrice.setPriceTextNoNotify(lHadPrice ? unit.getProductPrice() : 0);
        edtPrice.setOnPriceChangeListener(newPrice -> {
            unit.setProductPrice(NumberUtils.getPrice(newPrice));
            notifyCountOrPriceChanged();
        });

        EditTextEx2 edtCount = layout.findViewById(R.id.edtCount);
        // As with the price, the text is set with all watchers removed, so filling a recycled row
        // neither reports a change nor touches another unit.
        edtCount.clearAllTextChangedListener();
        // A count of 0 shows as an empty field.
        edtCount.setText(unit.getProductCountAsInt() == 0 ? null : unit.getProductCount());
        edtCount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                int lOld = unit.getProductCountAsInt();
                // Empty, non-numeric or negative text counts as 0. An unchanged number stops here,
                // which also ends the second pass caused by the rollback below.
                int lNew = Math.max(Utils.obj2int(s, 0), 0);
                if (lNew == lOld) return;
                // The stock for this SKU, stock status and unit must accept the move from the old
                // count to the new one; only then is the unit changed and the totals told.
                if (StockOperationPresentation_MPU.getInstance().changeUseCount(item.getSKU(), item.getStockStatus(), unit.getProductID(), lOld, lNew)) {
                    unit.setProductCount(lNew);
                    notifyCountOrPriceChanged();
                } else {
                    ToastEx.show(TextUtils.getString(R.string.label_info_ExceedGuantityGoods, item.getSKUName(),
                            StockOperationPresentation_MPU.getInstance().getTotalCount4Display(item.getSKU(), item.getStockStatus(), null)));
                    // On refusal the toast shows what is available and the text goes back to the
                    // old count, or to empty for 0; the replace runs this watcher again, where old
                    // equals new, so it returns.
                    s.replace(0, s.length(), lOld == 0 ? "" : String.valueOf(lOld));
                }
            }
        });
        // The buttons only set the text, so each step goes through the watcher and its stock
        // check; minus stops at 0.
        layout.findViewById(R.id.btnMinus).setOnClickListener(v -> edtCount.setText(String.valueOf(Math.max(unit.getProductCountAsInt() - 1, 0))));
        layout.findViewById(R.id.btnPlus).setOnClickListener(v -> edtCount.setText(String.valueOf(unit.getProductCountAsInt() + 1)));
    }
}
