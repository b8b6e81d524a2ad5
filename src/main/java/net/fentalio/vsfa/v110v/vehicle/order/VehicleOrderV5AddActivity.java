/*
 * Runs the screen that creates or edits a vehicle order: a customer, an owning person, an optional
 * outbound warehouse, a requested delivery date, a remark and a list of product rows, each keyed
 * by SKU plus stock status. Header values live in the mUserInputedData Bundle so they survive
 * recreation. Rows live in mSelectedSkuStatusAndNodeMap as tree nodes whose children carry
 * per-use-type counts and prices. Rows come from text search, the product picker or barcode scans;
 * sortAndRefresh reorders the map and feeds SellEditorAdapter, whose observers recompute the
 * totals. Saving turns the rows into a JSON product list, checks it and posts it to the order save
 * action, while edit mode first loads the existing bill on a background task.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.DateTimePicker2;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.EOperationPermissions;
import net.fentalio.vsfa.v001v.common.InterfaceDownCustomer;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;
import net.fentalio.vsfa.v001v.common.SortTypeHelper;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v002v.entity.WareHouseEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView.NLevelTreeNode;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListNearbyFromSelectModeActivity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v104v.work.sell.SellEditorAdapter;
import net.fentalio.vsfa.v104v.work.sell.SellEditorAdapterListener;
import net.fentalio.vsfa.v104v.work.sell.SellEditorDialog;
import net.fentalio.vsfa.v104v.work.sell.SellEditorSkuStatusModel;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter_MPU;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the scanner callback, so barcodes from the scan button and from the camera both
 * arrive in onBarCodeScanned.
 */
public class VehicleOrderV5AddActivity extends VSfaBaseActivity implements ScanHelper.OnBarCodeScannedListener {
    private static final String TAG = "VehicleOrderV5Add";
    /**
     * Keys into mUserInputedData. Most hold strings; the warehouse key holds ContentValues and the
     * dialog key holds a boolean.
     */
    private static final String KEY_STR_ORDER_NUMBER = "OrderNumber";
    private static final String KEY_STR_CUS_NAME = "CustomerName";
    private static final String KEY_STR_CUS_ID = "CustomerID";
    private static final String KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED = "ProductCustomerGroupIdDownloaded";
    private static final String KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED = "PriceCustomerGroupIdDownloaded";
    /**
     * Holds the chosen warehouse's ContentValues. When the key is absent no warehouse is chosen,
     * and isNeedCtrlStockCount then turns stock checks off.
     */
    private static final String KEY_BDL_出货仓库 = "WarehouseID";
    private static final String KEY_STR_BELONG_ACCOUNT_ID = "AccountID";
    private static final String KEY_STR_BELONG_PERSON_ID = "PersonID";
    private static final String KEY_STR_BELONG_PERSON_NAME = "PersonName";
    /**
     * Holds the requested delivery date as yyyy-MM-dd text. It is sent as REQDeliverDate when the
     * order is saved.
     */
    private static final String KEY_STR_期望配送日期 = "REQDeliverDate";
    /**
     * Written by onSave2Server_getNeedSaveProductInfoList each time the product list is built, and
     * read when the request is posted, so the build must come first.
     */
    private static final String KEY_STR_TOTAL_SUM = "TotalSum";
    /**
     * Set only in edit mode, from the bill's IsVehicleSale flag being "1". It decides whether
     * save-and-audit asks for an assignment type.
     */
    private static final String KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG = "IsNeedShowZhiPaiDialog";
    /**
     * The single store for header input. onSaveInstanceState saves it whole and the restore path
     * puts it back.
     */
    private Bundle mUserInputedData = new Bundle();
    private SearchResultAdapter_MPU<ProductSKUEntity> mSearchResultAdapter;
    private SellEditorAdapter mAdapter;
    private List<WareHouseEntity> mWareHouseNameList;
    private ProductUnitEntity.Dao mProductUnitEntityDao;
    /**
     * Pricing for the current customer, loaded lazily by getCustomerProductPricing and set back to
     * null whenever the customer or its downloaded price group changes.
     */
    private Map<String, RS10_ProductPrice_CustomerGroupEntity> mCustomerProductPricing;
    /**
     * Read lazily from the Intent extra "TID". A non-blank value puts the screen in edit mode and
     * is sent as the bill TID on save.
     */
    private String mNeedEditBillTid;

    /**
     * Keys are the SKU followed by the stock-status key, as built by sku + stockStatusKey in
     * getCount. Insertion order is display order, which sortAndRefresh rewrites. Each node's
     * children are use-type nodes tagged with a SellEditorUseTypeModel holding counts and prices
     * per unit product ID.
     */
    protected final LinkedHashMap<String, NLevelTreeNode> mSelectedSkuStatusAndNodeMap = new LinkedHashMap<>();
    /**
     * Key is the last SKU whose stock status was picked in the scan dialog and value is that
     * status, so later scans of the same SKU reuse it without asking.
     */
    private final KeyValueEntity mOnBarCodeScannedLastSkuAndDefaultStockStatusMap = new KeyValueEntity();
    /**
     * Sums row counts by product-belong key and unit name for the totals bar and its detail view.
     */
    private final ProductTotalInfoHelper mTotalInfo = new ProductTotalInfoHelper();
    private final ProductSKUEntity.Dao mSkuDao = new  ProductSKUEntity.Dao(VSfaApplication.getInstance());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_order_v5_add);
        initData();
        initView();
        if(savedInstanceState == null){
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid())) {
                onCreate_WhenOnEditMode();
            } else {
                onCreate_WhenOnAddMode();
            }
        } else {
            onCreate_WhenOnRestoreMode(savedInstanceState);
        }
    }

    private void onCreate_WhenOnRestoreMode(Bundle savedInstanceState) {
        // Replaces the whole bundle with the saved one. If it comes back null, getUserInputedData
        // creates an empty bundle on the next call.
        mUserInputedData = savedInstanceState.getBundle("mUserInputedData");
        getTextView(R.id.txvCustomerName).setText(getUserInputedData().getString(KEY_STR_CUS_NAME));
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        WareHouseEntity wareHouseEntity = getSelectedWareHouseEntity();
        getTextView(R.id.txvWarehouseName).setText(wareHouseEntity == null ? null : wareHouseEntity.getWarehouseName());
        // The date text comes from its own saved key, not from the bundle copy, so it matches what
        // the view showed when state was saved.
        getTextView(R.id.txvDate).setText(savedInstanceState.getString(KEY_STR_期望配送日期));
    }

    private void onCreate_WhenOnEditMode() {
        // Loads the bill off the UI thread behind a progress dialog. Every view change is sent
        // back through publishProgress.
        new ParallelAsyncTask4CpuWithDialog(this, TextUtils.getString(R.string.h1323)) {
            VehicleOrderV5DetailModel detailModel;

            @Override
            protected Boolean doInBackground_ProcessIt() throws Exception {
                detailModel = new VehicleOrderV5DetailModel();
                // The model is filled from the activity's arguments, which carry the bill being
                // edited.
                detailModel.initModelAsync(BundleHelper.getArgs(VehicleOrderV5AddActivity.this));
                LogEx.i(TAG, "编辑模式", "BillId=", detailModel.getBillTid(), detailModel.getBill() == null ? null : detailModel.getBill().CustomerName, detailModel.getBill() == null ? null : detailModel.getBill().TotalSum);
                // Keeps the bill's own order number, so saving updates that number instead of
                // generating a new one.
                getUserInputedData().putString(KEY_STR_ORDER_NUMBER, detailModel.getBill().OrderNumber);

                // The rows' prices are the bill customer's, so its ID is known before they are built.
                getUserInputedData().putString(KEY_STR_CUS_ID, detailModel.getApiResponseData().OrderNote.CustomerID);
                // Cleared first because addSkuStatusList2NodeList appends use-type children to
                // nodes that already exist. Rebuilding without clearing would duplicate each row's
                // use types.
                mSelectedSkuStatusAndNodeMap.clear();
                // Rows are built with the bill's saved counts and prices.
                // getCustomerProductPricing loads pricing here for the customer ID stored just
                // above.
                addSkuStatusList2NodeList(detailModel.getSelectedProductSkuAndStatusList(), detailModel.getSelectedSkuAndStockStatusModelListMap(getCustomerProductPricing()));
                // When the customer is below the current user, its local group IDs are used and
                // the header is filled at once. Otherwise the group IDs are downloaded first, and
                // the rows are rebuilt before onOk runs.
                if (!CustomerEntity.CustomerDao.isBelowCurrentUser(detailModel.getApiResponseData().OrderNote.CustomerID)) {
                    requestGroupIdOnline(detailModel.getApiResponseData().OrderNote.CustomerID);
                } else {
                    publishProgress(this::onOk);
                }
                return true;
            }

            // Runs on the UI thread. It fills the header from the order note, then locks the
            // customer, person and warehouse fields by disabling them, removing their click
            // listeners and clearing their drawables, so an edited bill keeps those values.
            private void onOk()
            {
                VehicleOrderV5DetailModel.OrderNote note = detailModel.getApiResponseData().OrderNote;
                getUserInputedData().putBoolean(KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG, "1".equals(note.IsVehicleSale));
                LogEx.i(TAG, "是否需要选择指派类型=", note.IsVehicleSale);
                getTextView(R.id.txvTitle).setText(String.format(TextUtils.getString(R.string.z1149), note.OrderNumber));

                // Stored again from the note, together with the name, because the save request
                // reads both from the bundle.
                getUserInputedData().putString(KEY_STR_CUS_ID, note.CustomerID);
                getUserInputedData().putString(KEY_STR_CUS_NAME, note.CustomerName);
                getTextView(R.id.txvCustomerName).setText(note.CustomerName);
                getTextView(R.id.txvCustomerName).setHint(null);
                getTextView(R.id.txvCustomerName).setEnabled(false);
                getTextView(R.id.txvCustomerName).setOnClickListener(null);
                getTextView(R.id.txvCustomerName).setCompoundDrawables(null, null, null, null);
                getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, note.AccountID);
                getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, note.PersonID);
                getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, note.PersonName);

                getTextView(R.id.txvBelongPerson).setText(note.PersonName);
                getTextView(R.id.txvBelongPerson).setHint(null);
                getTextView(R.id.txvBelongPerson).setEnabled(false);
                getTextView(R.id.txvBelongPerson).setOnClickListener(null);
                getTextView(R.id.txvBelongPerson).setCompoundDrawables(null, null, null, null);

                getTextView(R.id.txvWarehouseName).setHint(null);
                getTextView(R.id.txvWarehouseName).setEnabled(false);
                getTextView(R.id.txvWarehouseName).setOnClickListener(null);
                getTextView(R.id.txvWarehouseName).setCompoundDrawables(null, null, null, null);

                // The date is used only when it has at least ten characters, and only its first
                // ten (the yyyy-MM-dd part) are kept, so a value with a time part shows as a plain
                // date.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(detailModel.getBill().REQDeliverDate) && detailModel.getBill().REQDeliverDate.length() >= 10) {
                    getTextView(R.id.txvDate).setText(detailModel.getBill().REQDeliverDate.substring(0, 10));
                }
                // Stored from the view rather than from the bill, so the bundle holds exactly what
                // is displayed, including the case where the bill date was skipped above.
                getUserInputedData().putString(KEY_STR_期望配送日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));
                getTextView(R.id.edtRemark).setText(detailModel.getRemark());

                // A bill warehouse must be found in the local warehouse list. If it is not, an
                // error box is shown and the method returns without loading stock or calling
                // sortAndRefresh.
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(note.WarehouseID)) {
                    WareHouseEntity wareHouseEntity = getWareHouseEntityById(note.WarehouseID);
                    if (wareHouseEntity == null) {
                        MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1086), String.format(TextUtils.getString(R.string.z1125), note.WarehouseName, note.WarehouseID), true);
                        return;
                    } else {
                        setSelectedWareHouseEntity(wareHouseEntity);
                        getTextView(R.id.txvWarehouseName).setText(wareHouseEntity.getWarehouseName());
                        // The shared stock presentation is set up for this screen before
                        // refreshWarehouseStock fills it. That call ends in sortAndRefresh, which
                        // shows the rows.
                        StockOperationPresentation_MPU.initSingleInstance("VehicleOrderV5Add");
                        refreshWarehouseStock();
                    }
                } else {
                    // Without a warehouse there is no stock to fetch, so the rows are sorted and
                    // shown straight away.
                    sortAndRefresh();
                }
            }

            // Downloads this one customer by ID to learn its product and price group IDs. A failed
            // request and an empty result both end in the same error box, and onOk is not reached
            // on either path.
            private void requestGroupIdOnline(String customerId) {
                LogEx.d(TAG, "requestGroupIdOnline", "编辑模式且不是自己的门店时需要在线获取产品客户组,价格客户组", "cId=", customerId);
                publishProgress(() -> InterfaceDownCustomer.startDownloadByCustomerIdAsync(getContext(), null, customerId,
                        () -> {
                            LogEx.w(TAG, "requestGroupIdOnline", "获取异常了, 没有拿到客户的信息");
                            MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1086), getString(R.string.info_no_cus_info_online), true);
                        },
                        customerEntities -> {
                    if (customerEntities == null || customerEntities.isEmpty()) {
                        LogEx.w(TAG, "requestGroupIdOnline", "没报错,但是返回了空,居然没有拿到客户的信息");
                        MessageUtils.showErrorMessageBox(getContext(), TextUtils.getString(R.string.h1086), getString(R.string.info_no_cus_info_online), true);
                    } else {
                        CustomerEntity entity = customerEntities.get(0);
                        getUserInputedData().putString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getProductCustomerGroupID());
                        getUserInputedData().putString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getPriceCustomerGroupID());
                        LogEx.d(TAG, "requestGroupIdOnline", "产品组ID=", entity.getProductCustomerGroupID(), "价格组ID=", entity.getPriceCustomerGroupID());
                        // The rows are priced again with the downloaded price group.
                        mCustomerProductPricing = null;
                        // Cleared for the same reason as the first build: re-adding would
                        // otherwise append a second set of use-type children to every row.
                        mSelectedSkuStatusAndNodeMap.clear();
                        addSkuStatusList2NodeList(detailModel.getSelectedProductSkuAndStatusList(), detailModel.getSelectedSkuAndStockStatusModelListMap(getCustomerProductPricing()));
                        onOk();
                    }
                }));
            }
        }.execute();
    }

    /**
     * Add mode: takes a new serial number and the logged-in user as owner, then clicks the
     * customer field so the customer picker opens at once. This relies on initView having attached
     * that listener already.
     */
    private void onCreate_WhenOnAddMode() {
        getUserInputedData().putString(KEY_STR_ORDER_NUMBER, VSfaConfig.getSerialNumber());
        getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, VSfaConfig.getLastLoginEntity().getAccountID());
        getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, VSfaConfig.getLastLoginEntity().getPersonID());
        getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, VSfaConfig.getLastLoginEntity().getPersonName());
        getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        getTextView(R.id.txvCustomerName).performClick();
        Calendar reqDeliverDate = InnerClock.getCurrentCalendarAndOnlyDate();
        // The default delivery date is today plus a configured number of days; with no configured
        // value that is one day, so tomorrow.
        reqDeliverDate.add(Calendar.DAY_OF_YEAR, CM01_LesseeCM.getIntOnlyFromMainServer("VehicleOrderV5AddREQDeliverDateAddDays", 1));
        getTextView(R.id.txvDate).setText(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", reqDeliverDate));
        getUserInputedData().putString(KEY_STR_期望配送日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));

        StockOperationPresentation_MPU.initSingleInstance("VehicleOrderV5Add");
    }

    /**
     * Posts the whole order in one request. TID is the edit bill's ID, or no value in add mode.
     * OrderDate is always today, and TotalSum is the string left in the bundle by the last list
     * build. needAudit maps to IsAutoAudit, and AssignType is the dialog key converted to int. On
     * success the screen shows a toast, returns RESULT_OK and finishes; on error the server
     * message is shown in an OK box.
     */
    private void onSave2Server(JSONArray needSaveProductInfoList, boolean needAudit, String assignTypeOrNull) {
        WareHouseEntity selectedWareHouseEntity = getSelectedWareHouseEntity();
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                .setActionName("DMS.api.OrderNote.Save")
                .addRequestParams("TID", getNeedEditBillTid())
                .addRequestParams("OrderNumber", getUserInputedData().getString(KEY_STR_ORDER_NUMBER))
                .addRequestParams("OrderDate", VSfaInnerClock.getCurrentDateTime("yyyy-MM-dd"))
                .addRequestParams("Remark", getTextView(R.id.edtRemark).getText().toString())
                .addRequestParams("CustomerID", getCustomerID())
                .addRequestParams("CustomerName", getUserInputedData().getString(KEY_STR_CUS_NAME))
                .addRequestParams("WarehouseID", selectedWareHouseEntity == null ? null : selectedWareHouseEntity.getTID())
                .addRequestParams("WarehouseName", selectedWareHouseEntity == null ? null : selectedWareHouseEntity.getWarehouseName())
                .addRequestParams("PersonID", getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID))
                .addRequestParams("PersonName", getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME))
                .addRequestParams("AccountID", getUserInputedData().getString(KEY_STR_BELONG_ACCOUNT_ID))
                .addRequestParams("REQDeliverDate", getUserInputedData().getString(KEY_STR_期望配送日期))
                .addRequestParams("TotalSum", getUserInputedData().getString(KEY_STR_TOTAL_SUM))
                .addRequestParams("ProductList", needSaveProductInfoList)
                .addRequestParams("IsAutoAudit", needAudit)
                .addRequestParams("AssignType", Utils.obj2int(assignTypeOrNull))
                .setOnError(ex -> MessageUtils.showOkMessageBox(mContext, "", ex.getMessage()))
                .setOnSuccess(apiResponse -> {
                    LogEx.i(TAG, "保存完成", "TID=", getNeedEditBillTid(),
                            apiResponse.OriginalResponseString
                    );
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_work_save_finished));
                    setResult(RESULT_OK);
                    finish();
                })
                .requestAsyncWithDialog(mContext, AsyncEmptyEntity.class, TextUtils.getString(R.string.label_save));
    }

    /**
     * Builds one JSON object for every unit with a non-zero count, in every use type of every row.
     * For each use type whose counts are all zero, it appends the product name and a line of text
     * to sb instead. Checked JSON errors are wrapped in a RuntimeException.
     */
    private JSONArray onSave2Server_getNeedSaveProductInfoList(StringBuilder sb)
    {
        try {
            JSONArray productList = new JSONArray();
            // Accumulates unrounded line totals; only the finished sum is formatted by
            // NumberUtils.getPrice.
            BigDecimal totalAmountBD = BigDecimal.ZERO;
            for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {//遍历“商品列表”的每一项（商品）
                String skuStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
                String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
                String stockStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);
                for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {//遍历某项（商品）中的每个使用类型（无数据则跳过）
                    SellEditorUseTypeModel model = (SellEditorUseTypeModel) useTypeNode.getTag();
                    // A use-type node without a model adds nothing, neither products nor error
                    // text.
                    if (model == null) {
                        continue;
                    }
                    // Tracked per use type, so a use type with no counts reports an error even
                    // when another use type of the same row has counts.
                    boolean isNumberZero = true;
                    List<ProductUnitEntity> unitList = getProductUnitEntityDao().getUnitList(sku);
                    for (ProductUnitEntity entity : unitList) {//遍历某项（商品）中的“包装列表”
                        int count = Utils.obj2int(model.getCount(entity.getProductID()));
                        // Only exactly zero is skipped here, while refreshTotalInfo skips any
                        // count at or below zero.
                        if (count == 0) {
                            continue;
                        }
                        isNumberZero = false;

                        JSONObject product = new JSONObject();
                        product.put("SKU", entity.getSKU());
                        product.put("ProductID", entity.getProductID());
                        product.put("Spec", entity.getSpec());//SPEC
                        product.put("ProductUnit", entity.getUnit());
                        product.put("InSum", count);
                        product.put("InPrice", model.getPrice(entity.getProductID()));
                        // Multiplies by the price read back from the JSON object, so the line
                        // total matches the InPrice sent. Example: a count of 3 at a price of 2.50
                        // gives 7.50 before formatting.
                        BigDecimal subTotalAmountBD = Utils.obj2BigDecimal(count).multiply(Utils.obj2BigDecimal(product.opt("InPrice")));
                        totalAmountBD = totalAmountBD.add(subTotalAmountBD);
                        product.put("TotalSum", NumberUtils.getPrice(subTotalAmountBD));
                        product.put("UseTypeKey", model.getUseTypeKey());
                        // StockSatus carries the status part of the row key, so rows that differ
                        // only by stock status are sent as separate lines.
                        product.put("StockSatus", stockStatus);
                        product.put("Remark", model.getRemark());
                        // OutWarehouseID is added only when a warehouse is chosen; without one the
                        // key is left out of the line.
                        if (getSelectedWareHouseEntity() != null) {
                            product.put("OutWarehouseID", getSelectedWareHouseEntity().getTID());
                        }
                        productList.put(product);
                    }
                    if (isNumberZero) {
                        sb.append(getProductUnitEntityDao().getSKUInfo(sku).getProductName());
                        sb.append("\n　　");
                        sb.append("数量不能为空");
                        sb.append('\n');
                    }
                }
            }
            // Stored as formatted text because onSave2Server sends TotalSum from the bundle.
            getUserInputedData().putString(KEY_STR_TOTAL_SUM, NumberUtils.getPrice(totalAmountBD));
            return productList;
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds and checks the product list before asking for confirmation. The lambda captures the
     * list built at this moment, so edits made while the dialog is open are not sent. Confirming
     * saves without audit and without an assignment type.
     */
    private void onSaveClick() {
        StringBuilder sb = new StringBuilder();
        JSONArray needSaveProductInfoList = onSave2Server_getNeedSaveProductInfoList(sb);
        if(checkIsHadError(needSaveProductInfoList, sb)) {
            return;
        }

        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.f1039))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_ok), (dialog, which) -> onSave2Server(needSaveProductInfoList, false, null))
                .create());
    }

    /**
     * Only reachable in edit mode, since the cancel button is shown only then. After confirmation
     * the bill's TID is sent to auditOnline with status "06". Success shows a toast, returns
     * RESULT_OK and finishes; failure shows the error message.
     */
    private void onCancelClick() {
        MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                .setTitle(TextUtils.getString(R.string.d1000))
                .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> VehicleOrderV5DetailModel.auditOnline(mContext, Collections.singletonList(getNeedEditBillTid()), "06", e -> MessageUtils.showErrorMessageBox(mContext, TextUtils.getString(R.string.h1012), e.getMessage(), false), apiResponse -> {
                            LogEx.i(TAG, "作废完成", "TID=", getNeedEditBillTid(),
                                    apiResponse.OriginalResponseString
                            );
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1068));
                            setResult(RESULT_OK);
                            finish();
                        })
                )
                .create());
    }

    /**
     * Uses the same build and checks as a plain save, then saves with audit on. The assignment
     * dialog appears only for the two flavor flags and only when the edited bill asked for it.
     */
    private void onSaveAndAuditClick() {
        StringBuilder sb = new StringBuilder();
        JSONArray needSaveProductInfoList = onSave2Server_getNeedSaveProductInfoList(sb);
        if(checkIsHadError(needSaveProductInfoList, sb)) {
            return;
        }

        if ((BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) && getUserInputedData().getBoolean(KEY_BOL_IS_NEED_SHOW_ZHI_PAI_DIALOG, false)) {
            LogEx.i(TAG, "已开启监管审核,需要选择指派类型");
            // A LinkedHashMap keeps the "1" option listed before "0". The chosen key is passed on
            // as the assignment type.
            Map<String, CharSequence> itemTitleValMaps = new LinkedHashMap<>();
            itemTitleValMaps.put("1", Html.fromHtml("<b>监管人配送(默认)</b><br/><font color=\"red\">直接由负责宝妈片区的小老板配送</font>"));
            itemTitleValMaps.put("0", Html.fromHtml("<b>仓库指派</b><br/><font color=\"red\">不确定配送人由仓库管理员进行指派人员</font>"));
            MessageUtils.showSelectDialog(mContext, TextUtils.getString(R.string.h1143),
                    new ArrayList<>(itemTitleValMaps.entrySet()),
                    e -> e.getValue(),
                    e -> {
                        // A null choice means the dialog was dismissed, so nothing is saved.
                        if (e == null) {
                            return;
                        }
                        onSave2Server(needSaveProductInfoList, true, e.getKey());
                    });
        } else {
            // Without the assignment dialog the assignment type is sent as null after a plain
            // confirmation.
            MessageUtils.showDialogSafely(new AlertDialog.Builder(this)
                    .setTitle(TextUtils.getString(R.string.j1003))
                    .setNegativeButton(TextUtils.getString(R.string.label_cancel), null)
                    .setPositiveButton(TextUtils.getString(R.string.label_sure), (dialog, which) -> onSave2Server(needSaveProductInfoList, true, null))
                    .create());
        }
    }

    /**
     * Returns true when saving must stop. Collected row errors come first: one row with all counts
     * zero shows its message box. Otherwise an empty list, for example when no rows exist, shows a
     * toast.
     */
    private boolean checkIsHadError(JSONArray productInfoList, StringBuilder sb) {
        if (sb.length() != 0) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1066), sb);
            return true;
        }
        if (productInfoList.length() == 0) {
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1375));
            return true;
        }
        return false;
    }


    /**
     * Loaded once on first use and kept for the rest of the activity's life. Both the picker and
     * the edit-mode lookup use this list.
     */
    public List<WareHouseEntity> getWareHouseNameList() {
        if (mWareHouseNameList == null) {
            mWareHouseNameList = new WareHouseEntity.WarehouseEntityDao(this).getWareHouseNameWithoutVehicleList();
        }
        return mWareHouseNameList;
    }

    /**
     * Linear search by TID over the cached list. Returns null when no entry matches.
     */
    private WareHouseEntity getWareHouseEntityById(String wareHouseId) {
        for (WareHouseEntity entity : getWareHouseNameList()) {
            if (entity.getTID().equals(wareHouseId)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Builds a new entity from the stored ContentValues on every call, so callers compare
     * warehouses by TID, not by identity.
     */
    @Nullable
    private WareHouseEntity getSelectedWareHouseEntity() {
        ContentValues wareHouseEntityValues = getUserInputedData().getParcelable(KEY_BDL_出货仓库);
        return wareHouseEntityValues == null ? null : (WareHouseEntity) new WareHouseEntity().setValues(wareHouseEntityValues);
    }

    /**
     * Passing null removes the key, which turns stock control off.
     */
    private void setSelectedWareHouseEntity(WareHouseEntity wareHouseEntity) {
        if (wareHouseEntity == null) {
            getUserInputedData().remove(KEY_BDL_出货仓库);
        } else {
            getUserInputedData().putParcelable(KEY_BDL_出货仓库, wareHouseEntity.getValues());
        }
    }

    /**
     * Never returns null, even when the restore path left the field null.
     */
    @NonNull
    public Bundle getUserInputedData() {
        if (mUserInputedData == null) {
            mUserInputedData = new Bundle();
        }
        return mUserInputedData;
    }

    public String getCustomerID() {
        return getUserInputedData().getString(KEY_STR_CUS_ID);
    }

    /**
     * Cached after the first non-null read. While the extra is absent it stays null and is read
     * again on each call.
     */
    private String getNeedEditBillTid() {
        if (mNeedEditBillTid == null) {
            mNeedEditBillTid = getIntent().getStringExtra("TID");
        }
        return mNeedEditBillTid;
    }

    /**
     * Products offered to the current customer, optionally narrowed by the downloaded product
     * group ID. During initData no customer is chosen yet, so the customer ID is null at that
     * point.
     */
    public Map<String, ProductSKUEntity> getAllSkuAndEntityMap() {
        return mSkuDao.getAllSkuAndEntityMap(getCustomerID(), getProductCustomerGroupIdDownloaded());
    }

    public String getProductCustomerGroupIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED);
    }

    public String getProductPriceCustomerGroupdIdDownloaded() {
        return getUserInputedData().getString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED);
    }

    /**
     * Reads the count for one unit from the first use-type child of the row only. It returns 0
     * when the row, that child or its model is missing, so scan counting always works on the first
     * use type.
     */
    private int getCount(@NonNull String sku, String stockStatusKey, @NonNull String productId) {
        NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(sku + stockStatusKey);

        if (skuStatusNode == null)
            return 0;

        NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if (useTypeNode == null)
            return 0;

        SellEditorUseTypeModel useTypeNodeData = (SellEditorUseTypeModel) useTypeNode.getTag();
        if (useTypeNodeData == null) {
            return 0;
        }
        return Utils.obj2int(useTypeNodeData.getCount(productId));
    }

    /**
     * The row and its first use-type child must already exist, or a NullPointerException is
     * thrown; addSkuStatusList2NodeList creates them. A missing model is created with use type
     * "01". The count is stored as text.
     */
    private void setCount(@NonNull String sku, String stockStatusKey, String productId, int count) {
        NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(sku + stockStatusKey);

        if (skuStatusNode == null) {
            throw new NullPointerException("居然获取不到 skuStatusNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }

        NLevelTreeNode useTypeNode = skuStatusNode.getChild(0);
        if (useTypeNode == null) {
            throw new NullPointerException("居然获取不到 useTypeNode!应该先调用addSkuStatusList2NodeList创建才能调用setCount");
        }

        SellEditorUseTypeModel useTypeNodeData = (SellEditorUseTypeModel) useTypeNode.getTag();
        if (useTypeNodeData == null) {
            useTypeNodeData = new SellEditorUseTypeModel();
            useTypeNodeData.setSku(sku);
            useTypeNodeData.setStockStatusKey(stockStatusKey);
            useTypeNodeData.setUseTypeKey("01");
            useTypeNode.setTag(useTypeNodeData);
        }

        useTypeNodeData.setCount(productId, String.valueOf(count));
    }

    /**
     * Seeds search with all of the customer's SKUs and creates the row editor. The editor's
     * listener answers stock-control and price questions through PriceManager using the current
     * customer pricing.
     */
    private void initData() {
        mSearchResultAdapter = new SearchResultAdapter_MPU<ProductSKUEntity>(this, null);
        mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));

        mAdapter = new SellEditorAdapter(getContext(), null, true, new SellEditorAdapterListener(){
            @Override
            public boolean isHadValidStockCount() {
                return VehicleOrderV5AddActivity.this.isNeedCtrlStockCount();
            }

            @Override
            public String getFinalPrice(ProductUnitEntity unitEntity, String stockStatusKey) {
                return PriceManager.getSuggestionPrice(getCustomerID(), getCustomerProductPricing(), unitEntity, stockStatusKey);
            }

            @Override
            public double getFinalMaxPrice(ProductUnitEntity unitEntity, String stockStatusKey) {
                return PriceManager.getSuggestionMaxPriceAsD(getCustomerID(), getCustomerProductPricing(), unitEntity, stockStatusKey);
            }

            @Override
            public double getFinalMinPrice(ProductUnitEntity unitEntity, String stockStatusKey) {
                return PriceManager.getSuggestionMinPriceAsD(getCustomerID(), getCustomerProductPricing(), unitEntity, stockStatusKey);
            }

            @Override
            public void onDelete(String sku, String stockState) {
                // Deleting removes the row from the map and rebinds the adapter from the map's
                // values, so the map stays the only source of rows.
                mSelectedSkuStatusAndNodeMap.remove(sku + stockState);
                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                mAdapter.refresh();
            }

        });
        // Any change to the row set refreshes the totals. Once at least one row exists the header
        // collapses to its short form; an empty list leaves the header as it is.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
                if(mAdapter.getCount() > 0){
                    onMore_ShowLessMode();
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
        // Price and count edits inside rows also change the totals, so both callbacks recompute
        // them.
        mAdapter.registerPriceObservableOfPriceCount(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshTotalInfo();
            }

            @Override
            public void onInvalidated() {
                refreshTotalInfo();
            }
        });
    }

    /**
     * Config flags from the main server decide whether the warehouse and date fields can be
     * picked. When a field is turned off, its parent row and the view just before that row are
     * hidden.
     */
    public void initView() {
        initView_TitleBar();

        getView(R.id.txvCustomerName).setOnClickListener(v -> onCustomerNameClick());
        getView(R.id.txvBelongPerson).setOnClickListener(v -> onBelongPersonClick());
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("VehicleOrderV5AddEnableSelectWarehouse", true)) {
            getTextView(R.id.txvWarehouseName).setOnClickListener(v -> onWarehouseClick((TextView) v));
        } else {
            View warehouseViewParent = (View)getView(R.id.txvWarehouseName).getParent();
            warehouseViewParent.setVisibility(View.GONE);
            ViewUtils.getSiblingView(warehouseViewParent,-1).setVisibility(View.GONE);
        }
        if(CM01_LesseeCM.getBoolOnlyFromMainServer("VehicleOrderV5AddEnableREQDeliverDate", true)) {
            getTextView(R.id.txvDate).setOnClickListener((View v)->
                    new DateTimePicker2(mContext, ((calendar, time) -> { getTextView(R.id.txvDate).setText(time); getUserInputedData().putString(KEY_STR_期望配送日期, time); }))
                            .setCalendarStringValue(getTextView(R.id.txvDate).getText())
                            .setCalendarStringPattern("yyyy-MM-dd")
                            .setPickerType(DateTimePicker2.DateTimePickerType.Date)
                            .show());
        } else{
            View dateViewParent = (View)getView(R.id.txvDate).getParent();
            dateViewParent.setVisibility(View.GONE);
            ViewUtils.getSiblingView(dateViewParent,-1).setVisibility(View.GONE);
        }
        getView(R.id.btnMore).setOnClickListener(v -> onMoreClick());

        initView_SearchBar();

        // The sort button shows the name of the sort type stored in VSfaConfig, so the choice
        // persists across screens.
        getTextView(R.id.btnSort).setText(SortTypeHelper.getSortTypeName(VSfaConfig.getSortTypeKey4VehicleOrderV5()));
        getTextView(R.id.btnSort).setOnClickListener(v -> onSortClick());

        NLevelRecyclerTreeView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));

        listView.setAdapter(mAdapter);
        // Tree node clicks go to a listener that returns true and does nothing else.
        listView.setOnTreeNodeClickListener((view, nodeData) -> true);

        initView_TotalInfo();
        initView_ActionBar();
    }

    /**
     * Stock control is on exactly when a warehouse is chosen. It drives the editor's stock checks,
     * the picker mode (5 or 1) and the stock lookups during scans.
     */
    private boolean isNeedCtrlStockCount(){
        return getSelectedWareHouseEntity() != null;
    }

    /**
     * The cancel button is shown only in edit mode, and confirm only with the approval permission
     * on menu "SDD01v5". If neither is shown, the bottom bar is hidden and saving moves to the
     * title bar's right button.
     */
    private void initView_ActionBar() {
        getView(R.id.btnCancel).setVisibility(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getNeedEditBillTid()) ? View.VISIBLE : View.GONE);
        getView(R.id.btnCancel).setOnClickListener(v -> onCancelClick());
        getView(R.id.btnSave).setVisibility(View.VISIBLE);
        getView(R.id.btnSave).setOnClickListener(v -> onSaveClick());
        getView(R.id.btnConfirm).setVisibility(MenuPermissionConfig.isCurrentRoleHaveMenuPermissions("SDD01v5", EOperationPermissions.Approval) ? View.VISIBLE : View.GONE);
        getView(R.id.btnConfirm).setOnClickListener(v -> onSaveAndAuditClick());
        if ((getView(R.id.btnCancel).getVisibility() == View.VISIBLE || getView(R.id.btnConfirm).getVisibility() == View.VISIBLE)) {
            getView(R.id.layoutAction).setVisibility(View.VISIBLE);
            getView(R.id.btnSave).setVisibility(View.VISIBLE);
            getView(R.id.actionLine).setVisibility(View.VISIBLE);

            getTextView(R.id.btnRight).setVisibility(View.GONE);
        } else {
            //作废和审核按钮都不显示时, 隐藏底部的操作栏, 改用右上角的保存按钮
            getView(R.id.layoutAction).setVisibility(View.GONE);
            getView(R.id.btnSave).setVisibility(View.GONE);
            getView(R.id.actionLine).setVisibility(View.GONE);
            getTextView(R.id.btnRight).setVisibility(View.VISIBLE);
            getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
            getTextView(R.id.btnRight).setOnClickListener((v)-> onSaveClick());
        }
    }

    protected void initView_SearchBar() {
        //region ScanButton
        ScanHelper.initScanButton(this, findViewById(R.id.btnScanCode), this,
                (v) -> QrScanHelper.startForResult(VehicleOrderV5AddActivity.this, (requestCode, data) -> onBarCodeScanned(TextUtils.valueOfNoNull(QrScanHelper.onResult(0, requestCode, data)))));
        //endregion

        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx() {
            @Override
            public void afterTextChangedEx(Editable s) {
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s)) {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    if(checkIsNoCustomer()){
                        return;
                    }
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(getSelectedSKUStatusList());
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }
        });

        ListView searchResultListView = findViewById(R.id.lvSearchResult);
        searchResultListView.setEmptyView(findViewById(R.id.ll_vehicle_search_empty));
        searchResultListView.setAdapter(mSearchResultAdapter);

        searchResultListView.setOnItemClickListener(new OnItemClickListenerEx<ProductSKUEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, ProductSKUEntity entity) {
                if(entity == null){
                    return;
                }
                resetInputArea();
                if (entity instanceof ProductSKUStockEntity) {
                    addSkuStatusList2NodeList(Collections.singletonList(((ProductSKUStockEntity) entity).getSKUAndStockStatusKey()));
                } else {
                    addSkuStatusList2NodeList(Collections.singletonList(entity.getSKU() + "01"));
                }
                sortAndRefresh();
            }
        });

        findViewById(R.id.btnAddProduct).setOnClickListener(v-> onAddProdcutClick());
    }

    /**
     * Shows a prompt and returns true when no customer is chosen. Search, the picker and scanning
     * all stop in that case.
     */
    private boolean checkIsNoCustomer()
    {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(getCustomerID())){
            MessageUtils.showOkMessageBox(this, null, getString(R.string.info_choose_cus_first));
            return true;
        }
        return false;
    }

    /**
     * Opens the product picker with the rows already chosen, mode 5 when stock is controlled or 1
     * otherwise, and both downloaded group IDs. Request code 10000 is handled in
     * onActivityResultNow.
     */
    private void onAddProdcutClick() {
        if(checkIsNoCustomer()){
            return;
        }
        resetInputArea();
        Intent selectSkuIntent = SelectProductActivity.getStartIntent(this, getCustomerID(), null, getSelectedSKUStatusList(), isNeedCtrlStockCount() ? 5 : 1, getProductCustomerGroupIdDownloaded());
        selectSkuIntent.putExtra("产品价格客户组id",getProductPriceCustomerGroupdIdDownloaded());
        selectSkuIntent.putExtra("只显示未选中的项", true);
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            selectSkuIntent.putExtra("EDITOR_CLASS_NAME", SellEditorDialog.class.getSimpleName());
        }
        startActivityForResult(selectSkuIntent, 10000);
    }

    @Override
    protected void onActivityResultNow(int requestCode, int resultCode, Intent data) {
        super.onActivityResultNow(requestCode, resultCode, data);
        if(resultCode != RESULT_OK){
            return;
        }
        if (requestCode == 10000) {
            ArrayList<String> selectedSKUStatusList = data.getStringArrayListExtra(SelectProductActivity.INTENT_KEY_SELCTED_PRODUCTS);
            if(selectedSKUStatusList != null && !selectedSKUStatusList.isEmpty()){
                if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                    addSkuStatusList2NodeList(selectedSKUStatusList,
                            SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(data));
                } else {
                    addSkuStatusList2NodeList(selectedSKUStatusList, null);
                }
                sortAndRefresh();
            }
        }
    }

    /**
     * Returns true only when there was a search term or an open result list to close. This lets
     * the back key close search before it asks about leaving.
     */
    protected boolean resetInputArea() {
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getEditText(R.id.edSearch)) || getView(R.id.rlSearchResult).getVisibility() != View.GONE ){
            hideSoftKeyboard();
            getEditText(R.id.edSearch).setText("");
            getEditText(R.id.edSearch).clearFocus();
            getView(R.id.rlSearchResult).setVisibility(View.GONE);
            return true;
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        if(resetInputArea()){
            return;
        }

        MessageUtils.showQuestionMessageBox(this, R.string.info_IsSure2Cancel, R.string.answer_no, null, R.string.answer_yes, new OnNoRepeatDialogClickListener() {
            @Override
            protected void onClickEx(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onBarCodeScanned(@NonNull String barCode) {
        if(checkIsNoCustomer()){
            return;
        }
        resetInputArea();
        if(TextUtils.isEmptyOrOnlyWhiteSpace(barCode)){
            return;
        }
        ScanHelper.onBarCodeScannedAndChooseOnlyOne(this, barCode, "库存不足!", this::onBarCodeScannedAndIsTheSkuHadStock, ProductSKUEntity::getSKUName, this::onBarCodeScannedAndSelectStockStatus);
    }

    /**
     * With stock control it returns the stock entity for the first status where one more unit
     * fits. Example: 4 counted and stock of 5 gives 4 + 1 ≤ 5, so that status is used; at 5
     * counted the next status is tried, or null is returned. Without stock control, any SKU in the
     * customer map qualifies.
     */
    private ProductSKUEntity onBarCodeScannedAndIsTheSkuHadStock(String sku, String unitId) {
        if (isNeedCtrlStockCount()) {
            for (String statuskey : StockStatusEnum.getKeys()) {
                if (getCount(sku, statuskey, unitId) + 1 <= InterfaceGetWarehouseStock.getInstance().getCount(sku, statuskey, unitId)) {
                    return InterfaceGetWarehouseStock.getInstance().getProductSKUStockEntity(sku + statuskey);
                }
            }
            return null;
        } else {
            return getAllSkuAndEntityMap().get(sku);
        }
    }


    protected void onBarCodeScannedAndSelectStockStatus(@Nullable KeyValueEntity skuAndUnitId, ProductSKUEntity selectedSkuEntity) {
        // The pair carries the unit product ID as key and the SKU as value. A null pair means
        // nothing was chosen.
        if (skuAndUnitId == null) {
            return;
        }
        String sku = skuAndUnitId.getValue();
        String unitId = skuAndUnitId.getKey();
        ProductUnitEntity selectedUnitEntity = getProductUnitEntityDao().getUnitIdAndUnitMap(sku).get(unitId);
        if (selectedUnitEntity == null) {
            ScanHelper.showAndVibrateAndSpeakTip(mContext, "没有找到该条码包装信息");
            return;
        }

        if (isNeedCtrlStockCount()) {
            // Repeated scans of the last SKU picked in the dialog reuse its status without
            // checking stock again.
            if (mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getKey().equals(sku)){
                onBarCodeScanned_CountIt(sku, selectedSkuEntity, selectedUnitEntity, mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.getValue());
            } else {
                // Lists the statuses where one more unit still fits in stock. Exactly one status
                // is used directly; zero or several open the selection dialog.
                List<KeyValueEntity> selectStockStatusList = new ArrayList<>();
                for (String statuskey : StockStatusEnum.getKeys()) {
                    if (getCount(sku, statuskey, unitId) + 1 <= InterfaceGetWarehouseStock.getInstance().getCount(sku, statuskey, unitId)) {
                        selectStockStatusList.add(new KeyValueEntity(statuskey, StockStatusEnum.getStockStatusDisplayName(statuskey)));
                    }
                }
                if (selectStockStatusList.size() == 1) {
                    onBarCodeScanned_CountIt(sku, selectedSkuEntity, selectedUnitEntity, selectStockStatusList.get(0).getKey());
                } else {
                    MessageUtils.showSelectDialog(getContext(), TextUtils.getString(R.string.info_select_sku_state), selectStockStatusList, selectedStockStatusEntity -> {
                        if (selectedStockStatusEntity == null)
                        {
                            return;
                        }
                        // Only a status chosen in the dialog is remembered for the next scan of
                        // this SKU.
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setKey(sku);
                        mOnBarCodeScannedLastSkuAndDefaultStockStatusMap.setValue(selectedStockStatusEntity.getKey());
                        onBarCodeScanned_CountIt(sku, selectedSkuEntity, selectedUnitEntity, selectedStockStatusEntity.getKey());
                    });
                }
            }
        } else {
            // Without a warehouse every scan counts under status "01".
            onBarCodeScanned_CountIt(sku, selectedSkuEntity, selectedUnitEntity, "01");
        }
    }

    /**
     * A new row starts at a count of 1. An existing row goes up by one on the scanned unit in its
     * first use type. The adapter is rebound without sorting, so a new row appears last until the
     * next sort.
     */
    protected void onBarCodeScanned_CountIt(String sku, ProductSKUEntity selectedSkuEntity, @NonNull ProductUnitEntity selectedUnitEntity, String stockStatus) {
        int count;
        if (mSelectedSkuStatusAndNodeMap.get(sku + stockStatus) == null){
            addSkuStatusList2NodeList(Collections.singletonList(sku + stockStatus));
            count = 1;//默认首次加入的时候设置为1
        } else {
            count = getCount(sku, stockStatus,selectedUnitEntity.getProductID()) + 1;
        }
        setCount(sku, stockStatus,selectedUnitEntity.getProductID(), count);
        mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
        mAdapter.refresh();
        if (count > 0) {
            ToastEx.show(String.format(TextUtils.getString(R.string.p1020), selectedSkuEntity.getSKUName(), selectedUnitEntity.getUnit(), count));
        }
    }

    private void onBelongPersonClick() {
        // A null selection clears the account, person ID and person name together.
        WebApi4OrderNoteGetUserByAccountId.showSelectDialog(this, getUserInputedData().getString(KEY_STR_BELONG_PERSON_ID),select -> {
            getUserInputedData().putString(KEY_STR_BELONG_ACCOUNT_ID, select == null ? null : select.AccountID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_ID, select == null ? null : select.PersonID);
            getUserInputedData().putString(KEY_STR_BELONG_PERSON_NAME, select == null ? null : select.PersonName);
            getTextView(R.id.txvBelongPerson).setText(getUserInputedData().getString(KEY_STR_BELONG_PERSON_NAME));
        });
    }

    private void onCustomerNameClick() {
        // The customer is locked once rows exist, because row prices and offered products depend
        // on it.
        if (mSelectedSkuStatusAndNodeMap.size() > 0) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1074), TextUtils.getString(R.string.h1193));
            return;
        }
        // The mode comes from the second server first, then the main server. Its default is "附近"
        // only for the FangXiao server build with dual-server login; any other unmatched value
        // falls to the dialog that offers all three lists.
        String cusMode = TextUtils.valueOfNoNull(CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer("VehicleOrderV5AddCustomerSelectMode", BuildConfig.IS_DEV_FOR_Server_SFA_FangXiao && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() ? "附近" : null));
        switch (cusMode) {
            case "附近":
                onCustomerNameClick_ShowMyNearlyCus();
                break;
            case "我的":
            case "无架构":
                onCustomerNameClick_ShowMyCus();
                break;
            case "架构":
                onCustomerNameClick_ShowMyOrgCus();
                break;
            default:
                MessageUtils.showSelectDialog(this, getString(R.string.info_choose_cus_range),
                        Arrays.asList(new Runnable() {
                            @Override
                            public void run() {
                                onCustomerNameClick_ShowMyCus();
                            }

                            @NonNull
                            @Override
                            public String toString() {
                                return getString(R.string.label_Customer);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                onCustomerNameClick_ShowMyNearlyCus();
                            }

                            @NonNull
                            @Override
                            public String toString() {
                                return getString(R.string.info_choose_cus_range_nearby_cus);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                onCustomerNameClick_ShowMyOrgCus();
                            }

                            @NonNull
                            @Override
                            public String toString() {
                                return getString(R.string.info_choose_cus_range_my_org_cus);
                            }
                        }
                ), v -> {
                    if(v != null){
                        v.run();
                    }
                });
                break;
        }
    }

    private void onCustomerNameClick_ShowMyCus() {
        // Ignores results other than RESULT_OK, and logs and ignores a result that carries no
        // customer.
        CustomerListSelectModeActivity.start(this, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != RESULT_OK) return;
                CustomerEntity entity = CustomerListSelectModeActivity.getCustomerEntityFromIntentData(data);
                if (entity == null) {
                    LogEx.w(TAG, "selectCustomer", "onCustomerSelected", "entity == null");
                    return;
                }
                onCustomerNameClick_WhenOnSelectedCustomer(entity);
            }
        });
    }

    private void onCustomerNameClick_ShowMyNearlyCus() {
        CustomerListNearbyFromSelectModeActivity.startActivityForResult(mContext, "02", true, new CustomerListNearbyFromSelectModeActivity.OnActivityResultListener() {
            @Override
            public void onCustomerSelected(@NonNull CustomerEntity entity) {
                onCustomerNameClick_WhenOnSelectedCustomer(entity);
            }
        });
    }

    private void onCustomerNameClick_ShowMyOrgCus() {
        VehicleOrderV5CustomerListActivity.startActivityForResult(mContext, new VehicleOrderV5CustomerListActivity.OnActivityResultListener() {
            @Override
            public void onCustomerSelected(@NonNull CustomerEntity entity) {
                onCustomerNameClick_WhenOnSelectedCustomer(entity);
            }
        });
    }

    /**
     * The downloaded group IDs are stored only when the customer has a non-blank price group ID;
     * both are then used for products and pricing.
     */
    private void onCustomerNameClick_WhenOnSelectedCustomer(CustomerEntity entity) {
        getUserInputedData().putString(KEY_STR_CUS_ID, entity.getTID());
        getUserInputedData().putString(KEY_STR_CUS_NAME, entity.getCustomerName());
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(entity.getPriceCustomerGroupID())) {
            getUserInputedData().putString(KEY_STR_CUS_PRODUCT_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getProductCustomerGroupID());
            getUserInputedData().putString(KEY_STR_CUS_PRICE_CUSTOMER_GROUP_ID_DOWNLOADED, entity.getPriceCustomerGroupID());
            LogEx.d(TAG, "不是自己的门店", entity.getTID(), entity.getCustomerName(), "产品组ID=",entity.getProductCustomerGroupID(), "价格组ID=",entity.getPriceCustomerGroupID());
        }else{
            LogEx.i(TAG, "选择的门店=", entity.getTID(), entity.getCustomerName());
        }
        getTextView(R.id.txvCustomerName).setText(entity.getCustomerName());
        // Prices and, without a warehouse, the products offered by search are the customer's.
        mCustomerProductPricing = null;
        // With a warehouse chosen, search lists that warehouse's stock instead, so the list is
        // left unchanged here.
        if (getSelectedWareHouseEntity() == null) {
            mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared warehouse stock cache when the screen is destroyed.
        InterfaceGetWarehouseStock.getInstance().clearCache();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the bundle, the row keys in display order, the date text, and each row's editor
        // models. The models are written through an Intent with SellEditorDialog's helper and
        // stored as that Intent's extras.
        super.onSaveInstanceState(outState);
        outState.putBundle("mUserInputedData", mUserInputedData);
        outState.putStringArrayList("getSelectedSKUStatusList", getSelectedSKUStatusList());
        outState.putString(KEY_STR_期望配送日期, TextUtils.valueOfNoNull(getTextView(R.id.txvDate).getText()));

        Intent intent = new Intent();
        SellEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(intent, getSelectedSkuAndStockStatusModelListMap());
        outState.putBundle("SelectedSkuStatusAndSellInputDataModelMap", intent.getExtras());
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onCreate. Rows are rebuilt from the saved keys and models: the map is
        // cleared, filled and then sorted. No saved keys means nothing is rebuilt.
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<String> selectedSkuStatusList = savedInstanceState.getStringArrayList("getSelectedSKUStatusList");
        if (selectedSkuStatusList != null && !selectedSkuStatusList.isEmpty()) {
            Intent intent = new Intent();
            Bundle selectedSkuStatusAndSellInputDataModelMap = savedInstanceState.getBundle("SelectedSkuStatusAndSellInputDataModelMap");
            if (selectedSkuStatusAndSellInputDataModelMap != null && selectedSkuStatusAndSellInputDataModelMap.size() > 0) {
                intent.putExtras(selectedSkuStatusAndSellInputDataModelMap);
            }
            HashMap<String, ArrayList<SellEditorSkuStatusModel>> selectedSkuAndStockStatusModelListMap = SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(intent);
            mSelectedSkuStatusAndNodeMap.clear();
            addSkuStatusList2NodeList(selectedSkuStatusList, selectedSkuAndStockStatusModelListMap);
            sortAndRefresh();
        }
    }

    /**
     * Adds rows with no preset input, so each new row gets one empty use type "01".
     */
    private void addSkuStatusList2NodeList(List<String> selectedSkuStatusList) {
        addSkuStatusList2NodeList(selectedSkuStatusList, null);
    }
    /**
     * Creates a node for each missing key, expanded and with the key as its ID, then appends
     * use-type children. These are a default "01" model, or clones of the supplied models when
     * input exists for that SKU and status. An existing key keeps its children and gets the new
     * ones beside them.
     */
    private void addSkuStatusList2NodeList(List<String> selectedSkuStatusList, @Nullable HashMap<String, ArrayList<SellEditorSkuStatusModel>> inputDatas) {
        for (String skuStatusKey : selectedSkuStatusList) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatusKey);
            String stockStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatusKey);

            NLevelTreeNode skuStatusNode = mSelectedSkuStatusAndNodeMap.get(skuStatusKey);
            if (skuStatusNode == null) {
                skuStatusNode  = new NLevelTreeNode();
                skuStatusNode.setIsExpanded(true);
                skuStatusNode.setID(skuStatusKey);
                mSelectedSkuStatusAndNodeMap.put(skuStatusKey, skuStatusNode);
            }

            SellEditorSkuStatusModel inputDataModel = inputDatas == null ? null : SellEditorDialog.getModel(inputDatas, sku, stockStatus);
            if(inputDataModel == null || inputDataModel.getUseTypeList().isEmpty()) {//即未提前编辑的情况下，使用默认的数量和价格（无）
                NLevelTreeNode useTypeNode  = new NLevelTreeNode("01", C042.getUseTypeLongName("01"));
                useTypeNode.setIsExpanded(true);
                SellEditorUseTypeModel useTypeInputModel = new SellEditorUseTypeModel()
                        .setSku(sku)
                        .setStockStatusKey(stockStatus)
                        .setUseTypeKey("01");
                useTypeNode.setTag(useTypeInputModel);
                skuStatusNode.addChild(useTypeNode);
            } else {
                for (SellEditorUseTypeModel useTypeModel : inputDataModel.getUseTypeList()) {
                    NLevelTreeNode useTypeNode  = new NLevelTreeNode(useTypeModel.getUseTypeKey(), C042.getUseTypeLongName(useTypeModel.getUseTypeKey()));
                    useTypeNode.setIsExpanded(true);
                    // Stores a clone rather than the supplied model, so the row and the caller's
                    // map do not share an instance.
                    useTypeNode.setTag(useTypeModel.clone());
                    skuStatusNode.addChild(useTypeNode);
                }
            }
        }
    }

    @NonNull
    private ArrayList<String> getSelectedSKUStatusList() {
        return new ArrayList<>(mSelectedSkuStatusAndNodeMap.keySet());
    }

    /**
     * Groups the rows by SKU for SellEditorDialog's format. Example: rows for SKU A under statuses
     * 01 and 02 give A mapped to two models, one per status, each holding that row's use types.
     */
    private HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap() {
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> result = new HashMap<>();
        for(NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String skuStatus = TextUtils.valueOfNoNull(skuStatusNode.getID());
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(skuStatus);
            String stockStatus = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuStatus);

            ArrayList<SellEditorSkuStatusModel> skuStatusList = result.containsKey(sku) ? result.get(sku) : new ArrayList<>();
            SellEditorSkuStatusModel skuStatusModel = new SellEditorSkuStatusModel();
            for(NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel useTypeModel = (SellEditorUseTypeModel) useTypeNode.getTag();
                if(useTypeModel == null){
                    continue;
                }
                // Writes SKU and status back into each model in place. All use types of a row are
                // then grouped into one SellEditorSkuStatusModel, listed under its SKU with the
                // SKU's other stock statuses.
                useTypeModel.setSku(sku);
                useTypeModel.setStockStatusKey(stockStatus);
                skuStatusModel.getUseTypeList().add(useTypeModel);
            }
            skuStatusList.add(skuStatusModel);
            result.put(sku, skuStatusList);
        }
        return result;
    }

    /**
     * Offers the three sort types with the stored one preselected. A choice is stored in
     * VSfaConfig, shown on the button and applied at once.
     */
    private void onSortClick() {
        resetInputArea();
        MessageUtils.showSingleChoiceListDialog(this, "",
                Arrays.asList(new KeyValueEntity[]{
                        SortTypeHelper.SORT_BY_NAME, SortTypeHelper.SORT_BY_PRODUCT_BELONG,SortTypeHelper.SORT_BY_STOCK_STATUS
                }),
                new KeyValueEntity(VSfaConfig.getSortTypeKey4VehicleOrderV5(), null),
                (KeyValueEntity sortType1, KeyValueEntity sortType2) -> sortType1.getKey().equals(sortType2.getKey()),
                entityMenu -> {
                    if (entityMenu == null) return;
                    getTextView(R.id.btnSort).setText(entityMenu.getValue());
                    VSfaConfig.setSortTypeKey4VehicleOrderV5(entityMenu.getKey());
                    sortAndRefresh();
                });
    }

    private void sortAndRefresh() {
        // Sorts a copy of the row entries in the background, rebuilds the map in that order, hands
        // the new order to the adapter, and refreshes the view in onPostExecute.
        new ParallelAsyncTask4CpuWithDialog(mContext, TextUtils.getString(R.string.h1310)) {
            ArrayList<String> mStatusKeyList = null;
            @Override
            protected Boolean doInBackground_ProcessIt() {
                List<Map.Entry<String, NLevelTreeNode>> entries = new ArrayList<>(mSelectedSkuStatusAndNodeMap.entrySet());
                // Name sorts by product name, ignoring case; ProductBelongKey sorts by belong name
                // and then name; StockStatus sorts by the order of keys from the SQL query and
                // then name. An unknown sort type compares all rows as equal, and Collections.sort
                // is stable, so the order stays.
                Collections.sort(entries, (entry1, entry2) -> {
                    ProductUnitEntity model1 = getProductUnitEntityDao().getSKUInfo(ProductSKUStockEntity.getSkuFromSkuStatus(entry1.getKey()));
                    ProductUnitEntity model2 = getProductUnitEntityDao().getSKUInfo(ProductSKUStockEntity.getSkuFromSkuStatus(entry2.getKey()));
                    try {
                        switch (VSfaConfig.getSortTypeKey4VehicleOrderV5()) {
                            case "Name":
                                return String.CASE_INSENSITIVE_ORDER.compare(model1.getProductName(), model2.getProductName());
                            case "ProductBelongKey":
                                int result1 = String.CASE_INSENSITIVE_ORDER.compare(model1.getProductBelongName(), model2.getProductBelongName());
                                if (result1 != 0) {
                                    return result1;
                                } else {
                                    return String.CASE_INSENSITIVE_ORDER.compare(model1.getProductName(), model2.getProductName());
                                }
                            case "StockStatus":
                                if (mStatusKeyList == null) {
                                    // The status order is loaded once per task, the first time a
                                    // comparison needs it.
                                    mStatusKeyList = new ArrayList<>(DBHelper.getStringMap(DBHelper.getCursor(R.string.sql_get_stock_statu_keys)).keySet());
                                }
                                String status1 = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(entry1.getKey());
                                String status2 = ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(entry2.getKey());

                                // A status missing from the query has index -1, so its rows sort
                                // before all known statuses.
                                int result2 = Integer.compare(mStatusKeyList.indexOf(status1), mStatusKeyList.indexOf(status2));
                                if (result2 != 0) {
                                    return result2;
                                } else {
                                    return String.CASE_INSENSITIVE_ORDER.compare(model1.getProductName(), model2.getProductName());
                                }
                        }
                    } catch (Exception ex) {
                        LogEx.e("sortAndRefresh", "entry1=", entry1, "entry2=", entry2, ex);
                        return 0;
                    }
                    return 0;
                });
                // Rebuilding the LinkedHashMap in sorted order is what makes the sort visible,
                // since display order is insertion order.
                mSelectedSkuStatusAndNodeMap.clear();
                for(Map.Entry<String, NLevelTreeNode> entry : entries) {
                    mSelectedSkuStatusAndNodeMap.put(entry.getKey(), entry.getValue());
                }

                mAdapter.setOriginalItems(new ArrayList<>(mSelectedSkuStatusAndNodeMap.values()));
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                mAdapter.refresh();
            }
        }.execute();
    }

    /**
     * The DAO is created on first use and reused for all later unit lookups.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) {
            mProductUnitEntityDao = new ProductUnitEntity.Dao();
        }
        return mProductUnitEntityDao;
    }

    /**
     * Pricing comes from the customer ID and the downloaded price group ID. Both the row editor
     * and edit-mode row building read it through this method.
     */
    Map<String, RS10_ProductPrice_CustomerGroupEntity> getCustomerProductPricing() {
        if (mCustomerProductPricing == null) {
            // Loaded once per customer: choosing a customer or downloading its group IDs clears it.
            mCustomerProductPricing = new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(getCustomerID(), getProductPriceCustomerGroupdIdDownloaded());
        }
        return mCustomerProductPricing;
    }

    /**
     * The tag "显示中" marks the detail view as open. Toggling swaps the arrow icon and shows or
     * hides the count detail, which gets this method as its close callback.
     */
    protected void initView_TongJiBar_toggleTotalCountDetail() {
        if(!"显示中".equals(getTextView(R.id.txvTotalCount).getTag())){// 点击整个区域，展开订货件数详情
            getTextView(R.id.txvTotalCount).setTag("显示中");
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_down, 0);
            mTotalInfo.showTotalCountDetailView(this, getView(R.id.lineTongJi), getView(R.id.items_separator_line), this::initView_TongJiBar_toggleTotalCountDetail);
        } else {
            getTextView(R.id.txvTotalCount).setTag(null);
            getTextView(R.id.txvTotalCount).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_up, 0);
            mTotalInfo.hideTotalCountDetailView();
        }
    }

    /**
     * Tapping anywhere on the totals bar toggles the count detail.
     */
    private void initView_TotalInfo(){
        getView(R.id.linearLayoutTongJi).setVisibility(View.VISIBLE);
        getView(R.id.linearLayoutTongJi).setOnClickListener(v -> initView_TongJiBar_toggleTotalCountDetail());
    }

    /**
     * Recomputes from scratch on every change. Counts at or below zero are skipped; the amount is
     * the sum of count times price, and the counts are grouped by belong key and unit for the
     * count text.
     */
    private void refreshTotalInfo() {
        mTotalInfo.clear();
        BigDecimal totalAmountBD = BigDecimal.ZERO;

        for (NLevelTreeNode skuStatusNode : mSelectedSkuStatusAndNodeMap.values()) {
            String sku = ProductSKUStockEntity.getSkuFromSkuStatus(TextUtils.valueOfNoNull(skuStatusNode.getID()));
            for (NLevelTreeNode useTypeNode : skuStatusNode.getChilds()) {
                SellEditorUseTypeModel useTypeData = (SellEditorUseTypeModel) useTypeNode.getTag();
                if(useTypeData == null){
                    continue;
                }
                List<ProductUnitEntity> unitList = getProductUnitEntityDao().getUnitList(sku);
                for (ProductUnitEntity entity : unitList) {
                    int count = Utils.obj2int(useTypeData.getCount(entity.getProductID()));
                    if(count <= 0){
                        continue;
                    }
                    totalAmountBD = totalAmountBD.add(Utils.obj2BigDecimal(count).multiply(Utils.obj2BigDecimal(useTypeData.getPrice(entity.getProductID()))));
                    mTotalInfo.addCountByProductBelongKeyAndUnitName(entity.getProductBelongKey(), entity.getUnit(), count, null);
                }
            }
        }
        getTextView(R.id.txvTotalAmount).setText(NumberUtils.getPrice(totalAmountBD));
        getTextView(R.id.txvTotalCount).setText(mTotalInfo.getTotalCountDisplayStringByUnitName());
    }

    /**
     * Without a warehouse, search lists the customer's SKUs and the stock presentation is emptied.
     * With one, stock is taken from cache or fetched online; on completion search lists that stock
     * and its counts are copied into the stock presentation. Both paths end in sortAndRefresh.
     */
    private void refreshWarehouseStock(){
        WareHouseEntity selectedWareHouseEntity = getSelectedWareHouseEntity();
        if(selectedWareHouseEntity == null){
            mSearchResultAdapter.setOriginalItems(new ArrayList<>(getAllSkuAndEntityMap().values()));
            StockOperationPresentation_MPU.getInstance().clear();
            sortAndRefresh();
        } else {
            InterfaceGetWarehouseStock.getInstance().requestFromCacheOrOnline(mActivity, selectedWareHouseEntity.getTID(),
                    ()-> {
                        mSearchResultAdapter.setOriginalItems(InterfaceGetWarehouseStock.getInstance().getProductSKUEntityList(null));
                        StockOperationPresentation_MPU.getInstance().clear();
                        StockOperationPresentation_MPU.getInstance().getSKUStatusUPidAndCountMap().putAll(InterfaceGetWarehouseStock.getInstance().getSKUStatusUPidAndCountMap());
                        sortAndRefresh();
            });
        }
    }

    /**
     * Back in the title bar goes through onBackPressed so the same checks apply. The right button
     * stays hidden unless initView_ActionBar shows it.
     */
    protected void initView_TitleBar() {
        findViewById(R.id.btnLeft).setOnClickListener(v -> this.onBackPressed());
        getTextView(R.id.txvTitle).setText(TextUtils.getString(R.string.label_sh_type_03_ding));

        getTextView(R.id.btnRight).setVisibility(View.GONE);
    }

    private void onWarehouseClick(TextView warehouseTextView) {
        // The warehouse is locked once rows exist. Otherwise a null choice clears it and a choice
        // sets it; either way stock is reloaded and search changes with it.
        if (mSelectedSkuStatusAndNodeMap.size() > 0) {
            MessageUtils.showOkMessageBox(this, TextUtils.getString(R.string.h1075), TextUtils.getString(R.string.h1193));
            return;
        }
        MessageUtils.showSingleChoiceListDialog(this, TextUtils.getString(R.string.info_choose),
                getWareHouseNameList(),
                getSelectedWareHouseEntity(),
                WareHouseEntity::getWarehouseName,
                (warehouse1, warehouse2) -> warehouse1.getTID().equals(warehouse2.getTID()),
                entityMenu -> {
                    if (entityMenu == null) {
                        setSelectedWareHouseEntity(null);
                        warehouseTextView.setText(null);
                    } else {
                        setSelectedWareHouseEntity(entityMenu);
                        warehouseTextView.setText(entityMenu.getWarehouseName());
                    }
                    refreshWarehouseStock();
                });
    }

    /**
     * Shows every row of the input area, then hides the more button and the view just before it.
     */
    private void onMoreClick() {
        ViewGroup layoutInput = getViewGroup(R.id.layoutInput);
        for(int i =0, len = layoutInput.getChildCount(); i < len; i++){
            layoutInput.getChildAt(i).setVisibility(View.VISIBLE);
        }
        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.GONE);
        getView(R.id.btnMore).setVisibility(View.GONE);
    }
    /**
     * Hides every input row, then brings back the customer row, the more button and the views on
     * both sides of it, so only the customer stays visible when the list has rows.
     */
    private void onMore_ShowLessMode() {
        ViewGroup layoutInput = getViewGroup(R.id.layoutInput);
        for(int i =0, len = layoutInput.getChildCount(); i < len; i++){
            layoutInput.getChildAt(i).setVisibility(View.GONE);
        }
        ((View)getView(R.id.txvCustomerName).getParent()).setVisibility(View.VISIBLE);
        ViewUtils.getSiblingView(getView(R.id.btnMore), -1).setVisibility(View.VISIBLE);
        getView(R.id.btnMore).setVisibility(View.VISIBLE);
        ViewUtils.getSiblingView(getView(R.id.btnMore), 1).setVisibility(View.VISIBLE);
    }
}
