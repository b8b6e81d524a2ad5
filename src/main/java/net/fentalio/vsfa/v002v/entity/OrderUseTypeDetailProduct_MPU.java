/*
 * Builds per-use-type product rows. Each row copies a product entity's SKU, stock status and
 * product type, and takes a clone of every unit, whose prices come from a price map loaded by a
 * Callable the factory supplies. The public factories differ in item type, whether dealer rules
 * apply, the test that decides price filling and the source of the price map, and all of them end
 * in one internal builder. While building, unit counts are reserved in the shared
 * StockOperationPresentation_MPU instance through changeUseCount(oldCount, newCount). Those
 * reservations are later released with restoreStockCount, or with restoreStockCountAsReturnMode
 * for returns, whose counts are reserved negated.
 */
package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v104v.work.order.OrderVOLPriceManager;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesPriceCountEditorDialog;
import net.fentalio.vsfa.v104v.work.return_sales.ReturnSalesType;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductAdapter_MPU_PriceCountEditorDialog;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v128v.dealer_price_rule.DealerPriceRuleManager;

/**
 * Implements MultiItemEntity so that a multi-type list adapter picks each row's layout from
 * getItemType.
 */
public class OrderUseTypeDetailProduct_MPU implements MultiItemEntity {
    /**
     * Fixed at construction. The constructor is private, so every instance comes from a factory:
     * product-group factories pass 4 and every other factory passes 2.
     */
    private final int mItemType;
    private OrderUseTypeDetailProduct_MPU(int itemType)
    {
        mItemType = itemType;
    }

    private String ProductTypeKey;
    private String Remark;
    private String SKU;
    private String SKUName;
    private String StockStatus;
    private List<ProductUnit> mUnits;
    private String UseTypeKey;
    private String UseTypeName;

    /**
     * Lazily filled index from product ID to unit. It is built once, on the first getUnit call,
     * from the units present at that moment. Because newInstanceInternal adds all units before
     * returning, a factory-made row is complete before any lookup.
     */
    private LinkedHashMap<String, ProductUnit> mProductIDAndUnitMap;
    //region Key
    /**
     * 获取某个使用类型的产品的状态
     * @param entity 不需要SKUType字段
     */
    @NonNull
    public static String getPidStatusUseTypeAsKey(OrderUseTypeDetailProduct_MPU entity,@Nullable String currentUseTypeKey) {
        // Joins SKU, stock status and use-type key with no separator. For SKU "A1", status "S" and
        // key "U" the key is "A1SU". A null currentUseTypeKey is appended as the text "null" by
        // Java string concatenation.
        return entity.getSKU() + TextUtils.valueOfNoNull(entity.getStockStatus())+currentUseTypeKey;
    }

    /**
     * 获取某个使用类型的产品的状态
     * @param entity 不需要SKUType字段
     */
    @NonNull
    public static String getPidStatusUseTypeAsKey(OrderUseTypeDetailProduct_MPU entity) {
        // Same key, built from the row's own use-type key rather than one the caller passes in.
        return getPidStatusUseTypeAsKey(entity, entity.getUseTypeKey());
    }
    //endregion

    //region Instance4SFA
    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstance(@Nullable String useTypeKey, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable String priceGroupdId)
    {
        // Resolves the display name from the key, then delegates to the overload that takes an
        // explicit name.
        String useTypeName = ProductUseType.getUseTypeLongName(useTypeKey);
        return newInstance(useTypeKey , useTypeName,orderDetailProductEntity,priceGroupdId);
    }
    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstance(@Nullable String useTypeKey,@Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String priceGroupdId)
    {
        // Standard order path. Dealer price rules are applied, and prices are filled only when
        // isHadValidPriceAndNotGiftType passes. The price map query runs inside the Callable, so
        // it is only executed when prices are actually filled.
        return newInstanceInternal(2, useTypeKey,useTypeName, orderDetailProductEntity, true, ProductUseType.isHadValidPriceAndNotGiftType(useTypeKey, orderDetailProductEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(orderDetailProductEntity.getCustomerId(), priceGroupdId);
                    }
                });
    }
    //endregion

    //region Instance4VOL
    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstance4VOL(@Nullable String useTypeKey, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String customerId)
    {
        // Same name lookup as the standard path, followed by delegation to the VOL overload.
        String useTypeName = ProductUseType.getUseTypeLongName(useTypeKey);
        return newInstance4VOL(useTypeKey,useTypeName,orderDetailProductEntity,customerId);
    }
    public static OrderUseTypeDetailProduct_MPU newInstance4VOL(@Nullable String useTypeKey, @Nullable String useTypeName, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String customerId)
    {
        // VOL path. Dealer rules are off, a VOL-specific test decides price filling, and the price
        // map comes from OrderVOLPriceManager keyed by customerId instead of from a price group
        // query.
        return newInstanceInternal(2, useTypeKey,useTypeName, orderDetailProductEntity, false, ProductUseType.isHadValidPriceAndNotGiftTypeOfVOL(useTypeKey, orderDetailProductEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return OrderVOLPriceManager.getProductIDStatusAndRS10Map(customerId);
                    }
                });
    }
    //endregion

    //region Instance4SalesBack
    public static OrderUseTypeDetailProduct_MPU newInstance4ReturnSales(@Nullable String useTypeKey, @Nullable String useTypeName,
                                                                        @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity,
                                                                        @Nullable String priceGroupdId,@Nullable ReturnSalesPriceCountEditorDialog.UseTypeModel useTypeModel)
    {
        // Return path. Prices are filled unless ReturnSalesType reports the use type as having no
        // price. The return model passed here makes the builder reserve its counts as negative
        // values.
        return newInstanceInternal(2, useTypeKey,useTypeName, orderDetailProductEntity, true, !ReturnSalesType.isHadNoPrice(useTypeKey),
                null, useTypeModel, null,
                ()->new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(orderDetailProductEntity.getCustomerId(), priceGroupdId));
    }
    //endregion

    public static OrderUseTypeDetailProduct_MPU newInstance4UserSelectedUseTypeModel(String useTypeKey
            , final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String priceGroupdId
            , SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel userSelectedModel) {
        // The user-selected model supplies count and price for each unit. Unlike the sell and
        // return models, its counts are copied without any stock reservation.
        return newInstanceInternal(2, useTypeKey,ProductUseType.getUseTypeLongName(useTypeKey), orderDetailProductEntity, true, ProductUseType.isHadValidPriceAndNotGiftType(useTypeKey, orderDetailProductEntity.getProductTypeKey()),
                null, null,
                userSelectedModel,
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return  new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(orderDetailProductEntity.getCustomerId(), priceGroupdId);
                    }
                }
        );
    }

    @NonNull
    public static OrderUseTypeDetailProduct_MPU newInstanceByDealerId(@Nullable String useTypeKey, @Nullable String useTypeName,
                                                                     @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity,
                                                                     @Nullable final String priceGroupdId,
                                                                      @Nullable final String dealerId) {
        // Same as the standard path, except that the price map query is also narrowed by dealerId.
        return newInstanceInternal(
                2,
                useTypeKey,useTypeName, orderDetailProductEntity, true, ProductUseType.isHadValidPriceAndNotGiftType(useTypeKey, orderDetailProductEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGroupIdAndDealerId(orderDetailProductEntity.getCustomerId(), priceGroupdId,dealerId);
                    }
                });
    }
    public static OrderUseTypeDetailProduct_MPU newInstance4ProductGroup(
            @Nullable String useTypeKey, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String priceGroupdId)
    {
        // Product-group row: item type 4 with the standard pricing and dealer-rule behaviour.
        return newInstanceInternal(4, useTypeKey,ProductUseType.getUseTypeLongName(useTypeKey), orderDetailProductEntity, true, ProductUseType.isHadValidPriceAndNotGiftType(useTypeKey, orderDetailProductEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return  new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(orderDetailProductEntity.getCustomerId(), priceGroupdId);
                    }
                });
    }
    @Override
    public int getItemType() {
        // Returns the item type fixed by the factory that created this row.
        return mItemType;
    }
    public static OrderUseTypeDetailProduct_MPU newInstance4ProductGroup4VOL(
            @Nullable String useTypeKey, @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, @Nullable final String customerId)
    {
        // Product-group row priced the VOL way: item type 4, no dealer rules, and prices from
        // OrderVOLPriceManager.
        return newInstanceInternal(4, useTypeKey, ProductUseType.getUseTypeLongName(useTypeKey), orderDetailProductEntity, false, ProductUseType.isHadValidPriceAndNotGiftTypeOfVOL(useTypeKey, orderDetailProductEntity.getProductTypeKey()),
                new Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>>() {
                    @Override
                    public Map<String, RS10_ProductPrice_CustomerGroupEntity> call() {
                        return OrderVOLPriceManager.getProductIDStatusAndRS10Map(customerId);
                    }
                });
    }

    public static OrderUseTypeDetailProduct_MPU newInstance4SellInputDataUseTypeModel(SellEditorUseTypeModel useTypeModel, OrderDetailProductEntity_MPU orderDetailProductEntity, String priceGroupdId) {
        // The use-type key comes from the sell model. The model's counts are reserved against
        // stock, replacing any OCR count.
        return newInstanceInternal(2, useTypeModel.getUseTypeKey(), ProductUseType.getUseTypeLongName(useTypeModel.getUseTypeKey()), orderDetailProductEntity, true, ProductUseType.isHadValidPriceAndNotGiftType(useTypeModel.getUseTypeKey(), orderDetailProductEntity.getProductTypeKey()),
                useTypeModel, null, null,
                ()->new RS10_ProductPrice_CustomerGroupEntity.Dao(VSfaApplication.getInstance()).getPricingByGropId(orderDetailProductEntity.getCustomerId(), priceGroupdId));
    }

    private static OrderUseTypeDetailProduct_MPU newInstanceInternal( int itemType
            ,@Nullable String useTypeKey ,@Nullable String useTypeName,
                                              @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, boolean applyDealerRules,
                                              boolean isFillPrice,
                                              @Nullable Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>> priceMapCallable)
    {
        // Overload for factories with no editor model: all three model arguments are null, so no
        // remark is copied and no model count or price is applied.
        return newInstanceInternal(itemType, useTypeKey,useTypeName, orderDetailProductEntity, applyDealerRules, isFillPrice, null, null, null, priceMapCallable);
    }

    private static OrderUseTypeDetailProduct_MPU newInstanceInternal(int itemType, @Nullable String useTypeKey,@Nullable String useTypeName,
                                                                     @NonNull final OrderDetailProductEntity_MPU orderDetailProductEntity, boolean applyDealerRules, boolean isFillPrice
            , @Nullable SellEditorUseTypeModel useTypeModel, @Nullable ReturnSalesPriceCountEditorDialog.UseTypeModel returnUseTypeModel,
                                                                     @Nullable SelectProductAdapter_MPU_PriceCountEditorDialog.UserSelectedUseTypeModel userSelectedUseTypeModel,
                                                                     @Nullable Callable<Map<String, RS10_ProductPrice_CustomerGroupEntity>> priceMapCallable)
    {
        // Builds the row in a fixed order: header fields, price-lookup status, price map, then
        // each unit in turn through pricing, the OCR count and the model count.
        OrderUseTypeDetailProduct_MPU newInstance = new OrderUseTypeDetailProduct_MPU(itemType);
        newInstance.setSKU(orderDetailProductEntity.getSKU());
        newInstance.setSKUName(orderDetailProductEntity.getSKUName());
        // With the feature flag on, the remark comes from the first non-null model, checked in the
        // order sell, return, user-selected. With the flag off, the remark is always null.
        if(CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
            if (useTypeModel != null)
                newInstance.setRemark(useTypeModel.getRemark());
            else if (returnUseTypeModel != null)
                newInstance.setRemark(returnUseTypeModel.getRemark());
            else if (userSelectedUseTypeModel != null)
                newInstance.setRemark(userSelectedUseTypeModel.getRemark());
            else
                newInstance.setRemark(null);
        }else {
            newInstance.setRemark(null);
        }
        newInstance.setStockStatus(orderDetailProductEntity.getStockStatus());
        newInstance.setProductTypeKey(orderDetailProductEntity.getProductTypeKey());
        newInstance.setUseTypeKey(useTypeKey);
        newInstance.setUseTypeName(useTypeName);

        // curStockStatus only affects the price lookup. The row's own StockStatus and every stock
        // reservation below still use the entity's status.
        String curStockStatus = orderDetailProductEntity.getStockStatus();
        // The override applies only when the flag is on and the given name equals the return-sales
        // name for this key, which is the case for rows built as returns.
        if(CM01_LesseeCM.isEnableReturnSalesOnlyUseNormalPrice() && useTypeName != null  &&  useTypeName.equals(ReturnSalesType.getName(useTypeKey))){
            curStockStatus = "01";
        }
        // Stays null when prices are not filled, when no Callable was given, or when the Callable
        // throws. A thrown exception is logged as a warning and building continues.
        Map<String, RS10_ProductPrice_CustomerGroupEntity> rs10MapByProductIDAndStatus = null;
        if(isFillPrice && priceMapCallable != null) {
            try {
                rs10MapByProductIDAndStatus = priceMapCallable.call();
            } catch (Exception e) {
                LogEx.w("mCustomerProductPricingRunnable.call",e);
            }
        }
        // Each source unit is cloned, and every later price or count change goes to the clone held
        // by this row.
        for (ProductUnit productUnit : orderDetailProductEntity.getUnits()) {
            ProductUnit unit = productUnit.clone();
            newInstance.getUnits().add(unit);
            if(isFillPrice) {
                // Called even when the map is null because loading failed. Dealer rules run after
                // the base prices so that they can adjust them.
                PriceManager.fillAllPrices(orderDetailProductEntity.getCustomerId(),rs10MapByProductIDAndStatus,unit, curStockStatus);
                if (applyDealerRules) {
                    DealerPriceRuleManager.setProductPrice(unit);
                }
            }else{
                // Unpriced use types get "0" for all four price fields rather than keeping
                // whatever the clone carried.
                unit.setMaxPrice("0");
                unit.setMinPrice("0");
                unit.setProductPrice("0");
                unit.setSuggestionPrice("0");
            }
            // An OCR count for this product ID is reserved from 0 up to that count. If the full
            // amount cannot be reserved, the builder falls back to whatever getCount returns.
            String productUnitIdAndAiOcrCount = orderDetailProductEntity.getProductUnitIdAndAiOcrCount(unit.getProductID());
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(productUnitIdAndAiOcrCount)){
                if (StockOperationPresentation_MPU.getInstance().changeUseCount(orderDetailProductEntity.getSKU(), orderDetailProductEntity.getStockStatus(), unit.getProductID(), 0, Utils.obj2int(productUnitIdAndAiOcrCount,0))) {
                    unit.setProductCount(productUnitIdAndAiOcrCount);
                } else {
                    // Example: OCR says 10, reserving 10 fails and getCount returns 6, so the
                    // builder reserves 0→6 and the unit count becomes 6. If getCount returns 0 or
                    // less, nothing is reserved and the clone's count is left unchanged.
                    int count = StockOperationPresentation_MPU.getInstance().getCount(orderDetailProductEntity.getSKU(), orderDetailProductEntity.getStockStatus(), unit.getProductID());
                    if(count>0 && StockOperationPresentation_MPU.getInstance().changeUseCount(orderDetailProductEntity.getSKU(), orderDetailProductEntity.getStockStatus(), unit.getProductID(), 0, count)){
                        unit.setProductCount(count);
                    }
                }
            }
            // This block runs after the OCR step, so when a use-type model is given, its count and
            // price replace anything set above for the same unit, the stock moving from that count.
            if (CM01_LesseeCM.isEnableSelectProductAndEditNow()) {
                // The reservation moves from the unit's current count, which is the OCR count if
                // one was set, to the model's count, so only the difference is taken from stock.
                // Example: OCR 4 and model 7 gives changeUseCount(4, 7).
                if (useTypeModel != null) {
                    String count = useTypeModel.getCount(unit.getProductID());
                    if (StockOperationPresentation_MPU.getInstance().changeUseCount(orderDetailProductEntity.getSKU(), orderDetailProductEntity.getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), Utils.obj2int(count))) {
                        unit.setProductCount(count);
                    } else {
                        // On failure the count is left as it was and an error is logged, but the
                        // model's price below is still applied.
                        LogEx.e("销售 选择产品 时,能够立即录入数量,价格的功能", "理论上不应该出现实际添加后库存却不足的情况,明明之前编辑时已经检查了库存!", "pId=", unit.getProductID(), "Count=", count);
                    }
                    unit.setProductPrice(useTypeModel.getPrice(unit.getProductID()));
                } else if (returnUseTypeModel != null) {
                    // Parsed with the single-argument obj2int, unlike the OCR count above, which
                    // passes an explicit default of 0.
                    String count = returnUseTypeModel.getCount(unit.getProductID());
                    // Return quantities are reserved as a negative used count, so a return of 3
                    // moves the used count from the unit's count (0 unless an OCR count was taken) to -3. restoreStockCountAsReturnMode undoes this
                    // with the same sign.
                    if (StockOperationPresentation_MPU.getInstance().changeUseCount(orderDetailProductEntity.getSKU(), orderDetailProductEntity.getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), Utils.obj2int(count) * -1)) {
                        unit.setProductCount(count);
                    } else {
                        // As on the sell path, a failed reservation keeps the previous count and
                        // only logs, while the return model's price is still set.
                        LogEx.e("退货回收 选择产品 时,能够立即录入数量,价格的功能", "理论上不应该出现实际添加后库存却不足的情况,明明之前编辑时已经检查了库存!", "pId=", unit.getProductID(), "Count=", count);
                    }
                    unit.setProductPrice(returnUseTypeModel.getPrice(unit.getProductID()));
                } else if (userSelectedUseTypeModel != null) {
                    // Count and price are copied as given. No stock is reserved, so restoring
                    // stock for these rows releases an amount that this builder never took.
                    unit.setProductCount(userSelectedUseTypeModel.getCount(unit.getProductID()));
                    unit.setProductPrice(userSelectedUseTypeModel.getPrice(unit.getProductID()));
                }
            }
        }
        // The returned row already holds its stock reservations, so discarding it without
        // restoring stock leaves those counts reserved.
        return newInstance;
    }

    public String getProductTypeKey() {
        return ProductTypeKey;
    }

    public void setProductTypeKey(String productTypeKey) {
        ProductTypeKey = productTypeKey;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public String getSKUName() {
        return SKUName;
    }

    public void setSKUName(String SKUName) {
        this.SKUName = SKUName;
    }

    public String getStockStatus() {
        return StockStatus;
    }

    public void setStockStatus(String stockStatus) {
        StockStatus = stockStatus;
    }

    @Nullable
    public ProductUnit getUnit(String productId){
        if (mProductIDAndUnitMap == null) {
            mProductIDAndUnitMap = new LinkedHashMap<>();
            for (ProductUnit unit : getUnits()) {
                mProductIDAndUnitMap.put(unit.getProductID(), unit);
            }
        }
        return mProductIDAndUnitMap.get(productId);
    }
    @NonNull
    public List<ProductUnit> getUnits() {
        if(mUnits == null)
            mUnits = new ArrayList<>();
        return mUnits;
    }

    public void setUnits(List<ProductUnit> units) {
        mUnits = units;
    }

    public String getUseTypeKey() {
        return UseTypeKey;
    }

    public void setUseTypeKey(String useTypeKey) {
        UseTypeKey = useTypeKey;
    }

    public String getUseTypeName() {
        return UseTypeName;
    }

    public void setUseTypeName(String useTypeName) {
        UseTypeName = useTypeName;
    }

    /**
     * True when every unit's count parses to 0. Unparsable or empty counts also count as 0, and a
     * row with no units returns true. Example: counts "0", "" and "0" give true, while "0" and "2"
     * give false.
     */
    public boolean isHadNoCount() {
        for (ProductUnit unit : getUnits()) {
            int count = Utils.obj2int(unit.getProductCount(),0);
            if(count!=0)
                return false;
        }
        return true;
    }

    /**
     * Same check as isHadNoCount, applied to the planned counts instead of the actual counts.
     */
    public boolean isHadNoPlanCount() {
        for (ProductUnit productUnit : getUnits()) {
            if(Utils.obj2int(productUnit.getProductPlanCount(),0)!=0)
                return false;
        }
        return true;
    }

    /**
     * Re-evaluates the price test with this row's stored keys, so it matches the decision the
     * standard factories made at build time.
     */
    public boolean isHadValidPriceAndNotGiftType() {
        return ProductUseType.isHadValidPriceAndNotGiftType(UseTypeKey, ProductTypeKey);
    }
    /**
     * VOL version of the price test, matching what the VOL factories used at build time.
     */
    public boolean isHadValidPriceAndNotGiftTypeOfVOL() {
        return ProductUseType.isHadValidPriceAndNotGiftTypeOfVOL(UseTypeKey, ProductTypeKey);
    }

    /**
     * Delegates to CM01_LesseeCM using only this row's use-type key.
     */
    public boolean isNotTeJiaAndNeedCtrlPrice() {
        return CM01_LesseeCM.isNotTeJiaAndNeedCtrlPrice(UseTypeKey);
    }

    /**
     * 按照数量归还库存
     * @return 是否成功全部恢复库存
     */
    public boolean restoreStockCount() {
        // Each unit's reservation is moved from its current count to 0. A failed unit keeps its
        // count, so a later call can retry it, and its details and the current displayed total are
        // logged. The loop still continues through the remaining units.
        boolean isFail = false;
        for (ProductUnit unit : getUnits()) {
            if (StockOperationPresentation_MPU.getInstance().changeUseCount(getSKU(), getStockStatus(), unit.getProductID(), unit.getProductCountAsInt(), 0)) {
                unit.setProductCount("0");
            }else{
                isFail = true;
                LogEx.i("StockOperationPresentation_MPU", "restoreStockCount.UseType.changeUseCount失败",  getSKU(), getSKUName(), getStockStatus(), "Pid=", unit.getProductID(), "Count=", unit.getProductCountAsInt(), "当前库存=", StockOperationPresentation_MPU.getInstance().getTotalCount4Display(getSKU(), getStockStatus(), null));
            }
        }
        // True only when every unit was released, which includes a row with no units.
        return !isFail;
    }

    /**
     * 按照退货数量恢复库存
     * @return 是否成功全部恢复库存
     */
    public boolean restoreStockCountAsReturnMode() {
        // Same loop as restoreStockCount, but the old count is negated to match the sign used when
        // the return was reserved. Failures are not logged here.
        boolean isFail = false;
        for (ProductUnit unit : getUnits()) {
            // Example: a return count of 3 was reserved as -3, so this call is changeUseCount(-3,
            // 0), and the unit count is reset to "0" on success.
            if (StockOperationPresentation_MPU.getInstance().changeUseCount(getSKU(), getStockStatus(), unit.getProductID(), unit.getProductCountAsInt()*-1, 0)) {
                unit.setProductCount("0");
            }else{
                isFail = true;
            }
        }
        // True only when every unit's reservation was released.
        return !isFail;
    }

}
