/*
 * Loads one vehicle-sale order's header and detail lines from the server, using the bill TID
 * passed in the state bundle, then derives view data from the detail lines: tree nodes grouped by
 * SKU plus stock status, a per-unit quantity total text, and the list of SKU-plus-status keys.
 * initModelAsync must run first, because the getters and converters read the fields it fills. If
 * the response or its Data is null, those fields stay null. The detail lines can also be regrouped
 * into editor models keyed by SKU, priced through a lazily built product-unit DAO and the bill's
 * customer. A static helper submits order TIDs to the audit action.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.IBaseModel;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncEmptyEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v104v.work.sell.SellEditorSkuStatusModel;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;

public class VehicleOrderV5DetailModel implements IBaseModel {

    /**
     * 在载车销结算单查看时LoadData及加载获得的OrderDetail集合
     */
    private List<OrderDetail> ProductDetails;
    /**
     * 在载车销结算单查看时LoadData及加载获得的OrderDetail以SKU+库存状态分组的树形结构集合
     */
    private List<NLevelRecyclerTreeView.NLevelTreeNode> mDetailTreeNodeList;

    /**
     * 在载车销结算单查看时LoadData及加载获得的OrderDetail的商品种类数量总计展示文本
     */
    private CharSequence mTotalProductUnitCountDisplayText;

    /**
     * Filled from OrderNote.Remark in initModelAsync; stays null if loading returned no data.
     */
    private String mRemark;
    /**
     * 关联操作的单据的ID
     */
    private String mBillTid;
    /**
     * 显示操作订单的基本信息
     */
    private VehicleOrderV5ListModel.Bill mBill;

    /**
     * Response envelope; its Data field carries the parsed OrderNote header and OrderDetail lines.
     */
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
    }

    public static class ApiResponseData {
        public OrderNote OrderNote;
        public List<OrderDetail> OrderDetail;
    }

    public VehicleOrderV5ListModel.Bill getBill() {
        return mBill;
    }

    public ApiResponseData getApiResponseData() {
        return mApiResponseData;
    }

    /**
     * Stays null when the LoadData call returns null or has no Data, so getApiResponseData then
     * returns null.
     */
    private ApiResponseData mApiResponseData;
    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {

    }

    @Override
    public void initModelAsync(@NonNull Bundle state) throws Exception {
        mBillTid = state.getString("TID");
        // The list row arrives as JSON under "ItemJson"; getSelectedSkuAndStockStatusModelListMap
        // later reads its CustomerID, so that method needs this key to have been present.
        mBill = JsonUtils.fromJson(state.getString("ItemJson"), VehicleOrderV5ListModel.Bill.class);

        // The request result is used directly on the next line, so this method waits for the
        // parsed LoadData response before anything is derived.
        ApiResponse respData =
                new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                        .setActionName("DMS.api.OrderNote.LoadData")
                        .addRequestParams("tid", mBillTid)
                        .request(ApiResponse.class);
        if (respData != null && respData.Data != null) {
            mApiResponseData = respData.Data;

            // OrderNote itself is not checked, so a response with Data but no OrderNote fails here
            // before the details are stored.
            mRemark = mApiResponseData.OrderNote.Remark;
            ProductDetails = mApiResponseData.OrderDetail;
            // Both derived values are computed once here and cached; the no-argument getters
            // return these cached results and do not recompute them.
            mDetailTreeNodeList = getDetailTreeNodeList(ProductDetails);
            mTotalProductUnitCountDisplayText = getTotalProductUnitCountDisplayText(ProductDetails);
        }
    }

    @Override
    public void onRestoreInstanceStateAsync(@Nullable Bundle savedInstanceState) {

    }

    public static class OrderNote {
        public String TID;
        public String OrderNumber;
        public String CustomerID;
        public String PersonID;
        public String WarehouseID;
        public String DealerID;
        public String OrderStatusKey;
        public String ApprovalDateTime;
        public String MakerDateTime;
        public String REQDeliverDate;
        public String IsAssigned;
        public String Discount;
        public String TotalSum;
        public String Remark;
        public String IsVehicleSale;
        public String GBLinkman;
        public String GBLinkTel;
        public String CollectionStauts;
        public String IsSince;
        public String IsPrint;
        public String DeliveryAddress;
        public String MakerPersonName;        //下单人姓名
        public String MakerAccountID;
        public String ContactorPhone;
        public String OrderDate;
        public String AccountID;
        public String PersonName;
        public String ParentOrderID;
        public String CustomerName;
        public String OrderSource;
        public String ApprovalPersonName;        //审核人姓名
        public String WarehouseName;
        public String VisitID;
        public String TotalSumByD;
    }

    public static class OrderDetail {
        public String OrderID;
        public String ProductID;
        public String ProductName;
        public String StockStatus;
        public double InPrice;
        public double TotalSum;
        public String Spec;
        public String InSum;
        public String OutWarehouseID;
        public String ProductNumber;
        public String Remark;
        public String ProductUnitID;
        public String ProductUnit;
        public String UseTypeKey;
        public String SKU;
        public String Batch;
        public String Manufacture;
        public String TID;
        public String OutWarehouseName;
        public List<ProductListItem> ProductList;
    }

    public static class ProductListItem {
        public String TID;
        public String ProductUnit;
        public String ProductUnitID;
        public String PriceNameKey;
        public double MinPrice;
        public double MaxPrice;
        public double StandardPrice;
        public double CostPrice;
        public double RetailPrice;
        public double WholeSalePrice;
        public String Spec;
        public double ConvertRatio;
        public boolean IsSaleDefaultUnit;
        public int PackageLevel;
    }

    /**
     * 获取明细以SKU+库存状态分组的树形结构集合
     */
    public List<NLevelRecyclerTreeView.NLevelTreeNode> getDetailTreeNodeList() {
        return mDetailTreeNodeList;
    }

    /**
     * Tag keys under which getDetailTreeNodeList stores the stock status and the growing quantity
     * text on each node; code reading the nodes must use these same constants.
     */
    public static final int TAG_KEY_STOCK_STATUS = 779;
    public static final int TAG_KEY_STR_ALL_COUNT = 3114 + 1;

    /**
     * Groups lines by the string SKU + StockStatus, where a null part becomes "null". The
     * LinkedHashMap keeps the first-seen group order. Example: lines (SKU A, status 1, 2 箱), (A,
     * 1, 3 个), (B, 1, 1 箱) give two nodes. Node A1 carries the text "2箱3个" and takes its name from
     * the first matching line's ProductName.
     */
    public List<NLevelRecyclerTreeView.NLevelTreeNode> getDetailTreeNodeList(List<OrderDetail> list) {
        // Null or empty input yields a new empty list, never null.
        if (list == null || list.isEmpty()) return new ArrayList<>();
        Map<String, NLevelRecyclerTreeView.NLevelTreeNode> result = new LinkedHashMap<>();
        NLevelRecyclerTreeView.NLevelTreeNode node;

        for (OrderDetail each : list) {
            //以sku和库存状态分组
            String strKey = each.SKU + each.StockStatus;
            node = result.get(strKey);
            if (node == null) {
                node = new NLevelRecyclerTreeView.NLevelTreeNode();
                node.setIsExpanded(true);
                node.setID(strKey);
                node.putTag(TAG_KEY_STOCK_STATUS, each.StockStatus);
                node.setName(each.ProductName);
                result.put(strKey, node);
            }

            // The tag holds a mutable StringBuilder, so later lines of the same group append to it
            // in place without putting the tag again.
            StringBuilder strAllCount = (StringBuilder) node.getTag(TAG_KEY_STR_ALL_COUNT);
            if (strAllCount == null) {
                strAllCount = new StringBuilder();
                node.putTag(TAG_KEY_STR_ALL_COUNT, strAllCount);
            }
            // Entries are appended with no separator, and the quantity comes from
            // NumberUtils.getInt on the InSum string.
            strAllCount.append(NumberUtils.getInt(each.InSum)).append(each.ProductUnit);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * 获取订单核实明细内商品的sku与其对应的库存状态的集合
     *
     * @return 选择的商品sku 和 库存状态的集合 如{sku+库存状态}。
     */
    @NonNull
    public ArrayList<String> getSelectedProductSkuAndStatusList() {
        // Keys use the same SKU + StockStatus concatenation as the tree node IDs, deduplicated and
        // kept in first-seen order.
        if (ProductDetails == null || ProductDetails.isEmpty())
            return new ArrayList<>();

        Set<String> selectedSkuStatusSet = new LinkedHashSet<>();
        for (OrderDetail each : ProductDetails) {
            selectedSkuStatusSet.add(each.SKU + each.StockStatus);
        }
        return new ArrayList<>(selectedSkuStatusSet);
    }

    /**
     * 获取选择sku 及其其对应的sku与状态组成内部item模型list 的map集合
     */
    public HashMap<String, ArrayList<SellEditorSkuStatusModel>> getSelectedSkuAndStockStatusModelListMap(Map<String, RS10_ProductPrice_CustomerGroupEntity> customerGroupPriceMap) {
        // Returns an empty map when no details were loaded, for example when initModelAsync got no
        // data.
        if (ProductDetails == null || ProductDetails.isEmpty()) {
            return new HashMap<>();
        }

        HashMap<String, ArrayList<SellEditorSkuStatusModel>> resultMap = new HashMap<>();

        for (OrderDetail eachDetail : ProductDetails) {
            // A line whose ProductID has no local product-unit entity is logged and skipped, so it
            // appears in no group.
            ProductUnitEntity orderDetailProductUnitEntity = getProductUnitEntityDao().getProductEntityByProductId(eachDetail.ProductID);
            if (orderDetailProductUnitEntity == null) {
                LogEx.w("getSelectedSkuAndStockStatusModelListMap", "找不到产品count=", eachDetail.InSum, "pid=", eachDetail.ProductID);
                continue;
            }
            // Two-level grouping: a list of status models per SKU, where a status model is matched
            // by the stock status of its first use-type entry, and each use-type entry is matched
            // by UseTypeKey. Example: two lines with the same SKU and status but use types X and Y
            // give one status model holding two use-type entries.
            ArrayList<SellEditorSkuStatusModel> listSkuStatusModel = resultMap.get(eachDetail.SKU);
            if (listSkuStatusModel == null) {
                listSkuStatusModel = new ArrayList<>();
                resultMap.put(eachDetail.SKU, listSkuStatusModel);
            }
            SellEditorSkuStatusModel skuStatusModel = null;
            for (SellEditorSkuStatusModel _skuStatusModel : listSkuStatusModel) {
                // StockStatus is dereferenced here, so each detail line must carry a non-null
                // stock status.
                if (!_skuStatusModel.getUseTypeList().isEmpty() && eachDetail.StockStatus.equals(_skuStatusModel.getUseTypeList().get(0).getStockStatusKey())) {
                    skuStatusModel = _skuStatusModel;
                    break;
                }
            }
            if (skuStatusModel == null) {
                // A new status model starts with an empty use-type list; it becomes matchable
                // because the block below adds its first entry in this same iteration.
                skuStatusModel = new SellEditorSkuStatusModel();
                listSkuStatusModel.add(skuStatusModel);
            }

            SellEditorUseTypeModel useTypeModel = null;
            for (SellEditorUseTypeModel _useTypeModel : skuStatusModel.getUseTypeList()) {
                if (_useTypeModel.getUseTypeKey().equals(eachDetail.UseTypeKey)) {
                    useTypeModel = _useTypeModel;
                    break;
                }
            }

            if (useTypeModel == null) {
                useTypeModel = new SellEditorUseTypeModel();
                useTypeModel.setSku(eachDetail.SKU);
                useTypeModel.setStockStatusKey(eachDetail.StockStatus);
                useTypeModel.setUseTypeKey(eachDetail.UseTypeKey);
                // SKU, status, use type and remark are taken from whichever line first creates the
                // entry; later lines of that entry do not change them.
                useTypeModel.setRemark(eachDetail.Remark);
                skuStatusModel.getUseTypeList().add(useTypeModel);
            }

            // Count, price and suggestion price are stored per ProductID, so one entry can hold
            // several product units of the same SKU. The double price is turned into text, so 12.5
            // becomes "12.5".
            useTypeModel.setCount(eachDetail.ProductID, eachDetail.InSum);
            useTypeModel.setPrice(eachDetail.ProductID, String.valueOf(eachDetail.InPrice));
            // Reads CustomerID from the bill parsed out of "ItemJson"; the customer group price
            // map is passed through to PriceManager unchanged.
            useTypeModel.setSuggestionPrice(eachDetail.ProductID, PriceManager.getSuggestionPrice(getBill().CustomerID, customerGroupPriceMap, orderDetailProductUnitEntity, eachDetail.StockStatus));
        }

        return resultMap;
    }

    private ProductUnitEntity.Dao mProductUnitEntityDao;

    /**
     * Created on first use and reused on later calls of this model.
     */
    private ProductUnitEntity.Dao getProductUnitEntityDao() {
        if (mProductUnitEntityDao == null) mProductUnitEntityDao = new ProductUnitEntity.Dao();
        return mProductUnitEntityDao;
    }

    public String getBillTid() {
        return mBillTid;
    }

    public String getRemark() {
        return mRemark;
    }

    /**
     * 获取商品种类数量总计展示文本
     *
     * @return 在initModelAsync中已初始化的mTotalProductUnitCountDisplayText
     */
    public CharSequence getTotalProductUnitCountDisplayText() {
        return mTotalProductUnitCountDisplayText;
    }

    /**
     * 获取载车销订单 商品种类数量总计展示文本
     *
     * @return 返回String
     */
    public CharSequence getTotalProductUnitCountDisplayText(List<OrderDetail> orderDetailList) {
        // Null or empty input gives "", while an empty map passed to the helper gives "0". So a
        // list whose counts are all zero or less yields "0", not "".
        if (orderDetailList == null || orderDetailList.isEmpty())
            return "";

        Map<String, Integer> unitAndCountMap = new LinkedHashMap<>();

        int count;
        for (OrderDetail product : orderDetailList) {
            // Lines with a parsed count of zero or less are skipped, so they add no unit to the
            // map.
            count = Utils.obj2int(product.InSum, 0);

            if (count <= 0) continue;

            // The same valueOfNoNull call is used for both lookup and store, so the read and write
            // keys always match. Example: lines of 2 箱, 3 个 and 1 箱 give {箱=3, 个=3}, shown as
            // "3箱3个".
            Integer unitCount = unitAndCountMap.get(net.fentalio.framework.utils.TextUtils.valueOfNoNull(product.ProductUnit));
            if (unitCount == null) unitCount = 0;
            unitCount += count;
            unitAndCountMap.put(net.fentalio.framework.utils.TextUtils.valueOfNoNull(product.ProductUnit), unitCount);
        }
        return getTotalProductUnitCountDisplayText2(unitAndCountMap);
    }

    /**
     * Static, so other screens can reuse it for their own unit-to-count maps. Entries with a null
     * value or a value below 1 are dropped, and "0" is returned when nothing remains.
     */
    public static String getTotalProductUnitCountDisplayText2(Map<String, Integer> map) {
        if (map == null || map.size() == 0) return "0";

        StringBuilder strAll = new StringBuilder();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() != null && entry.getValue() >= 1) {
                strAll.append(entry.getValue()).append(entry.getKey());
            }
        }
        // String.valueOf on the StringBuilder returns its accumulated text.
        return String.valueOf(strAll.length() == 0 ? "0" : strAll);
    }


    /**
     * 载车销订单审核API
     *
     * @param activity 上下文
     * @param tids     要审核的订单的TID集合
     * @param status   审核类型
     */

    public static void auditOnline(BaseActivity activity, List<String> tids, String status, AsyncGetInterface4.OnRequestErrorListener errorListener, AsyncGetInterface4.OnRequestSuccessListener<AsyncEmptyEntity> successListener) {
        final String ACTION_NAME = "DMS.api.OrderNote.AuditPass";
        try {
            // Logs the TID list as JSON together with the requested status before sending.
            LogEx.i(ACTION_NAME, "tid=", JsonUtils.toJson(tids), status);

            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncEmptyEntity>()
                    .setActionName(ACTION_NAME)
                    .addRequestParams("tids", android.text.TextUtils.join(",", tids))
                    .addRequestParams("Status", status)
                    .setOnError(errorListener)
                    .setOnSuccess(successListener)
                    .requestAsyncWithDialog(activity, AsyncEmptyEntity.class);
        } catch (Exception ex) {
            // Exceptions raised while building or sending the request go to the same error
            // listener as request failures, so callers handle a single error path. The listener
            // may be null.
            LogEx.w(ACTION_NAME, ex);
            if (errorListener != null) errorListener.onRequestError(ex);
        }
    }
}
