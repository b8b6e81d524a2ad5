/*
 * Runs a sell-order page inside a visit work step, with an expandable list of two groups: the sell
 * list (m销售清单GroupEntity) and the group owned by the QianHuo helper. initData loads the list at
 * view creation from saved state, history auto-fill or a HongChong restore. After that, items
 * arrive through the search bar, barcode scans, AI recognition, a history-fill button and
 * suggested-order pages. The sell group, the sku-plus-status key list and the scanned-SKU holder
 * are shared with the search bar and the adapter, so every add or delete must keep them in
 * agreement. Adapter change observers recompute totals from scratch, and onSave writes the list,
 * totals and remark back to the state manager.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.WeakRunnable;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NumberFormatUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.SoftKeyboardUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v003v.component.PhotoTakerNoScrollGridView;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS320_BlockEntity;
import net.fentalio.vsfa.v104v.work.WorkBaseScanFragment;
import net.fentalio.vsfa.v104v.work.cpr.CprStockCountManager;
import net.fentalio.vsfa.v104v.work.cpr.MianFenGuaMianAiOcrManager;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSuggestManager;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSuggestWebActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Manager;
import net.fentalio.vsfa.v121v.ai.AI_OCR_Result;
import net.fentalio.vsfa.v121v.ai.AI_OCR_StateManager;
import net.fentalio.vsfa.v121v.ai.OnAiOcrSuccessListener;
import net.fentalio.vsfa.v129v.jmlmp.SellCountWithAiCountLimitRatioManager;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;
import net.fentalio.vsfa.v132v.promotion.PromotionManager;

/**
 * Generic parameter ties this fragment to SellManager_MPU, which getStateManager() returns. That
 * manager is where the sale list, totals, remark, order type and scanned SKUs are persisted
 * between page switches.
 */
@SuppressWarnings("SameParameterValue")
public class SellFragment_MPU extends WorkBaseScanFragment<SellManager_MPU>
{
    private static final String TAG = "SellFragment_MPU";
    private PhotoTakerNoScrollGridView mPhotoTaker;
    /**
     * Per use type, category and unit count accumulator, cleared and rebuilt on every totals
     * refresh; its print info is stored with the order and its display string fills the
     * total-count label.
     */
    protected final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    /**
     * Only assigned in initView_ShiFen; null before the view is built, in which case getOrderType
     * reports "01".
     */
    @Nullable
    private CheckBox ckbShiFen;
    /**
     * SKUs that entered the list by barcode scan; restored from and saved back to the state
     * manager, cleared by delete-all, and filled during HongChong restore for detail rows whose
     * source type is "1".
     */
    protected final ScannedSkuHolder mScannedSkuHolder = new ScannedSkuHolder();
    /**
     * Keys of the form SKU + stock status for each product already in the sell list, used to
     * reject duplicates (AI recognition and SelectProductActivity receive it) and counted for the
     * PX label; the search bar receives this same instance, so both sides see each change.
     */
    private final ArrayList<String> mSelectedProductSkuAndStatusList = new ArrayList<>();
    /**
     * Root group of the sell list; its sub items are OrderDetailProductEntity_MPU rows, each
     * holding use-type rows, each holding units with count and price.
     */
    private final SellGroupEntity_MPU m销售清单GroupEntity = new SellGroupEntity_MPU(SellGroupEntity_MPU.GROUP_TAG_SELL);
    /**
     * Constructed with the same group entity and key list as this fragment, so products it adds
     * land directly in the shared sell group.
     */
    private final SellFragment_SearchBar_MPU mSearchBar = new SellFragment_SearchBar_MPU(this, m销售清单GroupEntity, mSelectedProductSkuAndStatusList);
    private final SellFragment_QianHuo_MPU mQianHuo = new SellFragment_QianHuo_MPU(this);
    private RecyclerView mListView;
    private SellAdapter_MPU mListAdapter;
    /**
     * Set only when the second fill config is "02" or "03"; stays null otherwise, which is why
     * initView_FillLastSalesButton_refreshButtonState checks it before use.
     */
    @Nullable
    private TextView btnReOrder;
    /**
     * Used only to turn a product's belong key into a display name when grouping AI recognition
     * counts.
     */
    private final ProductPinLeiOrFenLeiEntity.Dao mPinLeiDAO = new ProductPinLeiOrFenLeiEntity.Dao(VSfaApplication.getInstance());
    /**
     * SKU to product lookup limited to what this customer may be sold; any SKU missing here is
     * reported as not found by the restore, history-fill and AI paths.
     */
    private Map<String,ProductSKUEntity> mProductSkuAndProductEntityMap;
    private EditText edtOrderMark;
    private View mOrderRemarkLayoutView;
    /**
     * Sum of count times price over both groups, rebuilt by refresh各种统计金额DataOnly; only positive
     * counts on priced, non-gift use types contribute.
     */
    private BigDecimal mTotalAmount = BigDecimal.ZERO;
    /**
     * Returns "02" only when the ShiFen checkbox exists and is ticked, otherwise "01"; saved as
     * the order type in onSave and in the HongChong restore.
     */
    @NonNull
    public String getOrderType(){
        return ckbShiFen != null && ckbShiFen.isChecked() ? "02" : "01";
    }
    public Map<String,ProductSKUEntity> getProductSkuAndProductEntityMap(){
        return mProductSkuAndProductEntityMap;
    }
    public SellFragment_SearchBar_MPU getSearchBar()
    {
        return this.mSearchBar;
    }


    /**
     * Lazily loads stock-status keys from the SQL resource on first call and caches them; the list
     * order becomes the rank used by the StockStatus sort.
     */
    public ArrayList<String> getStatusKeyList(){
        if(mStatusKeyList==null)
        {
            mStatusKeyList = new ArrayList<>(
                    DBHelper.getStringMap(
                            DBHelper.getCursor(R.string.sql_get_stock_statu_keys))
                            .keySet());
        }
        return mStatusKeyList;
    }
    /**
     * Null until getStatusKeyList first runs; only read through that method.
     */
    private @Nullable ArrayList<String> mStatusKeyList = null;

    /**
     * Data must be ready before the view is built, because initView_List adds m销售清单GroupEntity to
     * the adapter and expands it immediately.
     */
    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        initData();
        return initView(inflater, container);
    }


    /**
     * Fills the sell list in priority order: saved state first, history auto-fill only when
     * nothing was saved, then an extra HongChong restore on top when in modify mode.
     */
    private void initData() {
        this.mProductSkuAndProductEntityMap = new ProductSKUEntity.Dao(getContext()).getAllSkuAndEntityMap(getCustomerID(),getProductCustomerGroupIdDownloaded());
        // Passes the SKU map through a lessee-config filter that may drop some products; every
        // later lookup uses the filtered map.
        this.mProductSkuAndProductEntityMap = CM01_LesseeCM.isEnableJmlMpSellYp_removeYpProductList(this.mProductSkuAndProductEntityMap);
        List<OrderDetailProductEntity_MPU> savedSubItems = getStateManager().getSaleDataAndDetail();
        if(!savedSubItems.isEmpty()){
            m销售清单GroupEntity.setSubItems(savedSubItems);
        }else if(CM01_LesseeCM.getDefaultFillConfig4Sell().isAutoFillMode())
        {
            m销售清单GroupEntity.setSubItems(initData_getHistorySaleDataAndDetail());
        }
        // Rebuilds the duplicate-check keys from whatever list was loaded, so a restored item
        // cannot be added a second time from search or scan.
        if(m销售清单GroupEntity.getSubItems() != null){
            for (OrderDetailProductEntity_MPU entityT : m销售清单GroupEntity.getSubItems()) {
                mSelectedProductSkuAndStatusList.add(entityT.getSKU()+entityT.getStockStatus());
            }
        }
        mQianHuo.initData(getStateManager());
        mScannedSkuHolder.restoreAllFromOther(getStateManager().getScannedSkuHolder());
        // Runs after saved state is restored, so restored HongChong rows are merged into any rows
        // already present through the getDetail and getUseType lookups.
        if (isHongChongModifyMode()) {
            initData_Restore4HongChongModify();
        }
    }

    /**
     * Rebuilds the sell list from the stored sale note (MS31 with type "01" for this visit) and
     * its detail rows (TS09), reserving stock for each count. Problems are collected into one
     * message box instead of stopping the loop. It then saves the same fields onSave writes,
     * except that the sale number comes from the stored note.
     */
    public void initData_Restore4HongChongModify() {
        MS31_SaleNoteEntity ms31 = new MS31_SaleNoteEntity.DAO(getContext()).getItemByVisitId4HongChong("01",getVisitRecordID());
        if(null==ms31)
        {
            LogEx.d(TAG, "Restore4HongChong", "没有获取到MS31数据,已忽略执行");
            return;
        }
        List<TS09_SaleNoteDetailEntity> ts09List = new TS09_SaleNoteDetailEntity.DAO(getContext()).getListByMs31Id(ms31.getTID());
        if(ts09List.isEmpty())
        {
            LogEx.w(TAG, "Restore4HongChong", "有主表MS31数据,子表TS09却为空", "Ms31Id=", ms31.getTID());
            return;
        }
        // Per-call caches that merge TS09 rows onto one detail per SKU+status and one use-type row
        // per product, status and use type. Two TS09 rows for the same product, status and use
        // type with counts 2 and 3 therefore end up as one unit with count 5 if stock allows.
        Map<String, OrderDetailProductEntity_MPU> mSkuAndStatusDetailMap = new HashMap<>();
        Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap=new HashMap<>();
        StringBuilder sbError = new StringBuilder();
        int errorCount = 0;
        for(TS09_SaleNoteDetailEntity ts09 : ts09List)
        {
            String productTid = ts09.getProductID();
            String stockStatus = ts09.getStockSatus();
            String useTypeKey = ts09.getUseTypeKey();
            // The SKU is derived from the product ID, and skuAndStatus is that SKU followed by the
            // stock status, matching the key format of mSelectedProductSkuAndStatusList.
            int count = Utils.obj2int(ts09.getCount());
            String sku = ProductSKUEntity.Dao.getSkuByTid(productTid);
            String skuAndStatus = sku + stockStatus;
            ProductSKUEntity product = getProductSkuAndProductEntityMap().get(sku);
            // Rows whose product is not sellable to this customer are skipped and numbered in the
            // error text with their barcode and count.
            if(null==product){
                LogEx.w(TAG, "Restore4HongChong", "无法通过SKU找到对应产品信息", "productTid=", productTid,"stockStatus=", stockStatus, "useTypeKey=", useTypeKey, "count=", count, "ms31.Id=", ms31.getTID(), "ts09.Id=", ts09.getTID(), "BarCode=", ts09.getBarCode());
                sbError.append(++errorCount).append(".条码:").append(ts09.getBarCode()).append(" 数量:").append(count).append(" 的产品无法找到对应的产品信息!").append('\n');
                continue;
            }
            OrderDetailProductEntity_MPU productEntityDetail = initData_Restore4HongChongModify_getDetail(skuAndStatus, product, stockStatus, mSkuAndStatusDetailMap);
            OrderUseTypeDetailProduct_MPU useTypeEntityDetail = initData_Restore4HongChongModify_getUseType(productEntityDetail, useTypeKey, mPidStatusUseTypeAndDetailMap);
            useTypeEntityDetail.setRemark(ts09.getRemark());
            // Units are looked up by the TS09 product ID; a miss is only logged, with no entry in
            // the user-facing error list.
            ProductUnit unit = useTypeEntityDetail.getUnit(ts09.getProductID());
            if(null==unit)
            {
                LogEx.w(TAG, "Restore4HongChong", "通过TS09产品ID去拿Unit信息时居然拿不到!", "sku=", sku, "ts09.TID=", ts09.getTID(), "productID=", ts09.getProductID(), "stockStatus=", stockStatus, "count=", count, "useType.Units=", useTypeEntityDetail.getUnits().size(), "mProductSkuAndProductEntityMap.Size=", mProductSkuAndProductEntityMap.size(), "mPidStatusUseTypeAndDetailMap.Size=", mPidStatusUseTypeAndDetailMap.size());
                continue;
            }
            unit.setProductPrice(ts09.getPrice());
            // changeUseCount is asked to move reserved stock from the unit's current count to the
            // new total; when it refuses, the unit keeps its old count, 0 for a fresh row, and the
            // shortage is reported.
            int oldCount = unit.getProductCountAsInt();
            int newCount = oldCount+count;
            if(StockOperationPresentation_MPU.getInstance().changeUseCount(sku, stockStatus, productTid, oldCount, newCount))
            {
                unit.setProductCount(newCount);
            }else
            {
                LogEx.w(TAG, "Restore4HongChong", "库存不足,则以数量0的方式恢复到界面", "productTid=", productTid, "stockStatus=", stockStatus, "useTypeKey=", useTypeKey, "oldCount=", oldCount, "newCount=", newCount, "ms31.Id=", ms31.getTID(), "ts09.Id=", ts09.getTID(), "SKUName=", product.getSKUName());
                sbError.append(++errorCount).append(".").append(product.getSKUName()).append(" 的产品库存不足,无法恢复上次数量").append(count).append(unit.getProductUnit()).append('\n');
            }
            // Source type "1" rows are re-registered in the scanned holder.
            if("1".equals(ts09.getSourceType()))
            {
                mScannedSkuHolder.add(sku);
            }
        }
        // Totals are recomputed before saving so the stored total amount and total info match the
        // restored counts; the DataOnly variant is used because the views may not exist yet during
        // initData.
        refresh各种统计金额DataOnly();
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());
        mQianHuo.onSave(getStateManager());
        getStateManager().setScannedSkuHolder(mScannedSkuHolder);
        getStateManager().setSaleNumber(ms31.getSaleNumber());
        getStateManager().setOrderType(getOrderType());
        if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
            getStateManager().setRemark(TextUtils.valueOfNoNull(ms31.getRemark()));
        }
        getStateManager().setTotalAmount(NumberFormatUtils.getPrice(mTotalAmount));
        getStateManager().setTotalInfo(mTotalInfo.getPrintInfo());

        LogEx.i(TAG, "Restore4HongChong", "恢复完毕", "Ms31Id=", ms31.getTID(), "子表TS09数量=", ts09List.size(), "mTotalAmount=", mTotalAmount, "销售.size=", m销售清单GroupEntity.getSubItems() == null?-1:m销售清单GroupEntity.getSubItems().size() , "还货.size=", mQianHuo.getGroupEntity().getSubItems() == null?-1:mQianHuo.getGroupEntity().getSubItems().size());
        // The error box is shown only after everything has been saved, so a partial restore is
        // still persisted.
        if(sbError.length()>0)
        {
            LogEx.w(TAG, "Restore4HongChong", "销售单部分数据无法恢复", sbError);
            MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1160), sbError);
        }
    }

    /**
     * Returns the detail row for this SKU+status, creating it, appending it to the sell group and
     * caching it on first use; the key is added to the duplicate list only if absent, so a repeat
     * call never adds a second key.
     */
    private OrderDetailProductEntity_MPU initData_Restore4HongChongModify_getDetail(String skuAndStatus, ProductSKUEntity product, String stockStatus, Map<String, OrderDetailProductEntity_MPU> mSkuAndStatusDetailMap) {
        if(!mSelectedProductSkuAndStatusList.contains(skuAndStatus))
        {
            mSelectedProductSkuAndStatusList.add(skuAndStatus);
        }
        OrderDetailProductEntity_MPU detailProduct = mSkuAndStatusDetailMap.get(skuAndStatus);
        if(detailProduct == null)
        {
            detailProduct = OrderDetailProductEntity_MPU.newInstance(product, stockStatus,getCustomerID(), getProductPriceCustomerGroupdIdFinal());
            m销售清单GroupEntity.addSubItem(detailProduct);
            mSkuAndStatusDetailMap.put(skuAndStatus, detailProduct);
        }
        return detailProduct;
    }

    /**
     * Same get-or-create pattern one level down: one use-type row per key from
     * getPidStatusUseTypeAsKey, attached to the given detail and cached in the caller's map.
     */
    private OrderUseTypeDetailProduct_MPU initData_Restore4HongChongModify_getUseType(OrderDetailProductEntity_MPU detailProduct, String useTypeKey, Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap) {
        String pidStatusAndUseTypeKey = detailProduct.getPidStatusUseTypeAsKey(useTypeKey);
        OrderUseTypeDetailProduct_MPU useTypeEntityDetail = mPidStatusUseTypeAndDetailMap.get(pidStatusAndUseTypeKey);
        if(useTypeEntityDetail==null)
        {
            useTypeEntityDetail = OrderUseTypeDetailProduct_MPU.newInstance(
                    useTypeKey,
                    detailProduct,
                    getProductPriceCustomerGroupdIdFinal());
            detailProduct.addSubItem(useTypeEntityDetail);
            mPidStatusUseTypeAndDetailMap.put(pidStatusAndUseTypeKey,useTypeEntityDetail);
        }
        return useTypeEntityDetail;
    }

    /**
     * Builds rows for the customer's default-fill SKU list, skipping SKUs not in the sellable map.
     * Every row gets stock status "01" and one use-type row, and no counts are set.
     */
    @NonNull
    private List<OrderDetailProductEntity_MPU> initData_getHistorySaleDataAndDetail() {
        List<OrderDetailProductEntity_MPU> returnValue = new ArrayList<>();
        for (String sku : MS31_SaleNoteEntity.DAO.getDefaultFillProductSkuList(getCustomerID()))
        {
            ProductSKUEntity product = mProductSkuAndProductEntityMap.get(sku);
            if(null==product){
                LogEx.w(getClass().getSimpleName(), "initData_getHistorySaleDataAndDetail", "没有可售卖的库存,已忽略", "sku=", sku);
                continue;
            }
            OrderDetailProductEntity_MPU detailProduct = OrderDetailProductEntity_MPU.newInstance(product,"01",getCustomerID(), getProductPriceCustomerGroupdIdFinal());
            // Gift products get use type "02", all others "01"; the same rule is applied to
            // suggested orders.
            OrderUseTypeDetailProduct_MPU useTypeDetail = OrderUseTypeDetailProduct_MPU.newInstance(detailProduct.isGiftProductType() ? "02":"01",detailProduct,getProductPriceCustomerGroupdIdFinal());
            detailProduct.addSubItem(useTypeDetail);
            returnValue.add(detailProduct);
        }
        return returnValue;
    }

    /**
     * Inflates the page and wires each section; sections read fragment state set up by initData,
     * so this must run after it.
     */
    private View initView(LayoutInflater inflater, ViewGroup container)
    {
        View returnView = inflater.inflate(R.layout.new_work_sell, container, false);
        // The promotion-mode branch also hides the title view on top of the divider hidden in
        // WoShou mode.
        if(requireArguments().getBoolean("WoShouOrderMode"))
        {
            returnView.findViewById(R.id.vLine).setVisibility(View.GONE);
        }
        if(requireArguments().getBoolean("WORK_WITH_PROMOTION_MODE"))
        {
            returnView.findViewById(R.id.vLine).setVisibility(View.GONE);
            getView(R.id.titleView).setVisibility(View.GONE);
        }
        initView_PhotoList(returnView);
        mSearchBar.initView_SearchBar(returnView);
        initView_List(returnView);
        initView_Sort(returnView);
        initView_StatusBar(returnView);
        initView_TongJiBar(returnView);
        initView_ShiFen(returnView);
        initView_FillLastSalesButton(returnView);
        // The mask swallows every touch, so when onPageSelected_refreshReadOnlyTips shows it,
        // nothing under it can be used.
        getView(R.id.layoutMask).setOnTouchListener((v, event) -> true);
        return returnView;
    }
    /**
     * Chooses between two fill buttons. Manual-fill mode shows a confirm-then-fill button.
     * Otherwise the second fill config picks the reorder button, shown only for "02" (type 0) or
     * "03" (type 1); "01" maps to 2 and any other value maps to -1, so neither shows it.
     */
    private void initView_FillLastSalesButton(View mainView)
    {
        if(CM01_LesseeCM.getDefaultFillConfig4Sell().isManualFillMode())
        {
            TextView btnLast = mainView.findViewById(R.id.btnLast);
            btnLast.setText(TextUtils.getString(R.string.s1160));
            btnLast.setVisibility(View.VISIBLE);
            btnLast.setOnClickListener(new OnNoRepeatClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    MessageUtils.showMessageBox(getContext(), -1, null, "是否填充历史销售的产品?", R.string.label_cancel, null, R.string.label_ok, new OnNoRepeatDialogClickListener()
                    {
                        @Override
                        protected void onClickEx(DialogInterface dialogInterface, int which)
                        {
                            initView_FillLastSalesButton_onClick();
                        }
                    });
                }
            }));
        }
        else
        {
            // The switch only turns the config string into a type code; the code is used just to
            // decide whether the reorder button is wired.
            @Nullable String defaultFillConfig = CM01_LesseeCM.getDefaultFillConfig4Sell2();
            int type = 0;
            switch (defaultFillConfig) {
                case "01": {
                    type = 2;
                    break;
                }
                case "02": {
                    type = 0;
                    break;
                }
                case "03": {
                    type = 1;
                    break;
                }
                default: {
                    type = -1;
                    break;
                }
            }

            if(type == 0||type == 1)
            {
                btnReOrder = mainView.findViewById(R.id.btnMore);
                btnReOrder.setText(TextUtils.getString(R.string.s1136));
                btnReOrder.setOnClickListener(new OnNoRepeatClickListener(v -> {
                    Intent intent = new Intent(requireContext(), VehicleOrderSuggestWebActivity.class);
                    intent.putExtra("url",
                            ServerConfig.getWebServiceUrl(
                                    "/H5/Module/SaleNoteHistory/SaleNoteHistory.dist/#/pages/index/index",
                                    getCustomerID())
                                    + "&CustomerName=" + getCustomerName()
                                    + "&reordermode=" + CM01_LesseeCM.getDefaultFillConfig4Sell2());
                    // The history web page returns its choice as a suggested-order result, handled
                    // by initView_FillLastSalesButton_onGetResultListener.
                    startActivityForResult(intent, initView_FillLastSalesButton_onGetResultListener());
                }));

                // Initial visibility only; later changes come from
                // initView_FillLastSalesButton_refreshButtonState each time the adapter reports a
                // change.
                if(is销售清单Empty())
                {
                    LogEx.i(TAG, "已显示再来一单");
                    btnReOrder.setVisibility(View.VISIBLE);
                }else
                {
                    LogEx.i(TAG, "再来一单", "销售清单不为空,无需再显示");
                    btnReOrder.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Refuses to fill when the sell list already has items, showing a message instead. Otherwise
     * it replaces the list with history rows, registers their keys, toasts how many were added and
     * re-sorts, which also refreshes the adapter.
     */
    private void initView_FillLastSalesButton_onClick(){
        //判断销售清单是否为空，不为空则弹出提示框
        if(!is销售清单Empty()){
            MessageUtils.showOkMessageBox(getActivity(), TextUtils.getString(R.string.h1161), TextUtils.getString(R.string.h1207));
            return;
        }
        m销售清单GroupEntity.setSubItems(initData_getHistorySaleDataAndDetail());
        for (OrderDetailProductEntity_MPU entityT : m销售清单GroupEntity.getSubItems())
            mSelectedProductSkuAndStatusList.add(entityT.getSKU()+entityT.getStockStatus());
        ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1421), m销售清单GroupEntity.getSubItems().size()));
        initView_Sort_onSortClick_sortSync(null);
    }

    /**
     * Adapts the web page's result into onPageSelected_onGetAutoOrderInfo, the same path used by
     * automatic fill.
     */
    @NonNull
    private AvoidOnActivityResultListener initView_FillLastSalesButton_onGetResultListener() {
        return new VehicleOrderSuggestManager.OnVehicleOrderSuggestListener() {
            @Override
            protected void onVehicleOrderSuggest(AutoOrderBaseManager.SuggestedInfo suggestedInfo) {
                onPageSelected_onGetAutoOrderInfo(suggestedInfo);
            }
        };
    }

    /**
     * Keeps the reorder button visible only while the sell list is empty; applies to the same "02"
     * and "03" configs that created the button.
     */
    private void initView_FillLastSalesButton_refreshButtonState(boolean isEmptyOrderList)
    {
        @Nullable String defaultFillConfig = CM01_LesseeCM.getDefaultFillConfig4Sell2();
        switch (defaultFillConfig) {
            case "02":
            case "03":
                if (btnReOrder != null) {
                    btnReOrder.setVisibility(isEmptyOrderList ? View.VISIBLE : View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the adapter and registers two change observers. The first manages the remark footer,
     * the empty view, the AI button and the reorder button. The second recomputes totals. Groups
     * are added only after the first observer is registered.
     */
    private void initView_List(final View mainView)
    {
        mListAdapter = new SellAdapter_MPU(SellFragment_MPU.this,mQianHuo)
        {
            @Override
            protected void onGroupExpanded(SellGroupEntity_MPU groupEntity)
            {
                // Keeps only one group open: opening the sell group collapses the QianHuo group,
                // and opening any other group collapses the sell group.
                if(groupEntity.getSubTitle().equals(SellGroupEntity_MPU.GROUP_TAG_SELL))
                {
                   mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
                }
                else
                {
                    mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
                }
            }

            // Frees the SKU+status key so the product can be added again after deletion.
            @Override
            protected void onOrderDetailProductDeleted(OrderDetailProductEntity_MPU item)
            {
                mSelectedProductSkuAndStatusList.remove(item.getSKU()+item.getStockStatus());
            }
        };
        // Restores the saved remark text into the lazily built remark view before the footer is
        // attached.
        if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
//        通过getStateManager中的getRemark恢复备注
        getOrderRemarkView().setText(getStateManager().getRemark());
        }
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver(){
            @Override
            public void onAnythingChanged() {
                if (mListAdapter == null) return;
                boolean isEmptyOrderList = is销售清单Empty();
                boolean isEmptyQianHuo = mQianHuo.isEmpty();


                if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
                    // The remark footer is needed whenever either group has items;
                    // hasRemarkViewInside checks the footer layout so the view is never added
                    // twice.
                    boolean hasRemarkViewInside = mListAdapter.getFooterLayoutCount() > 0 && mListAdapter.getFooterLayout().indexOfChild(getOrderRemarkLayoutView()) > -1;
                    boolean needShowRemarkView = isEmptyOrderList && isEmptyQianHuo ? false : true;
                    if (needShowRemarkView) {
                        if (!hasRemarkViewInside) {
                            // The observer unregisters itself around the footer change, because
                            // adding or removing a footer notifies the adapter and would otherwise
                            // re-enter this callback.
                            mListAdapter.unregisterAdapterDataObserver(this);
                            mListAdapter.addFooterView(getOrderRemarkLayoutView());
                            mListAdapter.registerAdapterDataObserver(this);
                        }
                    } else {
                        if (hasRemarkViewInside) {
                            mListAdapter.unregisterAdapterDataObserver(this);
                            mListAdapter.removeFooterView(getOrderRemarkLayoutView());
                            mListAdapter.registerAdapterDataObserver(this);
                        }
                    }
                }

                boolean isEmpty = isEmptyOrderList && isEmptyQianHuo;
                mainView.findViewById(R.id.ll_vehicle_empty).setVisibility(isEmpty?View.VISIBLE:View.GONE);
                mSearchBar.setAiButtonBigVisibility(isEmptyOrderList && isEmptyQianHuo ? View.VISIBLE:View.GONE);//图像识别的大按钮,仅当销售清单和还货清单都为空的时候才显示
                initView_FillLastSalesButton_refreshButtonState(isEmptyOrderList);
            }
        });
        // The sell group is always present; the QianHuo group is added only when it already has
        // items, and mQianHuo.onPageSelected receives the adapter for later changes.
        mListAdapter.getData().add(m销售清单GroupEntity);
        if(!mQianHuo.isEmpty()){
            mListAdapter.getData().add(mQianHuo.getGroupEntity());
        }
        mListAdapter.expandAll(mListAdapter.getParentPosition(m销售清单GroupEntity),false,false);
        // Registered after the initial data is in place; every adapter notification from here on
        // rebuilds the totals.
        mListAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver()
        {
            @Override
            public void onAnythingChanged()
            {
                refresh各种统计金额();
            }
        });

        mListView = mainView.findViewById(R.id.rv_work_list);
        mListView.setAdapter(mListAdapter);

    }

    /**
     * The photo strip is off unless the config key enables it, with a default that depends on
     * build flags and a dealer check; when on, the stub is inflated and the divider hidden.
     */
    private void initView_PhotoList(View returnView) {
        boolean enablePhotoList = CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("EnableShowSellPhotoList",
                (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP());
        if(!enablePhotoList) return;
        returnView.findViewById(R.id.vLine).setVisibility(View.GONE);
        final ViewStub viewStub = returnView.findViewById(R.id.layoutPhoto);
        // The inflate listener is set before the stub becomes visible, since making it visible
        // performs the inflation that fires it.
        viewStub.setOnInflateListener((stub, inflated) -> initView_PhotoListNow(inflated));
        viewStub.setVisibility(View.VISIBLE);
    }
    private void initView_PhotoListNow(View photoListLayoutView) {
        mPhotoTaker = photoListLayoutView.findViewById(R.id.photo_taker);
        mPhotoTaker.setAvoidOnActivityResultStarter(mFragment);
        // Both the take-photo action and a tap on a photo start AI recognition instead of the
        // default behaviour; returning true marks the event as handled.
        mPhotoTaker.setOnNeedTakePhotoListener(() -> {
            onAiOcrClick();
            return true;
        });
        mPhotoTaker.setOnPhotoItemClick((topHelper, photoItem, clickType) -> {
            onAiOcrClick();
            return true;
        });
        initView_PhotoList_refreshImageListFromAi();
    }

    /**
     * Shows the photos from the last AI recognition stored for this visit (type 2) and resizes the
     * grid; a no-op when the photo strip is off.
     */
    private void initView_PhotoList_refreshImageListFromAi() {
        if(mPhotoTaker==null) return;
        mPhotoTaker.setTakedPhotoList(AI_OCR_StateManager.newVisitStateInstance(requireContext(), getVisitRecordID(), 2).getLastOcrPhotos());
        initView_PhotoList_refreshImageSize();
    }
    /**
     * Uses large 60dp images while the photos fit in one row, then shrinks to 48dp. On the first
     * switch to 48dp the parent ScrollView scrolls to the end after 100 ms. For a 1080 px wide
     * screen at density 3, 68dp is 204 px, giving 5 columns.
     */
    private void initView_PhotoList_refreshImageSize()
    {
        if(mPhotoTaker==null) return;
        if (mPhotoTaker.getNumColumns() == -1
                || mPhotoTaker.getTakedPhotoList().size() < mPhotoTaker.getNumColumns())
        {
            int colNum = ScreenUtils.getWidthPixels() / ScreenUtils.dip2px(68);
            mPhotoTaker.setNumColumns(colNum);
            mPhotoTaker.setImageSizeOfDp(60);
        }else{
            if(mPhotoTaker.getImageSizeOfDp() != 48)
            {
                mPhotoTaker.postDelayed(() -> ((ScrollView)mPhotoTaker.getParent()).smoothScrollTo(0,Integer.MAX_VALUE),100);
            }
            mPhotoTaker.setImageSizeOfDp(48);
        }
    }

    /**
     * The ShiFen checkbox shows only when the lessee config asks for it, and is ticked when the
     * saved order type is "02".
     */
    private void initView_ShiFen(View mainView){
        ckbShiFen = mainView.findViewById(R.id.ckbShiFen);
        ckbShiFen.setVisibility(CM01_LesseeCM.isNeedShowShiFen() ? View.VISIBLE : View.GONE);
        ckbShiFen.setChecked("02".equals(getStateManager().getOrderType()));
    }

    private void initView_Sort(View mainView)
    {
        final View btnSort = mainView.findViewById(R.id.btnSort);
        btnSort.setVisibility(View.VISIBLE);
        btnSort.setOnClickListener(v -> initView_Sort_onSortClick());
    }
    /**
     * Offers time, name and stock-status sorting with the current key preselected. Choices are
     * compared by key only, and a null pick is ignored. The chosen key is saved to config before
     * re-sorting.
     */
    private void initView_Sort_onSortClick()
    {
        MessageUtils.showSingleChoiceListDialog(
                requireContext(),
                getString(R.string.info_select_sort_type),
                Arrays.asList(
                        SortTypeHelper.SORT_BY_TIME,
                        SortTypeHelper.SORT_BY_NAME,
                        SortTypeHelper.SORT_BY_STOCK_STATUS),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4Sell(), ""),
                (o1, o2) -> o1.getKey().equals(o2.getKey()),
                keyValueEntity -> {
                    if(keyValueEntity == null) return;
                    VSfaConfig.setSortTypeKey4Sell(keyValueEntity.getKey());
                    initView_Sort_onSortClick_sortSync(null);
                });
    }
    /**
     * Re-sorts both groups' sub items, collapses both groups and re-expands whichever was open
     * (the sell group if it was expanded, else QianHuo), then refreshes the adapter. The callback
     * also runs when there is nothing to sort, but not when the adapter or list is not built yet.
     */
    private void initView_Sort_onSortClick_sortSync(@Nullable Runnable afterSortedAndRefreshed)
    {
        if (mListAdapter == null || mListView == null) return;
        if (mListAdapter.getItemCount() == 0
                || !m销售清单GroupEntity.hasSubItem() && !mQianHuo.getGroupEntity().hasSubItem())
        {
            if (afterSortedAndRefreshed != null) afterSortedAndRefreshed.run();
            return;
        }
        // only sort the subItems, don't sort the groups
        m销售清单GroupEntity.setSubItems(sortItems(m销售清单GroupEntity.getSubItems()));
        mQianHuo.getGroupEntity().setSubItems(sortItems(mQianHuo.getGroupEntity().getSubItems()));

        boolean 销售清单Expanded = m销售清单GroupEntity.isExpanded();
        mListAdapter.collapseGroupEntity(m销售清单GroupEntity);
        mListAdapter.collapseGroupEntity(mQianHuo.getGroupEntity());
        // Only one group is expanded afterwards, matching the one-open rule in onGroupExpanded.
        mListAdapter.expandAll(mListAdapter.getParentPosition(销售清单Expanded? m销售清单GroupEntity: mQianHuo.getGroupEntity()),false, false);
        mListAdapter.notifyDataSetChanged();

        if(afterSortedAndRefreshed != null) afterSortedAndRefreshed.run();
    }
    /**
     * Returns a sorted copy and leaves the input list untouched; null or empty input is returned
     * as is. The sort key is read from config on every comparison.
     */
    private List<OrderDetailProductEntity_MPU> sortItems(List<OrderDetailProductEntity_MPU> items)
    {
        if(items == null || items.isEmpty()) return items;
        ArrayList<OrderDetailProductEntity_MPU> mList_销售_Sorted = new ArrayList<OrderDetailProductEntity_MPU>(items);
        // Collections.sort is stable, so the default case returning 0 keeps the existing order.
        Collections.sort(mList_销售_Sorted, (o1, o2) -> {
            switch(VSfaConfig.getSortTypeKey4Sell())
            {
                case "Time" :
                {
                    // Operands are swapped, so newer timestamps come first.
                    long aTime = o2.getTimestamp();
                    long bTime = o1.getTimestamp();
                    return aTime < bTime ? -1 : (aTime == bTime ? 0 : 1);
                }
                case "Name" :
                {
                    return String.CASE_INSENSITIVE_ORDER.compare(o1.getSKUName(),o2.getSKUName());
                }
                case "StockStatus":
                {
                    // Statuses rank by their position in getStatusKeyList; a status missing from
                    // it gets -1 and sorts first. Ties fall back to case-insensitive name order.
                    int orderCompareResult = Integer.compare(getStatusKeyList().indexOf(o1.getStockStatus()), getStatusKeyList().indexOf(o2.getStockStatus()));
                    return orderCompareResult!=0 ? orderCompareResult : String.CASE_INSENSITIVE_ORDER.compare(o1.getSKUName(),o2.getSKUName());
                }
                default:
                {
                    return 0;
                }
            }
        });
        return mList_销售_Sorted;
    }

    private void initView_StatusBar(View mainView)
    {
        refresh各种统计金额();
        // Totals are refreshed 200 ms after the soft keyboard hides, so counts typed into the list
        // are reflected; the callback receives the fragment as self and is skipped once the view
        // is gone.
        SoftKeyboardUtils.addOnKeyboardHideListener(getActivity(), new WeakRunnable<SellFragment_MPU>(this)
        {
            @Override
            public void run(@NonNull final SellFragment_MPU self)
            {
                if(self.getView() != null)
                    self.getView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            self.refresh各种统计金额();
                        }
                    }, 200);
            }
        });
    }
    /**
     * Tapping either the count label or the total count toggles the detail popup.
     */
    protected void initView_TongJiBar(final View mainView)
    {
        View.OnClickListener listener = new OnNoRepeatClickListener.OnClickListener(){
            @Override
            protected void onClickEx(View view) {
                initView_TongJiBar_toggleTotalCountDetail();
            }
        };
        mainView.findViewById(R.id.txvCountLabel).setOnClickListener(listener);
        mainView.findViewById(R.id.txvTotalCount).setOnClickListener(listener);
    }
    /**
     * The "显示中" tag on the total-count view records whether the popup is open. The popup's dismiss
     * listener calls this method again, so closing the popup by any means resets the tag and the
     * arrow icon.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail(){
        if("显示中".equals(getTextView(R.id.txvTotalCount).getTag())){
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }else{
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(getActivity()
                    , getView(R.id.bottomLine)
                    , getView(R.id.producttitle_up_line), new PopupWindow.OnDismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            initView_TongJiBar_toggleTotalCountDetail();
                        }
                    });
        }
    }
    /**
     * Treats a null sub-item list the same as an empty one.
     */
    protected boolean is销售清单Empty()
    {
        return m销售清单GroupEntity.getSubItems()==null||m销售清单GroupEntity.getSubItems().isEmpty();
    }
    /**
     * Every result goes to the search bar first; request code 3115 results with photos are then
     * appended to the photo strip, which is resized before its refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSearchBar.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 3115
                && mPhotoTaker != null
                && resultCode == Activity.RESULT_OK
                && data != null
        )
        {
            PhotoPanelArgs photoPanelArgs = PhotoPanelActivity.getPhotoPanelArgs(data);
            if(photoPanelArgs.PhotoList != null && !photoPanelArgs.PhotoList.isEmpty())
            {
                mPhotoTaker.getTakedPhotoList().addAll(photoPanelArgs.PhotoList);
                initView_PhotoList_refreshImageSize();
                mPhotoTaker.refreshPhotoList();
            }
        }
    }

    /**
     * Called once the search bar has added products: re-sorts, then scrolls to the updated item
     * and refreshes totals only after the list has been rebuilt.
     */
    public void onAddSellProductCompleted(@Nullable MultiItemEntity updatedItem)
    {
        initView_Sort_onSortClick_sortSync(()->{
            mListAdapter.scrollToPositionWithOffsetSafety(updatedItem);
            refresh各种统计金额();
            if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
                MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP();
            }
        });
    }


    /**
     * 自动识别
     */
    public void onAiOcrClick()
    {
        // Starts AI recognition for this visit's sale note. When recognition succeeds, the current
        // sell list is cleared and rebuilt from the recognized counts after a confirmation dialog.
        SoftKeyboardUtils.hide(this, getView());//防止弹出输入的键盘
        AI_OCR_Manager.startAutoOrder(this, getVisitRecordID(), getWorkTemplateID(), getWorkStepGroupID(),
                MS31_SaleNoteEntity.newEntity4Sell_getTID(getVisitRecordID()), "MS31_SaleNote",
                new OnAiOcrSuccessListener(){
                    // One product-unit DAO per recognition session, used to turn recognized
                    // product numbers into product config.
                    final ProductUnitEntity.Dao mDAO = new ProductUnitEntity.Dao();
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        initView_PhotoList_refreshImageListFromAi();
                        getStateManager().setPidAndAiCount(null);//每次返回都要清空
                        super.onActivityResult(requestCode, data);
                    }

                    @Override
                    public void onAiOcrSuccess(@NonNull AI_OCR_Result ocrResult) {
                        // The sell list is wiped before the loop, so recognition replaces the list
                        // instead of adding to it.
                        mListAdapter.convertProductDetail_onDeleteClick_DeleteItAll(m销售清单GroupEntity);
                        StringBuilder sbError = new StringBuilder();
                        Map<String,String> pidAndCount=new HashMap<>();
                        Map<String/*productBelongName*/, Integer/*count*/> productBelongNameAndCountMap = new LinkedHashMap<>();
                        List<ProductSKUStockEntity> list = new ArrayList<>(ocrResult.size());
                        int errorCount = 0;
                        // For each recognized product number: look up its config and sellable SKU,
                        // record the raw count, skip products already in the list, require some
                        // stock, then cap the counted quantity at available stock. Each failure
                        // adds a numbered HTML entry to sbError.
                        for (String productNumber : ocrResult.keySet())
                        {
                            String count = ocrResult.getString(productNumber);
                            int countAsInt = Utils.obj2int(count);
                            ProductUnitEntity productConfig = mDAO.getProductEntityByProductNumber(productNumber);
                            if (productConfig == null || TextUtils.isEmptyOrOnlyWhiteSpace(productConfig.getSKU()))
                            {
                                sbError.append(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>识别数量：<font color='#787878'><b>%s</b></font><br/>错误信息：<font color='red'>%s</font><br/><br/>"
                                        , ++errorCount, productNumber, count, productNumber + "找不到对应的产品信息"));
                                continue;
                            }
                            ProductSKUEntity product = mProductSkuAndProductEntityMap.get(productConfig.getSKU());
                            if (product == null)
                            {
                                sbError.append(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>识别数量：<font color='#787878'><b>%s</b></font><br/>错误信息：<font color='red'>%s</font><br/><br/>"
                                        , ++errorCount, productNumber, count, "找不到对应的SKU信息"));
                                continue;
                            }
                            //先记录识别后的数量
                            pidAndCount.put(productConfig.getProductID(),count);
                            // Recognized products always go in with stock status "01".
                            String stockStatus= "01";
                            String skuAndStatus = productConfig.getSKU()+ stockStatus;
                            // This check comes after the count is recorded in pidAndCount, so a
                            // skipped duplicate still has its recognized count stored.
                            if(mSelectedProductSkuAndStatusList.contains(skuAndStatus))//防止重复添加
                            {
                                continue;
                            }
                            // No stock at all means the product is reported and left out of the
                            // list.
                            if(!StockOperationPresentation_MPU.getInstance().isHadStock(productConfig.getSKU(),stockStatus))
                            {
                                sbError.append(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>产品名称：%s<br/>识别数量：<font color='#787878'><b>%s</b></font> %s<br/>错误信息：<font color='red'>%s</font><br/><br/>"
                                        , ++errorCount, productNumber, String.format("<font color='#323232'><b>%s</b></font>", productConfig.getProductName())
                                        , count, productConfig.getUnit(), "没有可用库存"));
                                continue;
                            }
                            //计入统计的数量,库存不充足时按可用库存计
                            int sellCount = countAsInt;
                            // Short stock only warns: the product is still added, and the count in
                            // the confirmation tally drops to the available amount, never below 0.
                            // For example, 10 recognized with 6 on hand counts 6.
                            if(!StockOperationPresentation_MPU.getInstance().isHadEnoughCount(productConfig.getSKU(),stockStatus, productConfig.getProductID(), 0, countAsInt))
                            {
                                sbError.append(String.format("错误序号：<font color='#787878'>%s</font><br/>产品编号：<font color='#323232'>%s</font><br/>产品名称：%s<br/>识别数量：<font color='#787878'><b>%s</b></font>" +
                                                " %s<br/>库存数量：<font color='#787878'><b>%s</b></font> %s<br/>警告信息：<font color='blue'>%s</font><br/><br/>"
                                        , ++errorCount, productNumber, String.format("<font color='#323232'><b>%s</b></font>", productConfig.getProductName()), count, productConfig.getUnit(),
                                        StockOperationPresentation_MPU.getInstance().getTotalCount4Display(productConfig.getSKU(), stockStatus, null), productConfig.getUnit(),
                                        "有库存但不充足"));
                                sellCount = Math.max(StockOperationPresentation_MPU.getInstance().getCount(productConfig.getSKU(),stockStatus,productConfig.getProductID()), 0);
                            }

                            // The recognized count is stored on the entity under a key built from
                            // the upper-cased product number, for the search bar to read when
                            // adding.
                            ProductSKUStockEntity sku = new ProductSKUStockEntity(product, stockStatus);
                            sku.setValue("AI_OCR_RESULT_COUNT" + productNumber.toUpperCase(), NumberFormatUtils.getInt(countAsInt));
                            list.add(sku);
                            // Tallies counts per product category name, in first-seen order, for
                            // the confirmation dialog.
                            String productBelongName = mPinLeiDAO.getBelongNameByBelongKey(sku.getProductBelongKey());
                            Integer tempCount = productBelongNameAndCountMap.get(productBelongName);
                            if (tempCount == null) {
                                tempCount = 0;
                            }
                            productBelongNameAndCountMap.put(productBelongName, tempCount + sellCount);
                        }
                        // Stored even when nothing could be added, so the recognized counts are
                        // always kept for this visit.
                        getStateManager().setPidAndAiCount(pidAndCount);
                        // The HTML error text is rendered with Html.fromHtml before display, and
                        // the same message is logged.
                        if(errorCount>0)
                        {
                            Spanned sbMessage = Html.fromHtml(sbError.toString());
                            LogEx.w(mFragment.getClass().getSimpleName(), "onAiOcrSuccess", "以下产品无法正常销售", sbMessage);
                            MessageUtils.showOkMessageBox(mFragment, String.format(TextUtils.getString(R.string.z1067), errorCount), sbMessage);
                        }
                        // Products are added through the search bar only after the user confirms
                        // the category summary; with nothing valid a toast is shown instead.
                        if(list.isEmpty()){
                            ToastEx.show(TextUtils.getString(R.string.info_ai_ocr_no_result));
                        }else{
                            MessageUtils.showOkMessageBox(getContext(),
                                    TextUtils.getString(R.string.h1111),
                                    ProductTotalInfoHelper.getTotalInfoDisplayString(productBelongNameAndCountMap),
                                    new OnNoRepeatDialogClickListener()
                            {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which)
                                {
                                    mSearchBar.add(list);
                                }
                            });
                        }
                    }
                });
    }
    @Override
    public boolean onBack() {
        return mSearchBar.onBack();
    }
    @Override
    public void onBarCodeScanned(@NonNull String barCode)
    {
        // Scans are ignored while a payment is pending for the last sale, the same condition that
        // shows the read-only mask.
        if(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber() != null) return;
        mSearchBar.onBarCodeScanned(barCode, mScannedSkuHolder);
    }
    /**
     * Lazily finds the remark input inside the lazily built remark footer.
     */
    private EditText getOrderRemarkView()
    {
        if(edtOrderMark == null)
        {
            edtOrderMark = getOrderRemarkLayoutView().findViewById(R.id.etOrderMark);
        }
        return edtOrderMark;
    }
    private View getOrderRemarkLayoutView()
    {
        if(mOrderRemarkLayoutView == null) {
            // Inflated against the list for layout params but not attached; the first adapter
            // observer attaches and detaches it as a footer.
            mOrderRemarkLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.remark_view, mListView, false);
            getOrderRemarkLayoutView_initViewOfDeleteAll();
        }
        return mOrderRemarkLayoutView;
    }

    /**
     * Shows the delete-all button in the remark footer when the main-server config allows it, with
     * a default based on build flags.
     */
    private void getOrderRemarkLayoutView_initViewOfDeleteAll() {
        boolean enableDeleteAll = CM01_LesseeCM.getBoolOnlyFromMainServer("EnableDeleteAllButtonOfSell",BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS);
        if(enableDeleteAll) {
            View mBtnDeleteAll = mOrderRemarkLayoutView.findViewById(R.id.btnDeleteAll);
            mBtnDeleteAll.setVisibility(View.VISIBLE);
            mBtnDeleteAll.setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {

                @Override
                protected void onClickEx(View v) {
                    MessageUtils.showQuestionMessageBox(getActivity(),
                            R.string.info_ensure_click_and_delete_all,
                            R.string.answer_no,
                            null,
                            R.string.answer_yes,
                            new OnNoRepeatDialogClickListener() {
                                @Override
                                protected void onClickEx(DialogInterface dialog, int which) {
                                    // After confirmation, empties the sell group through the
                                    // adapter, forgets scanned SKUs, refreshes the list and
                                    // recomputes totals; the QianHuo group is left as is.
                                    mListAdapter.convertProductDetail_onDeleteClick_DeleteItAll(m销售清单GroupEntity);
                                    mScannedSkuHolder.clear();
                                    mListAdapter.notifyDataSetChanged();
                                    refresh各种统计金额();
                                }
                            });
                }
            });
        }
    }
    /**
     * Totals are recomputed first so the saved amount and total info match the current counts.
     */
    @Override
    public void onSave()
    {
        refresh各种统计金额();
        getStateManager().setSaleDataAndDetail(m销售清单GroupEntity.getSubItems());
        mQianHuo.onSave(getStateManager());
        getStateManager().setScannedSkuHolder(mScannedSkuHolder);
        // Keeps an existing sale number and only creates a new serial number when none is stored
        // yet.
        getStateManager().setSaleNumber(TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(getStateManager().getSaleNumber(),VSfaConfig.getSerialNumber()));
        getStateManager().setOrderType(getOrderType());
        if(CM01_LesseeCM.isNeedShowRemark4SellTotal()) {
            getStateManager().setRemark(TextUtils.valueOfNoNull(getOrderRemarkView().getText()));
        }
        getStateManager().setTotalAmount(NumberFormatUtils.getPrice(mTotalAmount));
        getStateManager().setTotalInfo(mTotalInfo.getPrintInfo());
    }

    /**
     * Skips everything when the fragment is detached or has no view, since the label lookups need
     * the view. The data is rebuilt first, then the labels, and finally a broadcast is sent for
     * this work step.
     */
    private void refresh各种统计金额()
    {
        if(!isAdded() || getView() == null || getActivity() == null) return;
        refresh各种统计金额DataOnly();

        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(mTotalAmount));
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());

        // With the PX count enabled, the number of distinct SKU+status keys is shown and the count
        // row centred; otherwise the row is right-aligned.
        if(CM01_LesseeCM.isEnableShowTotalPXCount())
        {
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.CENTER);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setVisibility(View.VISIBLE);
            getTextView(R.id.txvPXCount).setText(TextUtils.valueOfNoNull(mSelectedProductSkuAndStatusList.size()));
        }
        else
        {
            getLinearLayout(R.id.layoutCount).setGravity(Gravity.RIGHT);
            getTextView(R.id.txvPXCountLabel).setVisibility(View.GONE);
            getTextView(R.id.txvPXCount).setVisibility(View.GONE);
        }
        PromotionManager.RefreshTotalInfoLocalBroadcast_sendBroadcast(getWorkStepId());
    }
    /**
     * Rebuilds all totals without touching views. Every counter is reset first, then both groups
     * are accumulated and saved, so totals never carry over between refreshes.
     */
    private void refresh各种统计金额DataOnly()
    {
        mTotalInfo.clear();
        getStateManager().getCprStockCountManager().resetSellBigCount();
        SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_reset();
        mTotalAmount = BigDecimal.ZERO;
        mTotalAmount = refresh各种统计金额_ByGroupEntity(mTotalAmount, m销售清单GroupEntity);
        mTotalAmount = refresh各种统计金额_ByGroupEntity(mTotalAmount, mQianHuo.getGroupEntity());

        getStateManager().setTotalAmount(NumberFormatUtils.getPrice(mTotalAmount));
        getStateManager().getCprStockCountManager().saveSellBigCount();
        SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_save(getStateManager());
    }
    /**
     * Adds each unit's amount for one group onto the running total and returns it. Every unit,
     * whatever its price or count, is still fed to the count summaries.
     */
    private BigDecimal refresh各种统计金额_ByGroupEntity(BigDecimal totalAmount, SellGroupEntity_MPU groupEntity)
    {
        if(groupEntity == null) return totalAmount;
        List<OrderDetailProductEntity_MPU> subItems = groupEntity.getSubItems();
        if(subItems == null || subItems.isEmpty()) return totalAmount;
        boolean hadValidPrice;
        for (OrderDetailProductEntity_MPU detailProduct : subItems) {
            if(detailProduct == null) continue;
            List<OrderUseTypeDetailProduct_MPU> useTypeEntities = detailProduct.getSubItems();
            if(useTypeEntities == null || useTypeEntities.isEmpty()) continue;
            for (OrderUseTypeDetailProduct_MPU useTypeEntity : useTypeEntities) {
                if(useTypeEntity.getUnits().isEmpty()) continue;
                // Price is only taken into account for use types that report a valid price and are
                // not gifts.
                hadValidPrice = useTypeEntity.isHadValidPriceAndNotGiftType();

                for (ProductUnit unit : useTypeEntity.getUnits()) {
                    BigDecimal unitAmount=BigDecimal.ZERO;
                    // A count of 3 at price 2.50 adds 7.50; a count of 0, a negative count or a
                    // count below 1 after truncation adds nothing and is recorded with price and
                    // amount 0.
                    BigDecimal unitCount = Utils.obj2BigDecimal(unit.getProductCount(), 0.0);
                    BigDecimal unitPrice = BigDecimal.ZERO;
                    if(hadValidPrice)
                    {
//                    只有当大于0的数量才参与价格的运算
                        if (unitCount.intValue() > 0)
                        {
                            unitPrice = Utils.obj2BigDecimal(unit.getProductPrice(), 0.0);
                            unitAmount = unitCount.multiply(unitPrice);
                            totalAmount = totalAmount.add(unitAmount);
                        }
                    }
                    // The count is passed as an int, so a fractional count is truncated in the
                    // summary.
                    mTotalInfo.addCountByUseTypeProductBelongKeyAndUnitName(useTypeEntity.getUseTypeKey(), unit.getProductBelongKey(), unit.getProductUnit(), Utils.obj2int(unitCount), unitPrice, unitAmount);
                    // CPR and AI-limit counters are fed here and saved by the caller after both
                    // groups are done.
                    if(CprStockCountManager.isEnable()) getStateManager().getCprStockCountManager().addSellBigCount(useTypeEntity.getUnits(), unit, unitCount);
                    SellCountWithAiCountLimitRatioManager.totalBigCountOfSell_add(unit, Utils.obj2int(unitCount));

                }
            }
        }
        return totalAmount;
    }
    /**
     * On every page switch: clear old errors, let the QianHuo helper update the adapter, then
     * sort. Once sorting is done, refresh totals, try auto-fill and update the read-only mask.
     */
    @Override
    public void onPageSelected()
    {
        super.onPageSelected();
        getStateManager().setErrorList(null);
        mQianHuo.onPageSelected(mListAdapter,is销售清单Empty());
        initView_Sort_onSortClick_sortSync(()->{
            refresh各种统计金额();
            onPageSelected_tryAutoFillOrder();
            onPageSelected_refreshReadOnlyTips();
        });
    }

    /**
     * Merges a suggested order into the sell list, using the same get-or-create helpers as the
     * HongChong restore. It reserves stock for each suggested count, reports shortages, and
     * finally sorts and refreshes totals.
     */
    private void onPageSelected_onGetAutoOrderInfo(AutoOrderBaseManager.SuggestedInfo suggestedInfo) {
        if(suggestedInfo == null)
        {
            LogEx.w(TAG, "Restore4AutoOrder", "异常情况suggestedInfo居然=null,已忽略执行");
            return;
        }
        // An empty suggestion shows a toast and changes nothing.
        if(suggestedInfo.mSkuStatusAndPidListMap.isEmpty())
        {
            LogEx.d(TAG, "Restore4AutoOrder", "获取到建议产品数量为空,已忽略执行", "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size(), "mPidStatusAndCountMap.size=", suggestedInfo.mPidStatusAndCountMap.size());
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1479));
            return;
        }
        // The caches start empty on every call, but existing rows are not in them, so a suggestion
        // for a product already listed creates a second detail row.
        Map<String, OrderDetailProductEntity_MPU> mSkuAndStatusDetailMap = new HashMap<>();
        Map<String, OrderUseTypeDetailProduct_MPU> mPidStatusUseTypeAndDetailMap=new HashMap<>();
        StringBuilder sbError = new StringBuilder();
        int errorCount = 0;
        for (Map.Entry<String, List<String>> entry : suggestedInfo.mSkuStatusAndPidListMap.entrySet())
        {
            List<String> productTidList = entry.getValue();
            // Entries with no product IDs are skipped entirely and never get a detail row.
            if(productTidList == null || productTidList.isEmpty()) {
                continue;
            }
            String skuAndStatus = entry.getKey();
            //末尾2位为库存状态
            String sku = skuAndStatus.substring(0, skuAndStatus.length() - 2);
            String stockStatus = skuAndStatus.substring(sku.length());
            ProductSKUEntity product = getProductSkuAndProductEntityMap().get(sku);
            if(null==product){
                LogEx.w(TAG, "Restore4AutoOrder", "无法通过SKU找到对应产品信息", "sku=", sku, "stockStatus=", stockStatus);
                continue;
            }
            // Use type follows the product: "02" for gift products, "01" otherwise.
            String useTypeKey = product.isGiftProductType() ? "02" : "01";
            OrderDetailProductEntity_MPU productEntityDetail = initData_Restore4HongChongModify_getDetail(skuAndStatus, product, stockStatus, mSkuAndStatusDetailMap);
            OrderUseTypeDetailProduct_MPU useTypeEntityDetail = initData_Restore4HongChongModify_getUseType(productEntityDetail, useTypeKey, mPidStatusUseTypeAndDetailMap);
            for (String productTid : productTidList)
            {
                ProductUnit unit = useTypeEntityDetail.getUnit(productTid);
                if(null==unit)
                {
                    LogEx.w(TAG, "Restore4AutoOrder", "通过TS09产品ID去拿Unit信息时居然拿不到!", "sku=", sku, "productID=", productTid, "stockStatus=", stockStatus, "useType.Units=", useTypeEntityDetail.getUnits().size(), "mProductSkuAndProductEntityMap.Size=", mProductSkuAndProductEntityMap.size(), "mPidStatusUseTypeAndDetailMap.Size=", mPidStatusUseTypeAndDetailMap.size());
                    continue;
                }
                // Counts are looked up by product ID + stock status; a missing entry converts to
                // 0.
                int count = Utils.obj2int(suggestedInfo.mPidStatusAndCountMap.get(productTid+stockStatus));
                int oldCount = unit.getProductCountAsInt();
                int newCount = oldCount+count;
                // As in the restore path, a refused stock change leaves the unit at its old count
                // and adds a numbered shortage line.
                if(StockOperationPresentation_MPU.getInstance().changeUseCount(sku, stockStatus, productTid, oldCount, newCount))
                {
                    unit.setProductCount(newCount);
                }else
                {
                    LogEx.w(TAG, "Restore4AutoOrder", "库存不足,则以数量0的方式恢复到界面", "productTid=", productTid, "stockStatus=", stockStatus, "useTypeKey=", useTypeKey, "oldCount=", oldCount, "newCount=", newCount, "SKUName=", product.getSKUName());
                    sbError.append(++errorCount).append(".").append(product.getSKUName()).append(" 的产品库存不足,无法填充建议数量").append(count).append(unit.getProductUnit()).append('\n');
                }
            }
        }
        // okCount is the total number of sell rows, including rows already present before the
        // fill, compared with the number of suggested keys to choose the toast; -1 means the
        // sub-item list is null.
        int okCount = m销售清单GroupEntity.getSubItems() == null ? -1 : m销售清单GroupEntity.getSubItems().size();
        if(okCount != suggestedInfo.mSkuStatusAndPidListMap.size())
        {
            LogEx.w(TAG, "无法完全填充所有建议订单", "okCount=", okCount, "mSkuStatusAndPidListMap.size=", suggestedInfo.mSkuStatusAndPidListMap.size());
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1196), okCount));
        }else
        {
            LogEx.i(TAG, "Restore4AutoOrder", "建议销售单填充成功", "okCount=", okCount);
            ToastEx.makeTextAndShowShort(String.format(TextUtils.getString(R.string.p1258), okCount));
        }
        if(sbError.length()>0)
        {
            LogEx.w(TAG, "Restore4AutoOrder", "填充建议销售单时出现了问题", sbError);
            MessageUtils.showOkMessageBox(requireContext(), TextUtils.getString(R.string.h1158), sbError);
        }
        // Sorting rebuilds the adapter, and totals are refreshed after it.
        initView_Sort_onSortClick_sortSync(this::refresh各种统计金额);

    }

    /**
     * Shows the mask and tip text while a payment is pending for the last sale; otherwise hides
     * the mask and sets up the action button.
     */
    private void onPageSelected_refreshReadOnlyTips() {
        if(getStateManager(MakeCollectionsManager.class).getLastPayingSaleNumber() != null) {
            LogEx.w(TAG, "refreshReadOnlyTips 请先取消付款后才能再次进行修改.SHOW_TIPS");
            getTextView(R.id.txvReadOnlyTips).setText(TextUtils.getString(R.string.z2209));
            getView(R.id.layoutMask).setVisibility(View.VISIBLE);
            getView(R.id.btnOpen).setVisibility(View.GONE);
            return;
        }
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
            MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP();
        }
        //可以进行操作
        getView(R.id.layoutMask).setVisibility(View.GONE);
        onPageSelected_refreshReadOnlyTips_showActionButton();
    }
    /**
     * The add-category button shows only when the lessee has a category white list. Its label
     * depends on which categories the MianFenGuaMian manager allows, with server text taking
     * precedence over the built-in string.
     */
    private void onPageSelected_refreshReadOnlyTips_showActionButton(){
        if(CM01_LesseeCM.getProductCategoryKeyWhiteList().isEmpty()){
            getView(R.id.btnOpen).setVisibility(View.GONE);
            getView(R.id.btnOpen).setOnClickListener(null);
            return;
        }
        if(MianFenGuaMianAiOcrManager.isEnableLimitGuaMianAndMianFen())
        {
            boolean hadGuaMian = MianFenGuaMianAiOcrManager.getInstance(getWorkTemplateID()).isHadGuaMian();
            boolean hadMianFen= MianFenGuaMianAiOcrManager.getInstance(getWorkTemplateID()).isHadMianFen();
            if(hadGuaMian && hadMianFen){
                getTextView(R.id.btnOpen).setText(VSfaI18N.getResText("AppStrAddProductCategoryKeyWhiteListGFG", TextUtils.getString(R.string.h1249,"挂面、面粉、高汤")));
            }else if(hadGuaMian){
                getTextView(R.id.btnOpen).setText(VSfaI18N.getResText("AppStrAddProductCategoryKeyWhiteListGG", TextUtils.getString(R.string.h1249,"挂面、高汤")));
            }else if(hadMianFen){
                getTextView(R.id.btnOpen).setText(VSfaI18N.getResText("AppStrAddProductCategoryKeyWhiteListMG", TextUtils.getString(R.string.h1249,"面粉、高汤")));
            }else{
                getTextView(R.id.btnOpen).setText(VSfaI18N.getResText("AppStrAddProductCategoryKeyWhiteListOnlyGaoTang", TextUtils.getString(R.string.h1249,"高汤")));
            }
        }else {
            getTextView(R.id.btnOpen).setText(VSfaI18N.getResText("AppStrAddProductCategoryKeyWhiteList", TextUtils.getString(R.string.h1249,"挂面、面粉、高汤")));
        }
        getView(R.id.btnOpen).setVisibility(View.VISIBLE);
        getView(R.id.btnOpen).setOnClickListener(new OnNoRepeatClickListener.OnClickListener()
        {
            @Override
            protected void onClickEx(View v)
            {
                LogEx.i(TAG, "用户点击了", getTextView(R.id.btnOpen).getText());
                // Opens product selection with the sellable SKU list and the current keys, so
                // already listed products can be excluded. The result comes back through
                // onActivityResult, which passes every result to the search bar.
                Intent intent = SelectProductActivity.getStartIntent(
                        mFragment.getContext()
                        ,getCustomerID()
                        ,WoShouManager.getCouldSelectSkuList4SellOfNormal(SellFragment_MPU.this)
                        ,mSelectedProductSkuAndStatusList
                        ,7
                        ,getProductCustomerGroupIdDownloaded());
                WoShouManager.initStartSelectProductActivityIntent(SellFragment_MPU.this, intent);
                mFragment.startActivityForResult(intent, SellFragment_SearchBar_MPU.REQUEST_CODE_SELECT_PRODUCT);
            }
        });

    }

    /**
     * Asks the auto-order manager whether to fill this customer's order; any suggestion is
     * delivered to onPageSelected_onGetAutoOrderInfo.
     */
    private void onPageSelected_tryAutoFillOrder() {
        if(BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS){
            MS320_BlockEntity.DAO.is新四合一OfCurrentDealer4JMLMP();
        }
        AutoOrderManager4Sell.tryAutoFill(this,getCustomerID(),this::onPageSelected_onGetAutoOrderInfo);
    }

    /**
     * When leaving the page, the collections work step is told that sell data may have changed,
     * identified by this step's title.
     */
    @Override
    public void onPageUnSelected()
    {
        super.onPageUnSelected();
        getStateManager(MakeCollectionsManager.class).whenOnRelatedWorkStepDataMaybeChanged(getWorkStepTitle());
    }

}
