/*
 * Drives a RecyclerView for a vehicle order screen with five row kinds: group headers, product
 * rows under each group, use-type rows under each product, and two product-group row kinds. The
 * qian-huo fragment binds those last two. convert dispatches each row by view type. Group and
 * product rows open and close through the library's expand and collapse calls. Use-type rows carry
 * per-unit price and count editors whose listeners write into ProductUnit objects and then refresh
 * the other rows. The adapter's data list and each entity's sub-item list hold the same rows, so
 * every insertion or deletion below updates both; most refreshes are posted to a Handler rather
 * than run inline.
 */
package net.fentalio.vsfa.v104v.work.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.DateTimePicker;
import net.fentalio.framework.OnValueChangedListener;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.MathUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ThrottleHelper;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.DateTimePickerDialog;
import net.fentalio.vsfa.v003v.component.EditTextEx2;
import net.fentalio.vsfa.v003v.component.PriceEditView;
import net.fentalio.vsfa.v003v.component.UseTypeEntity;
import net.fentalio.vsfa.v003v.component.VehicleOrderUseTypePopupWindow;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;

/**
 * Abstract because subclasses must supply onGroupExpanded and onOrderDetailProductDeleted;
 * everything else about binding and editing lives here.
 */
public abstract class OrderVOLAdapter_MPU extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>
{
    private static final String TAG = OrderVOLAdapter_MPU.class.getSimpleName();
    /**
     * Each TYPE_ constant is registered with its own layout in the constructor, and convert
     * switches on the same values, so a new row kind needs both places updated.
     */
    public final static int TYPE_LEVEL_0 = 0;
    public final static int TYPE_LEVEL_1 = 1;
    public static final int TYPE_USE_TYPE = 2;
    public final static int TYPE_PRODUCT_GROUP = 3;
    public final static int TYPE_PRODUCT_GROUP_ITEM = 4;
    /**
     * Source of the customer ID, the work template ID, strings, the hosting activity and the
     * mShowByProductBelongMode helper used when binding and regrouping product rows.
     */
    private final OrderVOLFragment_MPU mFragment;
    /**
     * Binds the TYPE_PRODUCT_GROUP and TYPE_PRODUCT_GROUP_ITEM rows on this adapter's behalf.
     */
    private final OrderVOLFragment_QianHuo_MPU mQianHuo;
    /**
     * Lazy cache of use-type key to long name, filled by getUseTypeKeyAndNameMap and not refilled
     * while it holds entries; insertion order follows the configured key list, so the popup shows
     * keys in that order.
     */
    private final Map<String, String> mUseTypeMap = new LinkedHashMap<>();
    /**
     * Set in onAttachedToRecyclerView and null until then; notifyDataSetChangedExceptMe and
     * scrollToPositionWithOffsetSafety check it before use.
     */
    private RecyclerView mRecyclerView;
    /**
     * Stops the use-type popup from opening by itself more than once; it is set when the automatic
     * open is scheduled and cleared only when a delete button is pressed.
     */
    private boolean isUseTypeAutoShowOnce = false;

    public OrderVOLAdapter_MPU(OrderVOLFragment_MPU orderVOLFragment, OrderVOLFragment_QianHuo_MPU qianHuoFragment)
    {
        // Starts without rows; data arrives later through the library's data methods.
        super(null);
        this.mFragment = orderVOLFragment;
        this.mQianHuo = qianHuoFragment;
        // Hands this adapter to the qian-huo fragment so its convertProductGroup and
        // convertProductGroupItem can work on it when convert delegates to them.
        qianHuoFragment.initAdapter(this);
        addItemType(TYPE_LEVEL_0, R.layout.new_work_sell_item_group);
        addItemType(TYPE_LEVEL_1, R.layout.sell_product_item_mpu);
        addItemType(TYPE_USE_TYPE, R.layout.vehicle_order_modify_list_usertype_item_mpu);
        addItemType(TYPE_PRODUCT_GROUP, R.layout.vehicle_order_product_group);
        addItemType(TYPE_PRODUCT_GROUP_ITEM, R.layout.vehicle_order_product_group_item);
    }

    /**
     * Called from the group header click only when the group is being opened, both when the
     * library expanded real children and when only the flag was set on a childless group.
     */
    protected abstract void onGroupExpanded(final SellGroupEntity_MPU groupEntity);

    /**
     * Closes a group header without animation and without notifying, so the caller must refresh
     * the list afterwards. A null sub-item list leaves everything as is. An empty list only clears
     * the expanded flag. A group that is not in the data list is skipped.
     */
    public void collapseGroupEntity(SellGroupEntity_MPU groupEntity)
    {
        if (groupEntity.getSubItems() == null)
        {
            return;
        }
        // An empty group has no child rows to remove, so only the flag needs resetting, which
        // keeps the arrow icon in step.
        if (groupEntity.getSubItems().isEmpty())
        {
            if (groupEntity.isExpanded())
            {
                groupEntity.setExpanded(false);
            }
            return;
        }
        // getParentPosition gives -1 when the group row is not in the adapter data, and collapse
        // must not be called with that value.
        int groupPosition = getParentPosition(groupEntity);
        if (groupPosition == -1)
        {
            return;
        }
        // The arguments are animate false and notify false, matching the silent contract of this
        // method.
        super.collapse(groupPosition, false, false);
    }

    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item)
    {
        // Rows with a view type outside the five constants fall through and are left unbound.
        switch (holder.getItemViewType())
        {
            case TYPE_LEVEL_0:
                convertGroup(holder, item);
                break;
            case TYPE_LEVEL_1:
                convertProductDetail(holder, item);
                break;
            case TYPE_USE_TYPE:
                convertUseTypeDetail(holder, item);
                break;
            case TYPE_PRODUCT_GROUP:
                mQianHuo.convertProductGroup(holder, item);
                break;
            case TYPE_PRODUCT_GROUP_ITEM:
                mQianHuo.convertProductGroupItem(holder, item);
                break;
        }
    }

    private void convertGroup(BaseViewHolder holder, MultiItemEntity item)
    {
        // The cast relies on TYPE_LEVEL_0 rows being SellGroupEntity_MPU instances.
        SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) item;
        holder.setText(R.id.tv_sell_title, groupEntity.getSubTitle());
        // The arrow appears only when the group has at least one child; the image below still
        // follows the expanded flag.
        holder.setVisible(R.id.iv_groupshow, groupEntity.getSubItems()!=null && !groupEntity.getSubItems().isEmpty());
        holder.setImageResource(R.id.iv_groupshow, groupEntity.isExpanded() ? R.drawable.ic_expand_up : R.drawable.ic_expand_down);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read when the click happens, not at bind time, because rows
                // above may have been inserted or removed since this header was bound.
                final int position = holder.getAdapterPosition();
                if (groupEntity.isExpanded())
                {
                    collapse(position, false, false);
                }
                else
                {
                    if (groupEntity.hasSubItem())
                    {
                        // expandAll also opens the nested product rows, so their use-type rows
                        // become visible in the same step; notify true lets the library announce
                        // the inserted range.
                        expandAll(position, false, true);
                    }
                    else
                    {
                        // A group without sub-items cannot be expanded by the library, so the flag
                        // is set directly; the arrow then points up, and onGroupExpanded below can
                        // fill the group.
                        groupEntity.setExpanded(true);
                    }
                    onGroupExpanded(groupEntity);
                }
                // The posted full refresh redraws the arrow icon, which depends on the flag
                // changed above.
                notifyDataSetChangedSafety();
            }
        });
    }

    private void convertProductDetail(final BaseViewHolder holder, final MultiItemEntity entity)
    {
        // A product row's parent is its group header, whose position is used for the separator
        // line below.
        int parentPos = getParentPosition(entity);
        final SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(parentPos);
        final OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) entity;
        // The belonging-mode helper binds its share of the row first; the calls after it set the
        // shared views, and the later values win.
        mFragment.mShowByProductBelongMode.convertView(holder, groupEntity, detailEntity);
        final int position = holder.getAdapterPosition();
        // The upper line is hidden only on the first product under a group; with the header at 5,
        // the product at 6 has no line and the one at 7 shows it.
        holder.getView(R.id.upline).setVisibility(position == (parentPos+1) ? View.GONE : View.VISIBLE);
        // The serial number is the product's index inside its group plus one, so the first product
        // shows 1 however far down the list it sits.
        holder.setText(R.id.txvSN, TextUtils.valueOfNoNull(groupEntity.getSubItemPosition(detailEntity) + 1));
        // initTextView styles the view from the stock status, and the next call replaces its text
        // with the helper's display name.
        StockStatusEnum.initTextView((TextView) holder.getView(R.id.tvProductStatus), detailEntity.getStockStatus());
        holder.setText(R.id.tvProductStatus,
                net.fentalio.vsfa.v104v.work.order.OrderVOLStockStatusHelper.getNewStockStatusDisplayName(detailEntity.getStockStatus()));
        holder.setText(R.id.tvProductName, TextUtils.valueOfNoNull(detailEntity.getSKUName()));
        holder.setOnClickListener(R.id.tvProductPromotion, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessageUtils.showOkMessageBox(mContext, detailEntity.getSKUName(), TextUtils.valueOfNoNull(detailEntity.getPromotionContent()));
            }
        });
        // The promotion button shows only for products in the sell group that have non-blank
        // promotion content; a tap shows that content in a message box titled with the SKU name.
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) && !TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getPromotionContent()))
        {
            holder.setVisible(R.id.tvProductPromotion, true);
        }
        else
        {
            holder.setVisible(R.id.tvProductPromotion, false);
        }

        convertProductDetail_UseType(holder, groupEntity, detailEntity, position);

        holder.getView(R.id.imgDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                convertProductDetail_onDeleteClick(groupEntity, detailEntity);
            }
        });
        // In info display mode 1 this hides imgDelete and wires ivDelete instead, so the imgDelete
        // listener above is reachable only in other modes.
        showProductInfoAsList(holder, groupEntity, detailEntity);
        // May write today's date into the entity when none is set.
        convertProductDetail_ProductionDate(holder, detailEntity);

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping a product row toggles its use-type rows; collapse and expandAll both
                // notify here, so no extra refresh is posted.
                final int position = holder.getAdapterPosition();
                if (detailEntity.isExpanded())
                {
                    collapse(position, false, true);
                }
                else
                {
                    expandAll(position, false, true);
                }
            }
        });
    }

    /**
     * Fills the AI block of each unit view. The block shows when the product has AI OCR counts,
     * with the count looked up by the unit's product ID and the unit name beside it.
     */
    private void convertProductDetail_AiInfo(View[] productUnitViews,OrderDetailProductEntity_MPU detailEntity)
    {
        List<ProductUnit> productUnitList = detailEntity.getUnits();
        int unitCount = productUnitViews.length;
        for (int i = 0; i < unitCount; i++)
        {
            View unitView = productUnitViews[i];
            // There are more views than units when the product has fewer packages; with three
            // views and two units the third view is hidden.
            if (productUnitList.size() <= i)
            {
                unitView.setVisibility(View.GONE);
            }
            else
            {
                unitView.setVisibility(View.VISIBLE);
                ProductUnit productUnit = productUnitList.get(i);
                unitView.findViewById(R.id.layoutAI).setVisibility(detailEntity.isHadAiOcrCount() ? View.VISIBLE : View.GONE);
                ((TextView) unitView.findViewById(R.id.txvAiCount)).setText(OrderVOLPriceManager.NumberUtils.getInt(
                        detailEntity.getProductUnitIdAndAiOcrCount(productUnit.getProductID())));
                ((TextView) unitView.findViewById(R.id.txvUnit3)).setText(TextUtils.valueOfNoNull(productUnit.getProductUnit()));
            }
        }
    }

    /**
     * Fills the price line of each unit view. In the sell group it shows the suggested retail
     * price with a yuan-per-unit suffix, visible only when the lessee config asks for it. Other
     * groups always show the planned owed count with the unit name.
     */
    private void convertProductDetail_ProductInfo(View[] productUnitViews,final SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity)
    {
        List<ProductUnit> productUnitList = detailEntity.getUnits();
        int unitCount = productUnitViews.length;
        for (int i = 0; i < unitCount; i++)
        {
            View unitView = productUnitViews[i];
            if (productUnitList.size() <= i)
            {
                unitView.setVisibility(View.GONE);
            }
            else
            {
                unitView.setVisibility(View.VISIBLE);
                ProductUnit productUnit = productUnitList.get(i);
                if(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()))
                {
                    unitView.findViewById(R.id.linearLayout_PriceInfo).setVisibility(
                            CM01_LesseeCM.isNeedShowRecommendedRetailPrice() ? View.VISIBLE : View.GONE);
                    ((TextView) unitView.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_SuggestionPrice);
                    ((TextView) unitView.findViewById(R.id.txvPrice)).setText(OrderVOLPriceManager.NumberUtils.getPrice(
                            TextUtils.valueOfNoNull(productUnit.getSuggestionPrice())));
                    ((TextView) unitView.findViewById(R.id.txvUnit1)).setText(String.format("%s%s",
                            mFragment.getString(R.string.text_yuan_slash),TextUtils.valueOfNoNull(productUnit.getProductUnit())));
                }
                else
                {
                    unitView.findViewById(R.id.linearLayout_PriceInfo).setVisibility(View.VISIBLE);
                    ((TextView) unitView.findViewById(R.id.txvPriceInfo)).setText(R.string.label_text_OweGoods);
                    ((TextView) unitView.findViewById(R.id.txvPrice)).setText(OrderVOLPriceManager.NumberUtils.getInt(productUnit.getProductPlanCount()));
                    ((TextView) unitView.findViewById(R.id.txvUnit1)).setText(TextUtils.valueOfNoNull(productUnit.getProductUnit()));
                }
            }
        }
    }

    private void convertProductDetail_ProductionDate(final BaseViewHolder holder, final OrderDetailProductEntity_MPU detailEntity)
    {
        // A blank date is replaced by today's date from VSfaInnerClock during binding, so the
        // entity carries a date even if the picker is never opened.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(detailEntity.getProductionDate()))
        {
            detailEntity.setProductionDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()));
        }
        // The separator and the date block share the same lessee switch, so they appear and
        // disappear together.
        holder.getView(R.id.items_separator_line).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        holder.getView(R.id.viewProductionDate).setVisibility(CM01_LesseeCM.isPrintProductionDate() ? View.VISIBLE : View.GONE);
        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
        holder.setOnClickListener(R.id.viewProductionDate, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker callback writes the chosen date into the entity and updates this
                // holder's text directly, without any list refresh.
                DateTimePickerDialog dialog = new DateTimePickerDialog(mContext, "yyyy-MM-dd", new OnValueChangedListener<String>()
                {
                    @Override
                    public void onValueChanged(String oldValue, String newValue)
                    {
                        detailEntity.setProductionDate(newValue);
                        holder.setText(R.id.tvProductionDate, detailEntity.getProductionDate());
                    }

                    @Override
                    public void onValueNoChanged(String value)
                    {
                        // do nothing;
                    }
                });
                // The picker starts on the stored date, or on today when the stored value is
                // empty.
                dialog.setCurrentValue(TextUtils.isEmpty(detailEntity.getProductionDate()) ? DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", VSfaInnerClock.getCurrentCalendar()) : detailEntity.getProductionDate());
                dialog.setPickerType(DateTimePicker.PickerType.Date);
                dialog.show();
                dialog.setCancelBackground(R.drawable.btn_stroke_red,
                        mContext.getResources().getColor(R.color.text_color_light_red));
                dialog.setConfirmBackground(R.drawable.bg_vehicle_loading_print,
                        mContext.getResources().getColor(R.color.text_color_white));
            }
        });
    }

    /**
     * Fills the stock line of each unit view with HTML stock text from OrderVOLPriceManager when
     * it is enabled. Otherwise the count text is set to null. The second unit text is always
     * cleared.
     */
    private void convertProductDetail_StockInfo(View[] productUnitViews,OrderDetailProductEntity_MPU detailEntity)
    {
        List<ProductUnit> productUnitList = detailEntity.getUnits();
        int unitCount = productUnitViews.length;
        for (int i = 0; i < unitCount; i++)
        {
            View unitView = productUnitViews[i];
            if (productUnitList.size() <= i)
            {
                unitView.setVisibility(View.GONE);
            }
            else
            {
                ProductUnit productUnit = productUnitList.get(i);
                unitView.setVisibility(View.VISIBLE);
                unitView.findViewById(R.id.layoutStockInfo).setVisibility(View.VISIBLE);
                ((TextView) unitView.findViewById(R.id.txvCount)).setText(OrderVOLPriceManager.isEnable() ? net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager.getStockDisplayHtmlInfo(
                        mFragment.getCustomerID(), productUnit.getProductID(), productUnit.getProductUnit(), detailEntity.getStockStatus(), true) : null);
                ((TextView) unitView.findViewById(R.id.txvUnit2)).setText(null);
            }
        }
    }

    private void convertProductDetail_UseType(final BaseViewHolder holder, final SellGroupEntity_MPU groupEntity,
                                              final OrderDetailProductEntity_MPU detailEntity, final int position)
    {
        // The modify icon is offered only in the sell group, and only when the stock status is not
        // LinQi, TeJia or DuiJiang.
        boolean isSellGroup = SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) &&
                !OrderVOLUseTypeHelper.isLinQi(detailEntity.getStockStatus()) &&
                !OrderVOLStockStatusHelper.isStockStatusOfTeJia(detailEntity.getStockStatus()) &&
                !OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(detailEntity.getStockStatus());
        final ImageView ivModify = holder.getView(R.id.ivModify);
        // INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift between
        // groups.
        ivModify.setVisibility(isSellGroup ? View.VISIBLE : View.INVISIBLE);
        ivModify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The popup needs an activity; if the fragment is detached the tap does nothing.
                if (null == mFragment.getActivity())
                {
                    return;
                }
                // The popup lists every configured use type, with the product's existing ones
                // checked, built by getHadUseTypeList.
                VehicleOrderUseTypePopupWindow mVehicleOrderUseTypePopupWindow = new
                        VehicleOrderUseTypePopupWindow(view, mFragment.getActivity(), getHadUseTypeList(detailEntity));
                mVehicleOrderUseTypePopupWindow.setUseTypeChangeListener(new VehicleOrderUseTypePopupWindow.UseTypeChangeListener()
                {
                    @Override
                    public void useTypeChange(CompoundButton buttonView, boolean isChecked)
                    {
                        // Each checkbox in the popup carries its use-type key as its tag.
                        String useTypeKey = (String) buttonView.getTag();
                        if (isChecked)
                        {
                            OrderUseTypeDetailProduct_MPU useTypeEntity = OrderUseTypeDetailProduct_MPU.newInstance4VOL(
                                    useTypeKey, getUseTypeKeyAndNameMap().get(useTypeKey),
                                    detailEntity, mFragment.getCustomerID());
                            // The new use-type row is inserted at index 0 of the product's
                            // sub-items, so it appears first under the product.
                            detailEntity.addSubItem(0, useTypeEntity);
                            // An open product is collapsed and re-expanded without notifying, so
                            // the data list picks up the new sub-item; a single posted full
                            // refresh follows. A closed product gets only the refresh.
                            if (detailEntity.isExpanded())
                            {
                                collapse(position, false, false);
                                expandAll(position, false, false);
                            }
                            notifyDataSetChangedSafety();
                        }
                        else
                        {
                            // Unchecking removes the matching use-type row and zeroes its counts.
                            deleteUseTypeDetail(detailEntity, useTypeKey);
                        }
                    }
                });
            }
        });

        // The popup opens by itself only once, only when the lessee enables it, only when the icon
        // is visible, and only when this fragment is shown and is the selected step of a
        // WorkStepManagerActivity.
        if (!isUseTypeAutoShowOnce && CM01_LesseeCM.isEnableUseTypeAutoShowOnce() &&
                ivModify.getVisibility() == View.VISIBLE && mFragment.isVisible()
                && mFragment.requireActivity() instanceof WorkStepManagerActivity
                && ((WorkStepManagerActivity) mFragment.requireActivity()).isTheWorkStepSelected(mFragment))
        {
            // The flag is set before the open is scheduled, so later bindings in the same pass do
            // not schedule it again.
            isUseTypeAutoShowOnce = true;
            // After a 500 ms delay it goes through ThrottleHelper, keyed by the popup class name
            // with 2000, and then clicks the icon, which runs the popup listener above.
            ivModify.postDelayed(() ->
                    ThrottleHelper.invoke(VehicleOrderUseTypePopupWindow.class.getSimpleName(), "", 2000, ivModify::performClick), 500);
        }
    }

    private void convertProductDetail_onDeleteClick(final SellGroupEntity_MPU groupEntity, final OrderDetailProductEntity_MPU detailEntity)
    {
        // Clearing the flag lets the next binding open the use-type popup by itself again.
        isUseTypeAutoShowOnce = false;
        // In the owe group the product row is kept; the only action is to zero the counts of its
        // single use-type row after confirmation. Any other number of use-type rows is logged and
        // ignored.
        if (SellGroupEntity_MPU.GROUP_TAG_OWE.equals(groupEntity.getSubTitle()))
        {
            List<OrderUseTypeDetailProduct_MPU> useTypeDetailEntities = detailEntity.getSubItems();
            if(useTypeDetailEntities == null || useTypeDetailEntities.size() != 1)
            {
                LogEx.e(TAG, "欠货组点击删除按钮时,理论上不会出现找不到UseTypeDetail的情况! size", useTypeDetailEntities == null ? "[null]" : useTypeDetailEntities.size());
                return;
            }
            final OrderUseTypeDetailProduct_MPU useTypeEntity = useTypeDetailEntities.get(0);
            // With no count to return, the user gets a toast and no dialog.
            if(useTypeEntity.isHadNoCount())
            {
                ToastEx.show(mFragment.getString(R.string.label_NotReallyReturnCount));
                return;
            }
            new AlertDialog.Builder(mContext).setTitle(R.string.label_warning_infomation)
                    .setMessage(String.format("%s ( %s ) %s",
                            mFragment.getString(R.string.label_IsDeleteGoodsMsg),
                            detailEntity.getSKUName(),
                            mFragment.getString(R.string.label_AlsoGoodCount)))
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            // Counts are zeroed in place; the product and its use-type row stay in
                            // the list.
                            for(ProductUnit unit : useTypeEntity.getUnits())
                            {
                                unit.setProductCount(0);
                            }
                            notifyDataSetChangedSafety();
                        }
                    })
                    .show();
        }
        else
        {
            // In other groups, confirming removes the whole product with all its use-type rows.
            new AlertDialog.Builder(mContext)
                    .setTitle(detailEntity.getSKUName())
                    .setMessage(R.string.label_info_DeleteEnsure)
                    .setNegativeButton(R.string.label_cancel, null)
                    .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which)
                        {
                            convertProductDetail_onDeleteClick_DeleteIt(groupEntity, detailEntity);
                        }
                    })
                    .show();
        }
    }

    /**
     * Removes a product from the list and its group. Its use-type rows leave the data list and
     * have their counts zeroed, then the product itself is removed. The subclass hook runs,
     * products are regrouped by belonging name, and a full refresh is posted.
     */
    private void convertProductDetail_onDeleteClick_DeleteIt(SellGroupEntity_MPU groupEntity, OrderDetailProductEntity_MPU detailEntity)
    {
        List<OrderUseTypeDetailProduct_MPU> useTypeDetailEntities = detailEntity.getSubItems();
        if (useTypeDetailEntities != null && !useTypeDetailEntities.isEmpty())
        {
            // The use-type rows are in the data list only while the product is open; removeAll
            // does nothing for the ones that are absent.
            getData().removeAll(useTypeDetailEntities);
            //清空内部数据
            if (detailEntity.getSubItems() != null && !detailEntity.getSubItems().isEmpty())
            {
                for (OrderUseTypeDetailProduct_MPU useTypeEntity : detailEntity.getSubItems())
                    for (ProductUnit unit : useTypeEntity.getUnits())
                    {
                        // Counts are zeroed before onOrderDetailProductDeleted is called, so the
                        // hook sees the product with zero quantities.
                        unit.setProductCount("0");
                    }
            }
        }
        // The product must leave both the data list and the group's sub-items; otherwise it would
        // reappear the next time the group is opened.
        getData().remove(detailEntity);
        groupEntity.removeSubItem(detailEntity);
        onOrderDetailProductDeleted(detailEntity);
        mFragment.mShowByProductBelongMode.groupByBelongName();
        notifyDataSetChangedSafety();
    }

    private void convertUseTypeDetail(final BaseViewHolder holder, final MultiItemEntity item)
    {
        OrderUseTypeDetailProduct_MPU useTypeEntity = (OrderUseTypeDetailProduct_MPU) item;
        // Walks up two levels: a use-type row's parent is its product row, and that row's parent
        // is the group header.
        OrderDetailProductEntity_MPU detailEntity = (OrderDetailProductEntity_MPU) getItem(getParentPosition(item));
        SellGroupEntity_MPU groupEntity = (SellGroupEntity_MPU) getItem(getParentPosition(detailEntity));
        // setGone shows the top line on every use-type row except the first under its product;
        // with the product at 7, row 8 hides the line and row 9 shows it.
        holder.setGone(R.id.topLine, holder.getAdapterPosition() != getParentPosition(item) + 1);

        convertUseTypeDetail_UseType(holder, useTypeEntity, detailEntity, groupEntity);
        convertUseTypeDetail_Units(holder, useTypeEntity, detailEntity, groupEntity);
        convertUseTypeDetail_Remark(holder, useTypeEntity);
    }

    /**
     * The remark field appears only when the lessee enables remarks for sell detail rows, and it
     * writes into useTypeEntity as the user types.
     */
    private void convertUseTypeDetail_Remark(BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity)
    {
        if (CM01_LesseeCM.isNeedShowRemark4SellDetail())
        {
            holder.getView(R.id.layoutRemark).setVisibility(View.VISIBLE);
            TextView etRemark = holder.getView(R.id.etRemark);
            // The previous watcher is kept in the view's tag so it can be removed before setText;
            // otherwise filling a recycled view would write this text into the remark of the row
            // it showed before.
            TextWatcher tw = (TextWatcher) etRemark.getTag();
            if (tw != null)
            {
                etRemark.removeTextChangedListener(tw);
            }
            etRemark.setText(useTypeEntity.getRemark());
            tw = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    useTypeEntity.setRemark(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            };
            etRemark.setTag(tw);
            etRemark.addTextChangedListener(tw);
        }
        else
        {
            holder.getView(R.id.layoutRemark).setVisibility(View.GONE);
        }
    }

    /**
     * Binds one package unit: its label, its price editor, its count editor and the plus and minus
     * buttons. index and productUnitViews are passed on to the price propagation; the use-type
     * "05" path passes -1 and null, so no other unit view is touched.
     */
    private void convertUseTypeDetail_Unit(final BaseViewHolder holder, final View unitView,
                                           final OrderDetailProductEntity_MPU detailEntity,
                                           final SellGroupEntity_MPU groupEntity,
                                           final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                           final ProductUnit unit,
                                           final int index,
                                           @Nullable final View[] productUnitViews
    )
    {
        ((TextView) unitView.findViewById(R.id.txvUnit)).setText(String.format("%s:", TextUtils.valueOfNoNull(unit.getProductUnit())));
        {
            TextView txvLabel = unitView.findViewById(R.id.txvLabel1);
            PriceEditView edtPrice = unitView.findViewById(R.id.edtPrice);
            // DuiJiang products show no price. The listener is removed before the text is forced
            // to 0, so the change is not written back into the unit.
            if (OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(detailEntity.getStockStatus()))
            {
                txvLabel.setVisibility(View.INVISIBLE);
                edtPrice.setVisibility(View.INVISIBLE);
                edtPrice.setOnPriceChangeListener(null);
                edtPrice.setEnablePriceLimit(false);
                edtPrice.setEnabled(false);
                edtPrice.setPriceTextNoNotify("0");
            }
            else
            {
                txvLabel.setVisibility(View.VISIBLE);
                // Use-type key "10" gets its own string label; every other key takes its label
                // from C042.
                txvLabel.setText("10".equals(useTypeEntity.getUseTypeKey())
                        ? TextUtils.getString(R.string.z6083)
                        : C042.getUseTypePriceLabel(useTypeEntity.getUseTypeKey()));
                edtPrice.setVisibility(View.VISIBLE);
                edtPrice.setProductName(unit.getProductName());
                // The price can be edited only when the use-type row has a valid, non-gift price
                // and candEdit holds. Otherwise the price is shown read-only, or forced to 0 when
                // the row has no such price.
                if (useTypeEntity.isHadValidPriceAndNotGiftTypeOfVOL())
                {
                    boolean candEdit = !OrderVOLStockStatusHelper.isStockStatusOfTeJia(useTypeEntity.getStockStatus())
                            && !OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(useTypeEntity.getStockStatus())
                            && !"10".equals(useTypeEntity.getUseTypeKey())
                            && OrderVOLPriceManager.isEnableProductUnitEditPrice(unit);
                    if (candEdit)
                    {
                        // For the LinQi TeJia use type only the unit's own limit flag enables the
                        // price range. For other use types the range also requires a valid
                        // non-gift price and isNotTeJiaAndNeedCtrlPrice.
                        if (OrderVOLUseTypeHelper.isLinQiTejiaUseType(useTypeEntity.getStockStatus(), useTypeEntity.getUseTypeKey()))
                        {
                            edtPrice.setEnablePriceLimit(unit.isEnablePriceLimits());
                        }
                        else
                        {
                            edtPrice.setEnablePriceLimit(unit.isEnablePriceLimits()
                                    && useTypeEntity.isHadValidPriceAndNotGiftTypeOfVOL()
                                    && useTypeEntity.isNotTeJiaAndNeedCtrlPrice());
                        }
                        // Bounds that cannot be parsed fall back to 0 through obj2double's
                        // default.
                        edtPrice.setMaxPrice(Utils.obj2double(unit.getMaxPrice(), 0));
                        edtPrice.setMinPrice(Utils.obj2double(unit.getMinPrice(), 0));
                        edtPrice.setEnabled(true);
                        // The current price is set without notifying, and before the new listener
                        // is attached, so binding does not trigger a price change.
                        edtPrice.setPriceTextNoNotify(OrderVOLPriceManager.NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getProductPrice())));
                        // Each edit stores the formatted price, recomputes this unit's profit,
                        // carries the price down to the smaller package, and refreshes every row
                        // except this one, so the editor being typed in is not rebound.
                        edtPrice.setOnPriceChangeListener(price -> {
                            unit.setProductPrice(OrderVOLPriceManager.NumberUtils.getPrice(price));
                            ((TextView) unitView.findViewById(R.id.txvInfo3)).setText(convertUseTypeDetail_Unit_getProfit(unit));
                            convertUseTypeDetail_Unit_refreshOtherUnitPrice(useTypeEntity.getUnits(), unit, unit.getProductPrice(), index, productUnitViews);
                            notifyDataSetChangedExceptMe(holder.getAdapterPosition());
                        });
                    }
                    else
                    {
                        edtPrice.setOnPriceChangeListener(null);
                        edtPrice.setEnablePriceLimit(false);
                        edtPrice.setEnabled(false);
                        edtPrice.setPriceTextNoNotify(OrderVOLPriceManager.NumberUtils.getPrice(TextUtils.valueOfNoNull(unit.getProductPrice())));
                    }
                }
                else
                {
                    edtPrice.setOnPriceChangeListener(null);
                    edtPrice.setEnablePriceLimit(false);
                    edtPrice.setEnabled(false);
                    edtPrice.setPriceTextNoNotify("0");
                }
            }
        }

        EditTextEx2 edtCount = unitView.findViewById(R.id.edtCount);
        // The tag combines the product ID, stock status and use type, which gives each count field
        // an identity that survives recycling.
        edtCount.setTag(OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(useTypeEntity));
        // All earlier watchers are dropped before setText, so rebinding a recycled view does not
        // push this count into the unit it showed before.
        edtCount.clearAllTextChangedListener();
        edtCount.setText(OrderVOLPriceManager.NumberUtils.getInt(TextUtils.valueOfNoNull(unit.getProductCount())));
        edtCount.addTextChangedListener(convertUseTypeDetail_getCountTextWatcher(holder, detailEntity, groupEntity,
                useTypeEntity, unit, edtCount));
        // When the field gains focus and holds a value that parses to 0, the text is cleared so
        // the user can type a fresh number; "0" becomes empty, "3" is kept.
        edtCount.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (!hasFocus)
            {
                return;
            }
            EditTextEx2 et = (EditTextEx2) v;
            if (Utils.obj2int(et.getText().toString().trim(), 0) == 0)
            {
                et.setText("");
            }
        });
        unitView.findViewById(R.id.btnMinus).setOnClickListener(v -> {
            // Hiding the keyboard and clearing focus first stops the focus listener from emptying
            // the field mid-step.
            SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
            // The new text goes through the count watcher, which validates it and stores it in the
            // unit. The count stops at 0: 3 becomes 2, and 0 stays 0.
            int count = Utils.obj2int(edtCount, 0);
            if (count > 0)
            {
                count--;
                edtCount.setText(String.valueOf(count));
                edtCount.setSelection(edtCount.getText().toString().length());
            }
        });
        unitView.findViewById(R.id.btnPlus).setOnClickListener(v -> {
            SoftKeyboardUtils.hideAndClearFocus(mContext, holder.getConvertView());
            // The step up also passes through the watcher, which may put the old count back when
            // plan or stock limits reject it.
            edtCount.setText(String.valueOf(Utils.obj2int(edtCount, 0) + 1));
            edtCount.setSelection(edtCount.getText().toString().length());
        });
    }

    /**
     * Profit is the unit price minus its cost price, computed by MathUtils.subtract and formatted
     * by getPrice.
     */
    private CharSequence convertUseTypeDetail_Unit_getProfit(ProductUnit unit)
    {
        return OrderVOLPriceManager.NumberUtils.getPrice(MathUtils.subtract(unit.getProductPrice(), unit.getCostPrice()));
    }

    /**
     * Carries a price edit down from the largest package to the next smaller one. An SKU unit has
     * nothing below it, and a unit with a bigger package is a middle level, so both stop early.
     * The price and the editor text of the smaller unit are updated, and any exception is logged.
     */
    private void convertUseTypeDetail_Unit_refreshOtherUnitPrice(List<ProductUnit> productUnitList,
                                                                  ProductUnit currentUnit,
                                                                  String currentUnitPrice,
                                                                  int currentUnitIndex,
                                                                  @Nullable View[] productUnitViews)
    {
        //修改其它包装的价格
        try
        {
            if (currentUnit.isSku())
            {
                //当前就是最小包装,不需要更新给其它包装
                return;
            }
            else if (currentUnit.isHaveBiggerPackage())
            {
                LogEx.w(TAG, "refreshOtherUnitPrice", "当不是SKU,又有大包装时,说明是中包装,ABC暂没有多级包装,所以先不支持",
                        currentUnit.getProductID(), currentUnit.getProductName(), currentUnit.getProductUnit());
                return;
            }
            // Units are keyed by package level as a string, so the next smaller unit sits under
            // the current level minus one; level 2 looks up "1".
            Map<String/*packageLevel*/, ProductUnit> map = ProductUnitEntity.Dao.getPackageLevelAndUnitMap(productUnitList);
            int currentPackageLevel = currentUnit.getPackageLevelAsInt();
            ProductUnit smallerUnit = map.get(String.valueOf(currentPackageLevel - 1));
            if (smallerUnit == null)
            {
                LogEx.w(TAG, "refreshOtherUnitPrice", currentUnit.getProductName(), currentPackageLevel,
                        "理论上不是SKU就应该有对应小包装,结果居然找不到对应的小包装,已忽略后续执行");
                return;
            }
            // The smaller unit's price is the current price divided by the current unit's convert
            // ratio; a price of 24 with ratio 12 gives 2 before getPrice formats it.
            String upPrice = OrderVOLPriceManager.NumberUtils.getPrice(MathUtils.divide(currentUnitPrice, currentUnit.getConvertRatio()));
            smallerUnit.setProductPrice(upPrice);

            //刷新UI
            if (productUnitViews != null)
            {
                View smallerUnitView = productUnitViews[currentUnitIndex + 1];//小包装固定在当前单位的后面一个view
                PriceEditView edtPrice = smallerUnitView.findViewById(R.id.edtPrice);
                // The smaller editor is updated without notifying, so its own listener does not
                // fire and start another cascade.
                edtPrice.setPriceTextNoNotify(upPrice);
            }
        }
        catch (Exception ex)
        {
            LogEx.e(TAG, "refreshOtherUnitPrice", "currentUnit=", currentUnit, "price=", currentUnitPrice, ex);
        }
    }

    private void convertUseTypeDetail_Units(BaseViewHolder holder, OrderUseTypeDetailProduct_MPU useTypeEntity,
                                            OrderDetailProductEntity_MPU detailEntity, SellGroupEntity_MPU groupEntity)
    {
        // Only three unit slots exist and the loop stops at three, so units past the third are
        // never shown.
        View[] productUnitViews = new View[]{
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2)};
        // For use-type "05", only the unit whose SKU equals its product ID is bound and shown, and
        // it is bound without an index or slot array, so price propagation does not touch other
        // views.
        final boolean isUseType05 = "05".equals(useTypeEntity.getUseTypeKey());
        for (int i = 0; i < 3; i++)
        {
            View view = productUnitViews[i];
            if (useTypeEntity.getUnits().size() > i)
            {
                //使用类型为05时只显示最小包装
                if (isUseType05)
                {
                    ProductUnit unit = useTypeEntity.getUnits().get(i);
                    if (unit.getSKU().equals(unit.getProductID()))
                    {
                        convertUseTypeDetail_Unit(holder, view, detailEntity, groupEntity, useTypeEntity, unit, -1, null);
                        view.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        view.setVisibility(View.GONE);
                    }
                }
                else
                {
                    convertUseTypeDetail_Unit(holder, view, detailEntity, groupEntity, useTypeEntity, useTypeEntity.getUnits().get(i), i, productUnitViews);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void convertUseTypeDetail_UseType(final BaseViewHolder holder, final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                              final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity)
    {

        // The use-type name is styled by key, and its click listener is cleared before anything
        // else, so a recycled view from the sell group keeps no delete action in another group.
        TextView useTypeName = holder.getView(R.id.tvUseType);
        C042.setTextViewStyleByUseTypeKey(mContext, useTypeName, useTypeEntity.getUseTypeKey());

        useTypeName.setText(useTypeEntity.getUseTypeName());
        useTypeName.setOnClickListener(null);
        // Only in the sell group does tapping the use-type name offer to delete that use-type row
        // after confirmation.
        if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()))
        {
            useTypeName.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    new AlertDialog.Builder(mContext).setTitle(useTypeEntity.getUseTypeName())
                            .setMessage(R.string.label_info_DeleteEnsure)
                            .setNegativeButton(R.string.label_cancel, null)
                            .setPositiveButton(R.string.label_ok, new OnNoRepeatDialogClickListener()
                            {
                                @Override
                                public void onClickEx(DialogInterface dialog, int which)
                                {
                                    deleteUseTypeDetail(detailEntity, useTypeEntity.getUseTypeKey());
                                }
                            })
                            .show();
                }
            });
        }

        ((TextView) holder.getView(R.id.txvInfo)).setText(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() == 2 ?
                showProductInfoAsOneLineTextBesideUseType(useTypeEntity, detailEntity, groupEntity)
                : null);
    }

    /**
     * Creates the count watcher for one unit. It parses the new text, with 0 for empty or
     * non-numeric input. It enforces the plan count outside the sell group and checks the result
     * against stock. It stores the accepted value or puts the previous count back.
     */
    @NonNull
    private TextWatcher convertUseTypeDetail_getCountTextWatcher(final BaseViewHolder holder, final OrderDetailProductEntity_MPU detailEntity, final SellGroupEntity_MPU groupEntity, final OrderUseTypeDetailProduct_MPU useTypeEntity, final ProductUnit unit, final EditTextEx2 edtCount)
    {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Empty
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                int value = Utils.obj2int(s.toString(), 0);
                if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()))
                {
                    checkProductStock(value);
                }
                else
                {
                    // Outside the sell group the count may not exceed the planned count; with a
                    // plan of 5, typing 5 is checked further, while typing 8 restores the old
                    // count and shows a toast.
                    if (Utils.obj2int(unit.getProductPlanCount(), 0) >= value)
                    {
                        checkProductStock(value);
                    }
                    else
                    {
                        // The watcher is detached while the old text is put back and then
                        // re-attached, so the restore does not re-enter afterTextChanged.
                        edtCount.clearAllTextChangedListener();
                        edtCount.setText(unit.getProductCount());

                        edtCount.setSelection(edtCount.getText().toString().length());
                        edtCount.addTextChangedListener(this);

                        ToastEx.show(mFragment.getString(R.string.label_info_ExceedGuantityGoods));
                    }
                }
            }

            // Holds the value checks that follow the plan-count rule: DuiJiang snapping to a
            // multiple, then the stock check, then storing the count and refreshing.
            private void checkProductStock(int value)
            {
                if (OrderVOLStockStatusHelper.isStockStatusOfDuiJiang(detailEntity.getStockStatus()))
                {
                    // Price info is keyed by product ID joined with stock status; a missing entry
                    // only logs, and the typed value goes on unchanged.
                    final LinkedHashMap<String/*pid+status*/, OrderVOLPriceManager.PriceInfo> priceInfo = OrderVOLPriceManager.getProductIDStatusAndPriceInfoMap(detailEntity.getCustomerId());
                    OrderVOLPriceManager.PriceInfo info = priceInfo.get(unit.getProductID() + detailEntity.getStockStatus());
                    if (info == null)
                    {
                        LogEx.w(TAG, "兑奖模式,设置倍数递增的新数量 checkProductStock 时获取不到对应的产品信息", unit.getProductID(), detailEntity.getStockStatus());
                    }
                    else
                    {
                        // 增加时向上取整到倍数,减少时向下取整到倍数
                        boolean isIncOrDec = value > unit.getProductCountAsInt();
                        // Counts snap to multiples of Factor and never go below 0. Example with
                        // Factor 6: going up from 6, typing 7 gives ceil(7/6)=2, so 12. Going down
                        // from 12, typing 11 gives floor(11/6)=1, so 6, and typing 6 keeps 6.
                        int newValue = Math.max((int) (isIncOrDec ? Math.ceil((double) value / info.Factor) : Math.floor((double) value / info.Factor)) * info.Factor, 0);
                        // The text is rewritten only when snapping changed the value, with the
                        // watcher detached so the rewrite does not fire it again.
                        if (value != newValue)
                        {
                            LogEx.i(TAG, "兑奖模式,设置倍数递增的新数量", "用户输入数量=", value,
                                    "倍数递增后新数量=", newValue, "倍数=", info.Factor);
                            edtCount.clearAllTextChangedListener();
                            edtCount.setText(String.valueOf(newValue));
                            edtCount.setSelection(edtCount.getText().toString().length());
                            edtCount.addTextChangedListener(this);
                            value = newValue;
                        }
                    }
                }
                // The stock check is skipped when the config switch is off or when the use-type
                // key is "10". Otherwise changeUseCount gets the old count and the new value, and
                // a false result shows a message and puts the old count back.
                if ((CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("OrderVOLMainStockIsNotEnoughTip", true)) && !"10".equals(useTypeEntity.getUseTypeKey())
                        && !net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager.changeUseCount(mFragment.getCustomerID(),
                        unit, useTypeEntity.getStockStatus(), unit.getProductCountAsInt(), value))
                {
                    MessageUtils.showOkMessageBox(mContext, TextUtils.getString(R.string.h1044), unit.getProductName());
                    edtCount.clearAllTextChangedListener();
                    edtCount.setText(unit.getProductCount());
                    edtCount.setSelection(edtCount.getText().toString().length());
                    edtCount.addTextChangedListener(this);
                    return;
                }
                // The count is stored as a string. Every row except this one is refreshed, and
                // this row's one-line info text is rebuilt in place.
                unit.setProductCount(String.valueOf(value));
                notifyDataSetChangedExceptMe(holder.getAdapterPosition());
                ((TextView) holder.getView(R.id.txvInfo)).setText(CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() == 2 ?
                        showProductInfoAsOneLineTextBesideUseType(useTypeEntity, detailEntity, groupEntity)
                        : null);
            }
        };
    }

    /**
     * Removes every product in the group whose SKU-and-status key appears in deletedIds. Nothing
     * happens when either list is null or empty. Regrouping and refreshing happen once after the
     * loop. The refresh is not posted, so callers must be on the UI thread.
     */
    public void delete(final SellGroupEntity_MPU groupEntity, final List<String> deletedIds)
    {
        if (groupEntity.getSubItems() != null && !groupEntity.getSubItems().isEmpty()
                && deletedIds != null && !deletedIds.isEmpty())
        {
            // The loop runs over a copy because removeSubItem changes the group's own sub-item
            // list during the loop.
            final List<OrderDetailProductEntity_MPU> detailEntities = new ArrayList<>(groupEntity.getSubItems());
            for (OrderDetailProductEntity_MPU detailEntity : detailEntities)
            {
                if (!deletedIds.contains(detailEntity.getSKUAndStatusAsKey()))
                {
                    continue;
                }
                List<OrderUseTypeDetailProduct_MPU> useTypeDetailEntities = detailEntity.getSubItems();
                if (useTypeDetailEntities != null && !useTypeDetailEntities.isEmpty())
                {
                    getData().removeAll(useTypeDetailEntities);
                    //清空内部数据
                    if (detailEntity.getSubItems() != null && !detailEntity.getSubItems().isEmpty())
                    {
                        for (OrderUseTypeDetailProduct_MPU useTypeEntity : detailEntity.getSubItems())
                        {
                            for (ProductUnit unit : useTypeEntity.getUnits())
                            {
                                unit.setProductCount("0");
                            }
                        }
                    }
                }
                getData().remove(detailEntity);
                groupEntity.removeSubItem(detailEntity);
                onOrderDetailProductDeleted(detailEntity);
            }
            mFragment.mShowByProductBelongMode.groupByBelongName();
            notifyDataSetChanged();
        }
    }

    /**
     * Called after a product has been removed from the data list and its group, with every
     * use-type unit count already zeroed.
     */
    protected abstract void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU detailProduct);

    /**
     * Removes the first use-type row whose key matches, null-safe through TextUtils.equals. Its
     * counts are zeroed, it leaves both the product and the data list, and a refresh is posted.
     */
    private void deleteUseTypeDetail(OrderDetailProductEntity_MPU product, String useType)
    {
        List<OrderUseTypeDetailProduct_MPU> useTypeList = product.getSubItems();
        if (useTypeList != null && useTypeList.size() > 0)
        {
            for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : useTypeList)
            {
                if (android.text.TextUtils.equals(useType, useTypeDetailProduct.getUseTypeKey()))
                {
                    // 清空数量
                    for (ProductUnit unit : useTypeDetailProduct.getUnits())
                    {
                        unit.setProductCount(0);
                    }
                    product.removeSubItem(useTypeDetailProduct);
                    getData().remove(useTypeDetailProduct);
                    notifyDataSetChangedSafety();
                    // The break is required: the row was just removed from the list being
                    // iterated, so continuing the loop would run into a changed list.
                    break;
                }
            }
        }
    }

    /**
     * Returns one entry per configured use type, in configured order, checked when the product
     * already has a row with that key; the product's keys that are not configured do not appear.
     */
    private List<UseTypeEntity> getHadUseTypeList(OrderDetailProductEntity_MPU product)
    {
        List<String> mHadUseTypesKeys = new ArrayList<>();
        List<OrderUseTypeDetailProduct_MPU> useTypeList = product.getSubItems();
        if (useTypeList != null && useTypeList.size() > 0)
        {
            for (OrderUseTypeDetailProduct_MPU useTypeDetailProduct : useTypeList)
            {
                mHadUseTypesKeys.add(useTypeDetailProduct.getUseTypeKey());
            }
        }

        List<UseTypeEntity> mUseTypeList = new ArrayList<>();
        for (Map.Entry<String, String> entry : getUseTypeKeyAndNameMap().entrySet())
        {
            UseTypeEntity item = new UseTypeEntity();
            item.setChecked(mHadUseTypesKeys.contains(entry.getKey()));
            item.setUseType(entry.getValue());
            item.setUseTypeKey(entry.getKey());
            mUseTypeList.add(item);
        }
        return mUseTypeList;
    }

    /**
     * The first call picks the VOL2 key list when the fragment's work template ID is in the
     * enabled VOL2 list, otherwise the plain VOL list, and names each key with C042; later calls
     * return the cached map.
     */
    private Map<String, String> getUseTypeKeyAndNameMap()
    {
        if (mUseTypeMap.isEmpty())
        {
            if (CM01_LesseeCM.getEnableVOL2WorkTemplateIDList().contains(mFragment.getWorkTemplateID()))
            {
                for (String key : CM01_LesseeCM.getUseTypeKeyList4OrderVOL2())
                {
                    mUseTypeMap.put(key, C042.getUseTypeLongName(key));
                }
            }
            else
            {
                for (String key : CM01_LesseeCM.getUseTypeKeyList4OrderVOL())
                {
                    mUseTypeMap.put(key, C042.getUseTypeLongName(key));
                }
            }

        }
        return mUseTypeMap;
    }

    /**
     * Posts a refresh of every row except the one at index; with index 3 and 10 rows it notifies
     * range (0, 3) and range (4, 6). Nothing happens before attachment or for -1.
     */
    protected void notifyDataSetChangedExceptMe(final int index)
    {
        android.os.Handler handler = new android.os.Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mRecyclerView != null && index != -1)
                {
                    notifyItemRangeChanged(0, index);
                    notifyItemRangeChanged(index + 1, getItemCount() - (index + 1));
                }

            }
        });
    }

    /**
     * Posting the full refresh lets the current click, text or binding callback finish first,
     * since RecyclerView rejects notify calls made while it computes a layout.
     */
    protected void notifyDataSetChangedSafety()
    {
        android.os.Handler handler = new android.os.Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // The view is stored before the superclass runs, so later notify helpers can check it.
        mRecyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Scrolls the given row to the top of the list, with offset 0. Nothing happens for a null
     * item, before attachment, or with a layout manager that is not linear.
     */
    public void scrollToPositionWithOffsetSafety(@Nullable MultiItemEntity item)
    {
        if (item != null)
        {
            if (mRecyclerView != null)
            {
                if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)
                {
                    // The scroll is posted, so it runs after any pending layout has placed the
                    // rows.
                    mRecyclerView.postDelayed(() -> ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(getData().indexOf(item), 0), 0);
                }
            }
        }
    }

    private void showProductInfoAsList(final BaseViewHolder holder,
                                       final SellGroupEntity_MPU groupEntity,
                                       final OrderDetailProductEntity_MPU detailEntity)
    {
        // Display mode 1 shows the per-unit info block on the product row and moves deletion to
        // ivDelete. Every other mode hides the block and keeps imgDelete; mode 2 puts its info on
        // the use-type row instead.
        if (CM01_LesseeCM.getProductOtherInfoDisplayMode4Sell() != 1)
        {
            holder.getView(R.id.layoutInfo1).setVisibility(View.GONE);
            holder.getView(R.id.imgDelete).setVisibility(View.VISIBLE);
            return;
        }
        holder.getView(R.id.layoutInfo1).setVisibility(View.VISIBLE);
        holder.getView(R.id.imgDelete).setVisibility(View.GONE);
        View[] productUnitViews = new View[]{
                holder.getView(R.id.layoutProductUnit0),
                holder.getView(R.id.layoutProductUnit1),
                holder.getView(R.id.layoutProductUnit2)};
        // All three fillers set the visibility of the same three slot views from the same unit
        // list, so they hide and show the same slots.
        convertProductDetail_ProductInfo(productUnitViews, groupEntity, detailEntity);
        convertProductDetail_StockInfo(productUnitViews, detailEntity);
        convertProductDetail_AiInfo(productUnitViews, detailEntity);
        holder.getView(R.id.ivDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                convertProductDetail_onDeleteClick(groupEntity, detailEntity);
            }
        });
    }

    /**
     * Builds the one-line HTML shown beside a use type in display mode 2. It has up to three
     * parts: a stock part, a label with per-unit suggested prices or planned owed counts, and an
     * AI count part. The parts are joined with the lessee's spacing characters and rendered
     * through Html.fromHtml.
     */
    private CharSequence showProductInfoAsOneLineTextBesideUseType(final OrderUseTypeDetailProduct_MPU useTypeEntity,
                                                                   final OrderDetailProductEntity_MPU detailEntity,
                                                                   final SellGroupEntity_MPU groupEntity)
    {
        // The suggested price appears only when the use-type row has a valid, non-gift price and
        // the lessee enables recommended retail prices.
        boolean isShowPrice = useTypeEntity.isHadValidPriceAndNotGiftTypeOfVOL() && CM01_LesseeCM.isNeedShowRecommendedRetailPrice();
        StringBuilder sb = new StringBuilder();
        sb.append("<font color=\"#787878\">");
        // In the sell group the label is empty when prices are hidden; other groups always get the
        // owed-goods label.
        sb.append(SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()) ? (isShowPrice ? TextUtils.getString(R.string.label_text_SuggestionPrice) : "")
                : TextUtils.getString(R.string.label_text_OweGoods));
        sb.append("</font>");

        boolean isHadAI = detailEntity.isHadAiOcrCount();
        StringBuilder sbAI = new StringBuilder();
        if (isHadAI)
        {
            sbAI.append("<font color=\"red\">");
            sbAI.append("AI");
            sbAI.append("</font>");
            sbAI.append("<font color=\"#787878\">");
            sbAI.append("数量:");//TODO: use string
            sbAI.append("</font>");
        }

        StringBuilder sbStock = new StringBuilder();
        sbStock.append("<font color=\"#787878\">");
        sbStock.append(TextUtils.getString(R.string.s1280));
        sbStock.append("</font>");

        final boolean isUseType05 = "05".equals(useTypeEntity.getUseTypeKey());
        List<ProductUnit> mProductUnitList = detailEntity.getUnits();
        for (int i = 0; i < mProductUnitList.size(); i++)
        {
            ProductUnit productUnit = mProductUnitList.get(i);
            // For use-type "05" only the SKU unit adds stock text, but the price, AI and
            // owed-count parts below still add an entry for every unit.
            if (isUseType05)
            {
                if (productUnit.getSKU().equalsIgnoreCase(productUnit.getProductID()))
                {
                    if (OrderVOLPriceManager.isEnable())
                    {
                            sbStock.append(OrderVOLPriceManager.getStockDisplayHtmlInfo(
                                    mFragment.getCustomerID(), productUnit.getProductID(),
                                    productUnit.getProductUnit(), useTypeEntity.getStockStatus(),false));
                    }
                    else
                    {
                        sbStock.append("-");
                    }
                }
            }
            else
            {
                if (OrderVOLPriceManager.isEnable())
                {
                        sbStock.append(OrderVOLPriceManager.getStockDisplayHtmlInfo(
                                mFragment.getCustomerID(), productUnit.getProductID(),
                                productUnit.getProductUnit(), useTypeEntity.getStockStatus(), false));
                }
                else
                {
                    sbStock.append("-");
                }
            }


            // The sell group adds a price and an AI count per unit; other groups add the planned
            // owed count and unit name instead.
            if (SellGroupEntity_MPU.GROUP_TAG_SELL.equals(groupEntity.getSubTitle()))
            {
                //第一组
                if (isShowPrice)
                {
                    sb.append("<font color=\"#323232\">");
                    sb.append(OrderVOLPriceManager.NumberUtils.getPrice(productUnit.getSuggestionPrice()));
                    sb.append("</font>");
                    sb.append("<font color=\"#787878\">");
                    sb.append("元");//TODO: use string
                    sb.append("</font>");
                }
                if (isHadAI)
                {
                    sbAI.append("<font color=\"#323232\">");
                    sbAI.append(OrderVOLPriceManager.NumberUtils.getInt(detailEntity.getProductUnitIdAndAiOcrCount(productUnit.getProductID())));
                    sbAI.append("</font>");
                    sbAI.append("<font color=\"#787878\">");
                    sbAI.append(TextUtils.valueOfNoNull(productUnit.getProductUnit()));
                    sbAI.append("</font>");
                }
            }
            else
            {
                //第二组
                sb.append("<font color=\"#323232\">");
                sb.append(OrderVOLPriceManager.NumberUtils.getInt(productUnit.getProductPlanCount()));
                sb.append("</font>");
                sb.append("<font color=\"#787878\">");
                sb.append(TextUtils.valueOfNoNull(productUnit.getProductUnit()));
                sb.append("</font>");
            }
        }
        // The AI part follows the label and price part, separated by the lessee's spacing
        // characters when that part is not empty.
        if (isHadAI && sbAI.length() > 0)
        {
            if (sb.length() > 0)
            {
                sb.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            sb.append(sbAI);
        }
        // The stock part comes first only when OrderVOLPriceManager is enabled; otherwise only the
        // label, price and AI parts are rendered.
        if (OrderVOLPriceManager.isEnable())
        {
            return Html.fromHtml(sbStock.append(CM01_LesseeCM.getUnitSpaceChars()).append(sb).toString());
        }
        return Html.fromHtml(sb.toString());
    }
}
