/*
 * Builds a printed slip for a customer visit, covering sold, returned, exchanged, reserved and
 * delivered products, award cards, and the receivable, cost and paid money lines. Callers fill the
 * template through its setters. They then call startPrint or startPrintAll, which chain three
 * steps: a confirmation when nothing was paid, the print-or-share dialog, and an optional
 * print-mode dialog, before printNow runs. The dialogs store the chosen print mode key and the
 * barcode checkbox on the template. printEx reads both of these when it writes the top, center,
 * collections and bottom parts in that order. Each part switches on the same mode key, so one key
 * decides the title, the bill number and which sections appear.
 */
package net.fentalio.vsfa.v007v.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.printer.IPrinter;
import net.fentalio.framework.printer.PrintFontEnlarge;
import net.fentalio.framework.printer.PrintFontHeight;
import net.fentalio.framework.printer.PrintTable;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v002v.entity.C042;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

/**
 * Helpers such as printHeadInfo, printLine, printHeaderLine, printWithLarger, padLeftAndRight and
 * printReceivedArea are called on this instance but are not declared here, so they come from
 * VSfaBasePrintTemplateOuter or its ancestors.
 */
public class MakeCollectionsPrintTemplate extends VSfaBasePrintTemplateOuter {
    /**
     * The mode keys are plain strings because they are matched against the strings returned by
     * CM01_LesseeCM.getPrintModeKeyList4MakeCollections() and used directly as switch labels. Key
     * "0" prints every product section.
     */
    public static final String PRINT_MODE_KEY_0_ALL = "0";
    /**
     * Mode 1 replaces the product tables with the totals held in mTotalInfo4Sell and
     * mTotalInfo4SellOfWoShou.
     */
    public static final String PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY = "1";
    /**
     * Mode 2 prints only the sell table, prints mSalesNO as the bill number, and skips the
     * collections part.
     */
    public static final String PRINT_MODE_KEY_2_ONLY_SELL = "2";
    /**
     * Mode 3 prints only the return table, prints mSalesReturnNO as the bill number, and skips the
     * collections part.
     */
    public static final String PRINT_MODE_KEY_3_ONLY_RETURN = "3";
    /**
     * Mode 4 prints the same product sections as mode 0. printEx_CheXiao then leaves out the paid,
     * balance and last-balance lines.
     */
    public static final String PRINT_MODE_KEY_4_ONLY_DETAIL = "4";
    /**
     * Mode 5 prints no product sections, so the slip has only the header, the money lines and the
     * bottom.
     */
    public static final String PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO = "5";
    /**
     * Set through setReturnSalesNO. It is printed as the bill number only in mode 3.
     */
    private String mSalesReturnNO;
    private String mSalesNO;
    /**
     * Printed after every bill number as "V" plus this value. For example, bill "A100" with
     * version 2 prints as "A100 - V2".
     */
    private int mDataVersion;
    private String mOptPersonPhone;

    /**
     * Holds one name and amount pair, used by the cost, pay and receivable lists. Both fields are
     * printed exactly as given, either side by side or as two table cells.
     */
    public static class Payment{
        public String payment, amount;
    }
    /**
     * Printed under the cost header by printEx_CheXiao_FeiYong. A null or empty list prints
     * nothing.
     */
    private List<Payment> mCostList;
    /**
     * Printed under the paid header. An empty list also makes startPrint_CheckIsOk ask the user
     * before printing.
     */
    private List<Payment> mPayList;
    /**
     * Printed under the receivable header. Null or empty skips that header and its total.
     */
    private List<Payment> mReceivableList;
    /**
     * Preformatted amount strings printed mostly as given. A few go through NumberUtils.getPrice,
     * and m预收款, m本次结余 are parsed as numbers to choose which lines to print.
     */
    private String m应收总计,m实收现金,mM本次合计收款,
            m优惠金额,m兑奖金额合计,m兑奖加钱金额合计,
            mUnChongDiAccountName,
    m销售商品小计, m销售折扣合计, m配送商品小计, m配送折扣合计, m退货金额总计, m费用总计, m预收款, m本次结余, m订货金额总计;
    /**
     * Only changes the cost header wording, and, in V5 mode, whether the cost total line names
     * mUnChongDiAccountName.
     */
    private boolean mIsCostOffsetReceivables;//费用是否允许冲抵应收

    /**
     * 奖卡
     */
    public static class AwardCard {
        public String ProductName;
        public String ProductNum;
        public String ProductUnit;
        public String AwardCardName;
        public String AwardCardNum;
        public String TotalSum;
    }

    /**
     * Amounts and counts are kept as strings. The Big* fields form the large-unit row, and Count,
     * Price, Amount form a second, small-unit row.
     */
    public static class Product {
        public String ProductName;
        public String UseTypeKey;
        public String ProductBarCode;
        public String ProductBarCodeOfSKU;
        public String Status;
        public String BigCount;
        public String BigPlanCount;
        public String BigPrice;
        public String BigAmount;
        public String Count;
        public String PlanCount;
        public String Price;
        public String Amount;
        public String ProductionDate;
        /**
         * Read only when CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways() is on. Each
         * entry prints one indented row built from its ProductBarCode, Status, Count, Price and
         * Amount.
         */
        public List<Product> UnitList;
        /**
         * Filled by the first getDisplayName call and reused afterwards.
         */
        private String mDisplayName;

        /**
         * 显示名称只在第一次调用时拼接，之后返回缓存的结果
         */
        public String getDisplayName(int index) {
            if (mDisplayName == null) {
                mDisplayName = ProductName;
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(UseTypeKey)) {
                    // Key "01" gets its prefix only when isPrintProductUseTypeXiao() is true. Any
                    // other non-blank key always gets one.
                    if ("01".equalsIgnoreCase(UseTypeKey)) {
                        if (CM01_LesseeCM.isPrintProductUseTypeXiao()) {
                            mDisplayName = String.format("[%s]%s", C042.getUseTypeShortName(UseTypeKey), mDisplayName);
                        }
                    } else {
                        mDisplayName = String.format("[%s]%s", C042.getUseTypeShortName(UseTypeKey), mDisplayName);
                    }
                }
                // In the always-SKU mode, equal codes give one barcode line, and only when the
                // code is non-blank. Differing codes give a "code - skuCode" line even when one
                // side is blank. Two nulls count as equal under android.text.TextUtils.equals.
                if (CM01_LesseeCM.isPrintProductionBarcodeOfSkuAlways()) {
                    if (android.text.TextUtils.equals(ProductBarCode, ProductBarCodeOfSKU)) {
                        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ProductBarCode)) {
                            mDisplayName = String.format("%s\n%s", mDisplayName, CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCode));
                        }
                    } else {
                        mDisplayName = String.format("%s\n%s - %s", mDisplayName,
                                CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCode),
                                CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCodeOfSKU));
                    }
                } else if (CM01_LesseeCM.isPrintProductionBarcode() && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(ProductBarCode)) {
                    mDisplayName = String.format("%s\n%s", mDisplayName, CM01_LesseeCM.isPrintProductionBarcodeWithFormat(ProductBarCode));
                }
                // Added last, so the number comes before the use-type prefix, as in "3.[x]Tea".
                if (CM01_LesseeCM.isPrintListItemIndex()) {
                    mDisplayName = index + "." + mDisplayName;
                }
            }
            return mDisplayName;
        }

        @Override
        public String toString() {
            // The JSON form is what the LogEx.w calls record for skipped items. Any Throwable from
            // serialization falls back to Object.toString.
            try {
                return JsonUtils.toJson(this);
            } catch (Throwable e) {
                return super.toString();
            }
        }
    }
    /**
     * Each product list is printed in its own section only when it is non-null and non-empty.
     */
    private List<Product> mReturnSalesProductList;
    private List<Product> mReserveProductList;
    private List<Product> mSellProductList;
    /**
     * Products handed out in an exchange, printed by printEx_TiaoHuanChu.
     */
    private List<Product> ExchangeReturnProducts;
    /**
     * Products taken back in an exchange, printed by printEx_TiaoHuanRu.
     */
    private List<Product> ExchangeRecycleProducts;

    private List<Product> mDeliveryProductList;
    /**
     * Printed in mode 1 whenever it is non-null. The WoShou totals are printed there only when
     * they are also isNotEmpty().
     */
    @Nullable
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo4Sell;
    private ProductTotalInfoHelper.TotalInfo4All mTotalInfo4SellOfWoShou;
    private String mSellRemark;
    /**
     * Has a getter and setter but is not read by any print method in this class.
     */
    private List<Product> mAlsoProductList;
    private List<AwardCard> mCashAwardCardList;
    private Map<String, List<AwardCard>> mProductAwardCardMap;
    private Map<String, List<AwardCard>> mPaySumProductAwardCardMap;
    private String mLastCustomerBalance;
    /**
     * Written only through setPrintModeKey, usually from the mode dialogs or from startPrintAll
     * before printing.
     */
    private String mPrintModeKey;

    private String mCustomerID;
    private String mCustomerName;
    private String mCustomerNumber;
    private String mCustomerTel;
    private String mCustomerAddress;
    private String mCompanyName;
    /**
     * Stays false unless the options dialog is confirmed. Barcode rows need both this and
     * CM01_LesseeCM.isPrintProductionBarcodeAs1D().
     */
    private boolean isUserEnablePrintProductionBarcodeAs1D;//用户是否勾选了打印条形码
    /**
     * Read once when the template is created. It decides whether every product table fills its
     * status column or passes the IgnoreColumn marker there.
     */
    private final boolean mIsPrintStatus = CM01_LesseeCM.isPrintProductionStatus();

    public String getM优惠金额() {
        return m优惠金额;
    }

    public void setM优惠金额(String m优惠金额) {
        this.m优惠金额 = m优惠金额;
    }

    public String getM兑奖金额合计() {
        return m兑奖金额合计;
    }

    public void setM兑奖金额合计(String m兑奖金额合计) {
        this.m兑奖金额合计 = m兑奖金额合计;
    }

    public String getM兑奖加钱金额合计() {
        return m兑奖加钱金额合计;
    }

    public void setM兑奖加钱金额合计(String m兑奖加钱金额合计) {
        this.m兑奖加钱金额合计 = m兑奖加钱金额合计;
    }

    public List<Payment> getCostList() {
        return mCostList;
    }

    public void setCostList(List<Payment> costList) {
        this.mCostList = costList;
    }

    public List<Payment> getPayList() {
        return mPayList;
    }

    public void setPayList(List<Payment> payList) {
        this.mPayList = payList;
    }

    public String getM实收现金() {
        return m实收现金;
    }

    public void setM实收现金(String m实收现金) {
        this.m实收现金 = m实收现金;
    }

    public List<Payment> getReceivableList() {
        return mReceivableList;
    }

    public void setReceivableList(List<Payment> receivableList) {
        this.mReceivableList = receivableList;
    }

    public String getM应收总计() {
        return m应收总计;
    }

    public void setM应收总计(String m应收总计) {
        this.m应收总计 = m应收总计;
    }

    public String getM本次合计收款() {
        return mM本次合计收款;
    }

    public void setM本次合计收款(String m本次合计收款) {
        this.mM本次合计收款 = m本次合计收款;
    }

    public List<Product> getReturnSalesProductList() {
        return mReturnSalesProductList;
    }

    public void setReturnSalesProductList(List<Product> returnSalesProductList) {
        this.mReturnSalesProductList = returnSalesProductList;
    }

    public List<Product> getReserveProductList() {
        return mReserveProductList;
    }

    public void setReserveProductList(List<Product> reserveProductList) {
        this.mReserveProductList = reserveProductList;
    }

    public List<Product> getSellProductList() {
        return mSellProductList;
    }

    public void setSellProductList(List<Product> sellProductList) {
        this.mSellProductList = sellProductList;
    }

    public List<Product> getDeliveryProductList() {
        return mDeliveryProductList;
    }

    public void setDeliveryProductList(List<Product> deliveryProductList) {
        this.mDeliveryProductList = deliveryProductList;
    }

    public List<Product> getExchangeReturnProducts() {
        return ExchangeReturnProducts;
    }

    public void setExchangeReturnProducts(List<Product> exchangeReturnProducts) {
        ExchangeReturnProducts = exchangeReturnProducts;
    }

    public List<Product> getExchangeRecycleProducts() {
        return ExchangeRecycleProducts;
    }

    public void setExchangeRecycleProducts(List<Product> exchangeRecycleProducts) {
        ExchangeRecycleProducts = exchangeRecycleProducts;
    }

    public void setAlsoProductList(List<Product> alsoProductList) {
        this.mAlsoProductList = alsoProductList;
    }
    public List<Product> getAlsoProductList() {
        return mAlsoProductList;
    }

    public List<AwardCard> getCashAwardCardList() {
        return mCashAwardCardList;
    }

    public void setCashAwardCardList(List<AwardCard> cashAwardCardList) {
        this.mCashAwardCardList = cashAwardCardList;
    }

    public Map<String, List<AwardCard>> getProductAwardCardMap() {
        return mProductAwardCardMap;
    }

    public void setProductAwardCardMap(Map<String, List<AwardCard>> productAwardCardMap) {
        this.mProductAwardCardMap = productAwardCardMap;
    }

    public Map<String, List<AwardCard>> getPaySumProductAwardCardMap() {
        return mPaySumProductAwardCardMap;
    }

    public void setPaySumProductAwardCardMap(Map<String, List<AwardCard>> paySumProductAwardCardMap) {
        this.mPaySumProductAwardCardMap = paySumProductAwardCardMap;
    }

    public String getLastCustomerBalance() {
        return mLastCustomerBalance;
    }

    public void setLastCustomerBalance(String lastCustomerBalance) {
        this.mLastCustomerBalance = lastCustomerBalance;
    }


    /**
     * Wraps the field with TextUtils.valueOfNoNull, because a switch on a null String throws
     * NullPointerException and every print step switches on this value.
     */
    @NonNull
    public String getPrintModeKey() {
        return TextUtils.valueOfNoNull(mPrintModeKey);
    }

    public void setPrintModeKey(String printModeKey) {
        this.mPrintModeKey = printModeKey;
    }

    public String getUnChongDiAccountName() {
        return mUnChongDiAccountName;
    }

    public void setUnChongDiAccountName(String unChongDiAccountName) {
        this.mUnChongDiAccountName = unChongDiAccountName;
    }

    public String getSalesReturnNO() {
        return mSalesReturnNO;
    }

    public void setReturnSalesNO(String salesReturnNO) {
        this.mSalesReturnNO = salesReturnNO;
    }
    public String getSellRemark() {
        return mSellRemark;
    }

    public void setSellRemark(String sellRemark) {
        this.mSellRemark = sellRemark;
    }
    public int getDataVersion() {
        return mDataVersion;
    }

    public void setDataVersion(int mDataVersion) {
        this.mDataVersion = mDataVersion;
    }
    /**
     * Wrapped like getPrintModeKey because printEx_PrintTop appends it straight after a label.
     */
    public String getOptPersonPhone() {
        return TextUtils.valueOfNoNull(mOptPersonPhone);
    }

    public void setOptPersonPhone(String optPersonPhone) {
        this.mOptPersonPhone = optPersonPhone;
    }
    public String getCustomerID() {
        return mCustomerID;
    }

    public void setCustomerID(String customerID) {
        this.mCustomerID = customerID;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        this.mCustomerName = customerName;
    }

    public String getCustomerNumber() {
        return mCustomerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.mCustomerNumber = customerNumber;
    }

    public String getCustomerTel() {
        return mCustomerTel;
    }

    public void setCustomerTel(String customerTel) {
        this.mCustomerTel = customerTel;
    }

    public String getCustomerAddress() {
        return mCustomerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.mCustomerAddress = customerAddress;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        this.mCompanyName = companyName;
    }
    public String getSalesNO() {
        return mSalesNO;
    }

    public void setSalesNO(String salesNO) {
        this.mSalesNO = salesNO;
    }

    @Nullable
    public ProductTotalInfoHelper.TotalInfo4All getTotalInfo4Sell() {
        return mTotalInfo4Sell;
    }

    public void setTotalInfo4Sell(@Nullable ProductTotalInfoHelper.TotalInfo4All totalInfo) {
        this.mTotalInfo4Sell = totalInfo;
    }

    public void setTotalInfo4SellOfWoShou(ProductTotalInfoHelper.TotalInfo4All totalInfo) {
        this.mTotalInfo4SellOfWoShou = totalInfo;
    }

    public String getM销售商品小计() {
        return m销售商品小计;
    }

    public void setM销售商品小计(String m销售商品小计) {
        this.m销售商品小计 = m销售商品小计;
    }

    public String getM销售折扣合计() {
        return m销售折扣合计;
    }

    public void setM销售折扣合计(String m销售折扣合计) {
        this.m销售折扣合计 = m销售折扣合计;
    }

    public String getM配送商品小计() {
        return m配送商品小计;
    }

    public void setM配送商品小计(String m配送商品小计) {
        this.m配送商品小计 = m配送商品小计;
    }

    public String getM配送折扣合计() {
        return m配送折扣合计;
    }

    public void setM配送折扣合计(String m配送折扣合计) {
        this.m配送折扣合计 = m配送折扣合计;
    }

    public String getM退货金额总计() {
        return m退货金额总计;
    }

    public void setM退货金额总计(String m退货金额总计) {
        this.m退货金额总计 = m退货金额总计;
    }

    public String getM费用总计() {
        return m费用总计;
    }

    public void setM费用总计(String m费用总计) {
        this.m费用总计 = m费用总计;
    }

    public String getM预收款() {
        return m预收款;
    }

    public void setM预收款(String m预收款) {
        this.m预收款 = m预收款;
    }

    public String getM本次结余() {
        return m本次结余;
    }

    public void setM本次结余(String m本次结余) {
        this.m本次结余 = m本次结余;
    }

    public String getM订货金额总计() {
        return m订货金额总计;
    }

    public void setM订货金额总计(String m订货金额总计) {
        this.m订货金额总计 = m订货金额总计;
    }

    /**
     * Private because only the options dialog sets it and only the product sections read it.
     */
    private boolean getIsUserEnablePrintProductionBarcodeAs1D() {
        return isUserEnablePrintProductionBarcodeAs1D;
    }

    private void setIsUserEnablePrintProductionBarcodeAs1D(boolean isUserEnablePrintProductionBarcodeAs1D) {
        this.isUserEnablePrintProductionBarcodeAs1D = isUserEnablePrintProductionBarcodeAs1D;
    }

    /**
     * Builds the template from the caller, then runs the chain check, print-or-share, mode dialog,
     * and printNow. Any exception thrown while building the template or starting the chain becomes
     * a short toast and a log entry.
     */
    public static void startPrint(Activity activity, Callable<MakeCollectionsPrintTemplate> caller){
        try {
            final MakeCollectionsPrintTemplate template = caller.call();
            startPrint_CheckIsOk(activity, template,
                    () -> Print2ImageHelper.showSelectPrintOrShareDialog(activity, template,
                            () -> startPrint_SelectPrintModeDialog(activity, template,()-> {
                                template.printNow(activity);})));

        }catch (Exception e){
            ToastEx.makeTextAndShowShort("打印出现未知异常:" + e.getMessage()); LogEx.e(MakeCollectionsPrintTemplate.class.getSimpleName(), e);
        }
    }

    /**
     * Always prints mode 0. When barcode printing is enabled, the options dialog still appears
     * with a single "all" entry so the user can set the barcode checkbox. Otherwise the mode is
     * set here and no mode dialog is shown.
     */
    public static void startPrintAll(final Activity activity, Callable<MakeCollectionsPrintTemplate> caller){
        try {
            final MakeCollectionsPrintTemplate template = caller.call();
            if(CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
                startPrint_CheckIsOk(activity, template,
                        () -> Print2ImageHelper.showSelectPrintOrShareDialog(activity, template,
                                () -> startPrint_SelectPrintModeDialog_showListAndOptions(activity, template,()-> {
                                    template.printNow(activity);}, Collections.singletonList(new KeyValueEntity(PRINT_MODE_KEY_0_ALL, TextUtils.getString(R.string.h1424))))));
            }else{ //未启用条形码打印，则只显示打印或分享界面
                // Set before the chain starts because this branch never reaches a mode dialog that
                // would set it.
                template.setPrintModeKey(PRINT_MODE_KEY_0_ALL);
                startPrint_CheckIsOk(activity, template,
                        () -> Print2ImageHelper.showSelectPrintOrShareDialog(activity, template,
                                () -> template.printNow(activity)));
            }
        }catch (Exception e){
            ToastEx.makeTextAndShowShort("打印出现未知异常:" + e.getMessage()); LogEx.e("MakeCollectionsPrintTemplate.startPrintAll", e);
        }
    }

    /**
     * When the pay list is empty, a non-cancelable dialog asks whether to continue. Confirm runs
     * onNext and cancel ends the chain. With payments present, onNext runs at once.
     */
    private static void startPrint_CheckIsOk(Activity activity, MakeCollectionsPrintTemplate template, Runnable onNext) {
        if(template.getPayList().isEmpty()) {
            new AlertDialog.Builder(activity).setCancelable(false)
                    .setMessage(R.string.info_ToContinuePrinting)
                    .setPositiveButton(R.string.label_sure, new OnNoRepeatDialogClickListener() {
                        @Override
                        public void onClickEx(DialogInterface dialog, int which) {
                            onNext.run();
                        }
                    })
                    .setNeutralButton(R.string.label_cancel, null).create().show();
        }else{
            onNext.run();
        }
    }

    /**
     * The lessee barcode setting chooses the dialog. Only the options dialog offers the barcode
     * checkbox; the list-only path may skip the dialog entirely.
     */
    private static void startPrint_SelectPrintModeDialog(Activity activity, MakeCollectionsPrintTemplate printTemplate, Runnable onNext) {
        List<KeyValueEntity> printModeKeyNameList = startPrint_getPrintModeKeyNameList4MakeCollections();
        if(CM01_LesseeCM.isPrintProductionBarcodeAs1D()) {
            startPrint_SelectPrintModeDialog_showListAndOptions(activity, printTemplate, onNext, printModeKeyNameList);
        }else{
            startPrint_SelectPrintModeDialog_showListOnly(activity, printTemplate, onNext, printModeKeyNameList);
        }
    }

    /**
     * Shows the mode list as single-choice rows with the checked row tracked in
     * mSelectedPrintModeKey, plus a barcode checkbox. Confirm saves the checkbox, copies both
     * choices onto the template and runs onNext. Close and cancel dismiss without printing.
     */
    private static void startPrint_SelectPrintModeDialog_showListAndOptions(Activity activity, MakeCollectionsPrintTemplate printTemplate, Runnable onNext, List<KeyValueEntity> printModeKeyNameList) {
        MessageUtils.showDialogSafely(new BaseDialog(activity){
            private BaseAdapterEx3<KeyValueEntity> mAdapter;
            private String mSelectedPrintModeKey;
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Preselects the first entry, or mode 0 when the list is empty, so confirm works
                // without a tap. For example, configured keys "2" then "3" start with "2" checked.
                mSelectedPrintModeKey = printModeKeyNameList.isEmpty() ? PRINT_MODE_KEY_0_ALL :  printModeKeyNameList.get(0).getKey();
                setContentView(R.layout.select_print_mode_and_options);
                getView(R.id.imgClose).setOnClickListener(v -> dismiss());
                getListView(R.id.listView).setAdapter(mAdapter = new BaseAdapterEx3<KeyValueEntity>(activity, R.layout.alert_list_dialog_listview_item_single_choice, printModeKeyNameList) {
                    @Override
                    public void convertView(@NonNull ViewHolder holder, @NonNull KeyValueEntity item) {
                        holder.getTextView(android.R.id.text1).setText(item.getValue());
                        // Each row is checked by comparing its key to the current selection, so
                        // refreshing the adapter after a click moves the check mark.
                        holder.getCheckedTextView(android.R.id.text1).setChecked(item.getKey().equals(mSelectedPrintModeKey));
                    }
                });
                getListView(R.id.listView).setOnItemClickListener(new OnItemClickListenerEx<KeyValueEntity>() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, KeyValueEntity item) {
                        mSelectedPrintModeKey = item.getKey();
                        if(mAdapter != null){
                            mAdapter.refresh();
                        }
                    }
                });
                // Checked when either the saved per-customer choice or the last choice made for
                // any customer is true.
                getCheckBox(R.id.checkBox).setChecked(VSfaConfig.getIsPrintProductionBarcodeAs1D(printTemplate.getCustomerID()) || VSfaConfig.getIsPrintProductionBarcodeAs1DLastChecked());
                getView(R.id.btnCancel).setOnClickListener(v -> dismiss());
                getView(R.id.btnConfirm).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                    @Override
                    protected void onClickEx(View v) {
                        // The selection is never null after onCreate. It can be blank only if an
                        // entry has a blank key, and then the toast blocks printing.
                        if(TextUtils.isEmptyOrOnlyWhiteSpace(mSelectedPrintModeKey)){
                            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1579));
                        }else{
                            boolean isUserEnablePrintProductionBarcodeAs1D = getCheckBox(R.id.checkBox).isChecked();
                            // Saved per customer and as the last choice, then copied onto the
                            // template before onNext, because the product sections read it from
                            // the template at print time.
                            VSfaConfig.setIsPrintProductionBarcodeAs1D(printTemplate.getCustomerID(), isUserEnablePrintProductionBarcodeAs1D);
                            VSfaConfig.setIsPrintProductionBarcodeAs1DLastChecked(isUserEnablePrintProductionBarcodeAs1D);
                            printTemplate.setIsUserEnablePrintProductionBarcodeAs1D(isUserEnablePrintProductionBarcodeAs1D);

                            printTemplate.setPrintModeKey(mSelectedPrintModeKey);
                            onNext.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Zero configured modes prints everything. One mode is used directly, and a toast shows its
     * name. Two or more open a single-choice dialog. A null selection from that dialog runs
     * nothing, so printing stops.
     */
    private static void startPrint_SelectPrintModeDialog_showListOnly(Activity activity, MakeCollectionsPrintTemplate printTemplate, Runnable onNext, List<KeyValueEntity> printModeKeyNameList) {
        if(printModeKeyNameList.isEmpty()){ //如果是一条也没有，则不显示选择框，直接打印全部
            printTemplate.setPrintModeKey(MakeCollectionsPrintTemplate.PRINT_MODE_KEY_0_ALL);
            onNext.run();
        }else if(printModeKeyNameList.size() == 1){ //如果是一条，则不显示选择框，直接用设置的这条
            ToastEx.makeTextAndShowShort(printModeKeyNameList.get(0).getValue());
            printTemplate.setPrintModeKey(printModeKeyNameList.get(0).getKey());
            onNext.run();
        }else { //显示选择框
            MessageUtils.showSingleChoiceListDialog(activity, printModeKeyNameList,
                    keyValueEntity -> {
                        if (keyValueEntity != null) {
                            printTemplate.setPrintModeKey(keyValueEntity.getKey());
                            onNext.run();
                        }
                    });
        }
    }


    /**
     * Keeps the configured order and keeps duplicates, since each occurrence adds an entry.
     * Unknown keys, including null after valueOfNoNull, are logged and skipped, so the result can
     * be empty.
     */
    private static List<KeyValueEntity> startPrint_getPrintModeKeyNameList4MakeCollections() {
        List<KeyValueEntity> printModeKeyValueEntities = new ArrayList<>();
        for(String key: CM01_LesseeCM.getPrintModeKeyList4MakeCollections()){
            switch (TextUtils.valueOfNoNull(key)) {
                case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_0_ALL:
                    printModeKeyValueEntities.add(new KeyValueEntity(MakeCollectionsPrintTemplate.PRINT_MODE_KEY_0_ALL, TextUtils.getString(R.string.h1424)));
                    break;
                case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY:
                    printModeKeyValueEntities.add(new KeyValueEntity(MakeCollectionsPrintTemplate.PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY, TextUtils.getString(R.string.h1419)));
                    break;
                case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_2_ONLY_SELL:
                    printModeKeyValueEntities.add(new KeyValueEntity(MakeCollectionsPrintTemplate.PRINT_MODE_KEY_2_ONLY_SELL, TextUtils.getString(R.string.h1421)));
                    break;
                case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_3_ONLY_RETURN:
                    printModeKeyValueEntities.add(new KeyValueEntity(MakeCollectionsPrintTemplate.PRINT_MODE_KEY_3_ONLY_RETURN, TextUtils.getString(R.string.h1420)));
                    break;
                case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_4_ONLY_DETAIL:
                    printModeKeyValueEntities.add(new KeyValueEntity(MakeCollectionsPrintTemplate.PRINT_MODE_KEY_4_ONLY_DETAIL, TextUtils.getString(R.string.h1422)));
                    break;
                case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO:
                    printModeKeyValueEntities.add(new KeyValueEntity(MakeCollectionsPrintTemplate.PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO, TextUtils.getString(R.string.h1423)));
                    break;
                default:
                    LogEx.w("getPrintModeKeyList4MakeCollections", "未知的PrintModeKey=", key);
                    break;
            }
        }
        return printModeKeyValueEntities;
    }

    @Override
    protected String getPrintId() {
        return getInvoiceNumber();
    }

    @Override
    public void printEx(IPrinter printer) throws Exception {
        printEx_PrintTop(printer);

        printEx_PrintCenter(printer);

        printEx_PrintMakeCollections(printer);

        printEx_PrintBottom(printer);
    }

    private void printEx_PrintCenter(IPrinter printer) throws Exception {
        // An unrecognised key uses the default branch, which prints the same sections as mode 0.
        switch (getPrintModeKey()){
            case PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY:
                printEx_PrintCenter_PrintGroupMode(printer);
                break;
            case PRINT_MODE_KEY_2_ONLY_SELL:
                if(getSellProductList() != null && !getSellProductList().isEmpty()) {
                    printEx_XiaoShou(printer);
                }
                break;
            case PRINT_MODE_KEY_3_ONLY_RETURN:
                if(getReturnSalesProductList() != null && !getReturnSalesProductList().isEmpty()) {
                    printEx_TuiHuo(printer);
                }
                break;
            case PRINT_MODE_KEY_4_ONLY_DETAIL:
                printEx_PrintCenter_PrintAll(printer);
                break;
            case PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO:
                //什么都不打
                break;
            case PRINT_MODE_KEY_0_ALL:
            default:
                printEx_PrintCenter_PrintAll(printer);
                break;
        }
    }

    /**
     * 打印详细
     * @param printer p
     * @throws Exception E
     */
    private void printEx_PrintCenter_PrintAll(IPrinter printer) throws Exception {
        if(getReturnSalesProductList() != null && !getReturnSalesProductList().isEmpty()) {
            printEx_TuiHuo(printer);
        }

        if(getExchangeRecycleProducts() != null && !getExchangeRecycleProducts().isEmpty()) {
            printEx_TiaoHuanRu(printer);
        }

        if(getExchangeReturnProducts() != null && !getExchangeReturnProducts().isEmpty()) {
            printEx_TiaoHuanChu(printer);
        }

        if(getReserveProductList() != null && !getReserveProductList().isEmpty()) {
            printEx_Ding(printer);
        }

        if(getSellProductList() != null && !getSellProductList().isEmpty()) {
            printEx_XiaoShou(printer);
        }

        if(getDeliveryProductList() != null && !getDeliveryProductList().isEmpty()) {
            printEx_PeiSong(printer);
        }

        if(getCashAwardCardList() != null && !getCashAwardCardList().isEmpty()) {
            printEx_DuiJiang(printer);
        }

        if(getProductAwardCardMap() != null && !getProductAwardCardMap().isEmpty()) {
            printEx_DuiHuo(printer);
        }

        if(getPaySumProductAwardCardMap() != null && !getPaySumProductAwardCardMap().isEmpty()) {
            printEx_DuiHuoWithJiaQian(printer);
        }

    }

    /**
     * 打印汇总
     * @param printer p
     * @throws Exception E
     */
    private void printEx_PrintCenter_PrintGroupMode(IPrinter printer) throws Exception {
        //销售
        if(mTotalInfo4Sell != null) {
            mTotalInfo4Sell.print(this, printer);
        }
        //我售
        if(mTotalInfo4SellOfWoShou != null && mTotalInfo4SellOfWoShou.isNotEmpty()) {
            mTotalInfo4SellOfWoShou.print(this, printer);
        }
        //退货的没有统计
    }

    /**
     * Prints the customer sign-off block only when it was not already printed at the top, so it
     * appears once. printReceivedArea always runs last.
     */
    private void printEx_PrintBottom(IPrinter printer) throws Exception {
        if (!CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            printLine(printer);
            // With a customer number the line reads "name - number". Without one, only the name
            // follows the label.
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())) {
                printer.printText(String.format("%s%s - %s",
                        TextUtils.getString(R.string.text_Sign_business), TextUtils.valueOfNoNull(getCustomerName()),
                        TextUtils.valueOfNoNull(getCustomerNumber())));
            } else {
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.printText( TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));
            }
        }
        printReceivedArea(printer);
    }

    /**
     * Modes 2 and 3 print no money lines at all. Every other key, including unknown ones, goes
     * through printEx_CheXiao.
     */
    private void printEx_PrintMakeCollections(IPrinter printer) throws Exception {
        switch (getPrintModeKey()){
            case PRINT_MODE_KEY_2_ONLY_SELL:
            case PRINT_MODE_KEY_3_ONLY_RETURN:
                break;
            default:
                if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) { //核对格式：应收合计：实收合计
                    printEx_CheXiao(printer);
                    printLine(printer);
                    // Prints one line with the receivable total on the left and the paid total on
                    // the right, for example "应收合计:100.00" and "实收合计:80.00". The right label
                    // becomes "收款合计:" when V5 is enabled.
                    printer.printText(padLeftAndRight("应收合计:" + getM应收总计(), (CM01_LesseeCM.isEnableV5() ? "收款合计:" : "实收合计:") + getM实收现金()));
                } else {
                    printEx_CheXiao(printer);
                }
                break;
        }
    }

    /**
     * The header and title come first. The customer block is printed here only in the top layout,
     * and the bill, time and maker lines always follow.
     */
    private void printEx_PrintTop(IPrinter printer) throws Exception {
        printHeadInfo(printer, printEx_getTitle());

        if(CM01_LesseeCM.isPrintCustomerInfoAtTop()) {
            // Only the customer name line uses the small height with double width and height. Both
            // settings are restored to normal before the phone line.
            printer.setFontHeight(PrintFontHeight.Small);
            printer.setTextEnlarge(PrintFontEnlarge.WidthAndHeightDouble);
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getCustomerNumber())) {
                printer.printText(String.format("%s%s - %s",
                        TextUtils.getString(R.string.text_Sign_business), TextUtils.valueOfNoNull(getCustomerName()),
                        TextUtils.valueOfNoNull(getCustomerNumber())));
            } else {
                printer.printText(TextUtils.getString(R.string.text_Sign_business) + TextUtils.valueOfNoNull(getCustomerName()));
            }
            printer.setFontHeight(PrintFontHeight.Normal);
            printer.setTextEnlarge(PrintFontEnlarge.Normal);
            printer.printText(TextUtils.getString(R.string.text_Contact_number) + TextUtils.valueOfNoNull(getCustomerTel()));
            if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                printer.printText(VSfaI18N.getGlobalReplacedString(R.string.label_CustomerAddress) + TextUtils.valueOfNoNull(getCustomerAddress()));
            }
        }

        printEx_PrintTop_BillNo(printer);
        printer.printText(TextUtils.getString(R.string.text_OptDateTime) + getOptDateTime());
        // The bill time line is left out when it is blank. The operation time line is always
        // printed.
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getBillDateTime())) {
            printer.printText(TextUtils.getString(R.string.text_BillDateTime) + getBillDateTime());
        }
        printer.printText(TextUtils.getString(R.string.text_MakerPersonName) + getMakerPersonName());
        printer.printText(TextUtils.getString(R.string.text_MakerPhoneNumber) + getOptPersonPhone());
    }

    /**
     * Modes 2 and 3 print the sale or return number. Every other key prints the invoice number,
     * each followed by the data version.
     */
    private void printEx_PrintTop_BillNo(IPrinter printer) throws Exception {
        switch (getPrintModeKey()){
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_2_ONLY_SELL:
                printer.printText(String.format("%s%s - V%d", TextUtils.getString(R.string.text_InvoiceNumber), getSalesNO(), getDataVersion()));
                break;
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_3_ONLY_RETURN:
                printer.printText(String.format("%s%s - V%d", TextUtils.getString(R.string.text_InvoiceNumber), getSalesReturnNO(), getDataVersion()));
                break;
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY:
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_0_ALL:
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_4_ONLY_DETAIL:
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO:
            default:
                printer.printText(String.format("%s%s - V%d", TextUtils.getString(R.string.text_InvoiceNumber), getInvoiceNumber(), getDataVersion()));
                break;
        }
    }

    /**
     * With V5 enabled, costs print before receivables, and otherwise after them. Receivables print
     * first as a header, then rows, then a total. In mode 4 nothing after the cost block is
     * printed.
     */
    private void printEx_CheXiao(IPrinter printer) throws Exception {
        if(CM01_LesseeCM.isEnableV5()) {
            printEx_CheXiao_FeiYong(printer);
        }
        if (mReceivableList != null && !mReceivableList.isEmpty()) {
            printHeaderLine(printer, "应收");
            // The larger layout prints plain lines inside printWithLarger. The normal layout
            // builds a two-column table and pads the total to the right.
            if(CM01_LesseeCM.isPrintTotalInfoLarger()) {
                printWithLarger(printer, ()->{
                    for (Payment item : mReceivableList) {
                        printer.printText(item.payment + " " + item.amount);
                    }
                    // The discount line appears only without V5. With V5 the discount moves to the
                    // paid section as "折让".
                    if (!CM01_LesseeCM.isEnableV5()) {
                        printer.printText(TextUtils.getString(R.string.label_Privilege, getM优惠金额()));
                    }
                    printer.printText(TextUtils.getString(R.string.text_Total) + getM应收总计());
                });
            }else {
                PrintTable printTable = new PrintTable(this);
                printTable.addRow("应收款项", "金额");
                for (Payment item : mReceivableList) {
                    printTable.addRow(item.payment, item.amount);
                }
                printTable.print(printer);
                if (CM01_LesseeCM.isEnableV5()) {//V5不显示优惠金额
                    printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM应收总计()));
                } else {
                    printer.printText(padLeftAndRight(TextUtils.getString(R.string.label_Privilege, getM优惠金额()), TextUtils.getString(R.string.text_Total) + getM应收总计()));
                }
            }
        }
        if(!CM01_LesseeCM.isEnableV5()) {
            printEx_CheXiao_FeiYong(printer);
        }
        if (!PRINT_MODE_KEY_4_ONLY_DETAIL.equals(getPrintModeKey())) {
            // && binds tighter than ||, so this section prints when payments exist or when the
            // parsed 预收款 is above zero.
            if (mPayList != null && !mPayList.isEmpty() || Utils.obj2double(getM预收款()) > 0) {
                printHeaderLine(printer, "实收");
                if(CM01_LesseeCM.isPrintTotalInfoLarger()) {
                    printWithLarger(printer, ()-> {
                        for (Payment item : mPayList) {
                            printer.printText(item.payment + "：" + item.amount);
                        }
                        // The prepayment line follows the enable flag alone, so it can print a
                        // zero or blank amount.
                        if (CM01_LesseeCM.isEnablePrePayment()) {
                            printer.printText("使用预收：" + getM预收款());
                        }
                        // With V5 the total is mM本次合计收款. Without it the total is m实收现金.
                        if (CM01_LesseeCM.isEnableV5()) {
                            printer.printText("折让：" + getM优惠金额());
                            printer.printText(TextUtils.getString(R.string.text_Total) + getM本次合计收款());
                        } else {
                            printer.printText(TextUtils.getString(R.string.text_Total) + getM实收现金());
                        }
                    });
                }else {
                    PrintTable printTable = new PrintTable(this);
                    printTable.addRow("实收类型", "金额");
                    for (Payment item : mPayList) {
                        printTable.addRow(item.payment, item.amount);
                    }
                    if (CM01_LesseeCM.isEnablePrePayment()) {
                        printTable.addRow("使用预收", getM预收款());
                    }
                    printTable.print(printer);
                    if (CM01_LesseeCM.isEnableV5()) {
                        printer.printText(padLeftAndRight("折让：" + getM优惠金额(), TextUtils.getString(R.string.text_Total) + getM本次合计收款()));
                    } else {
                        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM实收现金()));
                    }
                }
            }
            // Example: "-25.5" prints the arrearage label with NumberUtils.getPrice(25.5). "10" or
            // "0" prints the balance label with the text "10" or "0" as given. A blank value
            // prints neither line.
            if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getM本次结余())) {
                double balance = Utils.obj2double(getM本次结余(), 0.0);
                if(balance < 0){
                    printer.printText(padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_arrearage) + NumberUtils.getPrice(balance * -1)));//本次欠款
                }else{
                    printer.printText(padLeftAndRight("", VSfaI18N.getGlobalReplacedString(R.string.label_the_customer_balance) + TextUtils.valueOfNoNull(getM本次结余())));//本次结余
                }
            }
            // The last-balance lines always follow the current balance line and are skipped in
            // mode 4 like the rest of this block.
            printEx_CustomerQianKuan(printer);
        }
    }

    /**
     * Prints nothing when there are no costs. With V5 the header is always "费用". Otherwise it
     * depends on mIsCostOffsetReceivables.
     */
    private void printEx_CheXiao_FeiYong(IPrinter printer) throws Exception {
        if (getCostList() != null && !getCostList().isEmpty()) {
            if (CM01_LesseeCM.isEnableV5()) {
                printHeaderLine(printer, "费用");
            } else {
                printHeaderLine(printer, mIsCostOffsetReceivables ? "冲抵费用" : "非冲抵费用");
            }
            if(CM01_LesseeCM.isPrintTotalInfoLarger()) {
                printWithLarger(printer, ()->{
                    for(Payment item : mCostList){
                        printer.printText(item.payment + " " + item.amount);
                    }
                    // With V5 and no offset, the total line is formatted from the z1013 resource
                    // using the total label, m费用总计 and the account name. Every other case prints
                    // the label followed by the amount.
                    if (CM01_LesseeCM.isEnableV5() && !mIsCostOffsetReceivables) {//需要将费用加到实收中
                        printer.printText(String.format(TextUtils.getString(R.string.z1013), TextUtils.getString(R.string.text_Total), getM费用总计(), getUnChongDiAccountName()));
                    } else {//合计自己加
                        printer.printText(TextUtils.getString(R.string.text_Total) + getM费用总计());
                    }
                });
            }else {
                PrintTable printTable = new PrintTable(this);
                printTable.addRow("费用款项", "金额");
                for (Payment item : mCostList) {
                    printTable.addRow(item.payment, item.amount);
                }
                printTable.print(printer);
                if (CM01_LesseeCM.isEnableV5() && !mIsCostOffsetReceivables) {//需要将费用加到实收中
                    printer.printText(padLeftAndRight("", String.format(TextUtils.getString(R.string.z1013), TextUtils.getString(R.string.text_Total), getM费用总计(), getUnChongDiAccountName())));
                } else {//合计自己加
                    printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + getM费用总计()));
                }
            }
        }
    }

    /**
     * Runs only when the lessee shows customer balances and the saved balance is not blank. A
     * value above zero is printed as debt; zero or below is printed as balance, with every "-"
     * removed, so "-30" prints as "30".
     */
    private void printEx_CustomerQianKuan(IPrinter printer) throws Exception {
        if(CM01_LesseeCM.isNeedShowCustomerBalance()) {//欠款数是否需要显示
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getLastCustomerBalance())) {
                if (Utils.obj2double(getLastCustomerBalance()) > 0) {//欠款
                    printer.printText(padLeftAndRight("", "上次客户欠款:" + TextUtils.valueOfNoNull(getLastCustomerBalance())));
                    printer.printText(padLeftAndRight("", "**注：此余额为上次客户欠款,不表示客户实时欠款**"));
                } else {//结余
                    printer.printText(padLeftAndRight("", "上次客户结余:" + TextUtils.valueOfNoNull(getLastCustomerBalance()).replace("-", "")));
                    printer.printText(padLeftAndRight("", "**注：此余额为上次客户结余,不表示客户实时结余**"));
                }
            }
        }
    }

    /**
     * The header and every row pass six cells, with IgnoreColumn in the first slot and in the
     * status slot when status is off. This keeps header and rows the same width.
     */
    private void printEx_XiaoShou(IPrinter printer) throws Exception {
        printHeaderLine(printer, "销售");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("IgnoreColumn", "产品", mIsPrintStatus ? "状态":"IgnoreColumn", "数量", "单价", "金额");
        // The all-units mode prints one indented row per unit barcode instead of the large and
        // small unit rows.
        if (CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways()) {
            printEx_XiaoShou_AllUnitsAlwaysMode(printTable);
        }else{
            printEx_XiaoShou_NormalMode(printTable);
        }
        printTable.print(printer);
        // The total is printed from the stored subtotal field, not summed from the rows.
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + m销售商品小计));
        if (BuildConfig.IS_DEV_FOR_JMLMP && TextUtils.isNotEmptyAndNotOnlyWhiteSpace(getSellRemark())) {//备注
            printer.printText(TextUtils.getString(R.string.label_remark)+ getSellRemark());
        }
    }

    /**
     * A product gets a large-unit row, an unnamed small-unit row below it when Count is set, and
     * an optional barcode row. i grows only for printed products. For example, items with (Big 2,
     * Count 3), (both blank), (Count 1) are numbered 1 and 2, and the middle one is logged.
     */
    private void printEx_XiaoShou_NormalMode(PrintTable printTable) {
        int i = 0;
        for(Product item: mSellProductList) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.BigCount)) {
                printTable.addRow("IgnoreColumn", item.getDisplayName(++i), mIsPrintStatus ? item.Status : "IgnoreColumn", item.BigCount, NumberUtils.getPrice(item.BigPrice), NumberUtils.getPrice(item.BigAmount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow("IgnoreColumn", "", mIsPrintStatus ? item.Status : "IgnoreColumn", item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                }
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                    printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow("IgnoreColumn", item.getDisplayName(++i), mIsPrintStatus ? item.Status : "IgnoreColumn", item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                        printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                } else {
                    LogEx.w(getClass().getSimpleName(), "销售", item);
                    // Skips the production date row too, so a dropped item leaves no trace on the
                    // slip.
                    continue;
                }
            }
            if (CM01_LesseeCM.isPrintProductionDate()) {
                printTable.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(item.ProductionDate)));
            }
        }
    }

    /**
     * Products without units are skipped without using a number. Unit rows are indented by two
     * spaces and print Price and Amount as given, without NumberUtils.getPrice.
     */
    private void printEx_XiaoShou_AllUnitsAlwaysMode(PrintTable printTable) {
        int i = 0;
        for(Product item: mSellProductList) {
            if (item.UnitList != null && !item.UnitList.isEmpty()) {
                printTable.addPlainTextRow(item.getDisplayName(++i));
                for (Product unit : item.UnitList) {
                    printTable.addRow("IgnoreColumn", "  " + unit.ProductBarCode, mIsPrintStatus ? unit.Status :"IgnoreColumn", unit.Count, unit.Price, unit.Amount);
                }
                if (CM01_LesseeCM.isPrintProductionDate()) {
                    printTable.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(item.ProductionDate)));
                }
            }
        }
    }

    /**
     * Laid out like the normal sell rows, with an extra order column carrying BigPlanCount or
     * PlanCount and no IgnoreColumn slots.
     */
    private void printEx_PeiSong(IPrinter printer) throws Exception {
        printHeaderLine(printer, "配送");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("产品", "订单","数量", "单价", "金额");
        int i=0;
        for(Product item: mDeliveryProductList) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.BigCount)) {
                printTable.addRow(item.getDisplayName(++i), item.BigPlanCount, item.BigCount, NumberUtils.getPrice(item.BigPrice), NumberUtils.getPrice(item.BigAmount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow("", item.PlanCount, item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                }
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                    printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow(item.getDisplayName(++i), item.PlanCount, item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                        printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                } else {
                    LogEx.w(getClass().getSimpleName(), "配送", item);
                    continue;
                }
            }
            if (CM01_LesseeCM.isPrintProductionDate()) {
                printTable.addPlainTextRow(padLeftAndRight("", "生产日期：" + TextUtils.valueOfNoNull(item.ProductionDate)));
            }
        }
        printTable.print(printer);
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + m配送商品小计));
    }

    /**
     * Uses the same two-row layout without status or order columns. Items with neither count are
     * logged but print no rows, and this section prints no production dates.
     */
    private void printEx_Ding(IPrinter printer) throws Exception {
        printHeaderLine(printer, "订货");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("产品", "数量", "单价", "金额");
        int i = 0;
        for (Product item : mReserveProductList) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.BigCount)) {
                printTable.addRow(item.getDisplayName(++i), item.BigCount, NumberUtils.getPrice(item.BigPrice), NumberUtils.getPrice(item.BigAmount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow("", item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                }
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                    printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow(item.getDisplayName(++i), item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                        printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                } else {
                    LogEx.w(getClass().getSimpleName(), "订货", item);
                }
            }
        }
        printTable.print(printer);
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + m订货金额总计));
    }

    /**
     * The price column appears only when the lessee allows price changes and at least one
     * product's Price is above zero. For example, prices "0" and "2.5" show the column for both
     * rows. Every item prints one row using Count only.
     */
    private void printEx_TiaoHuanRu(IPrinter printer) throws Exception {
        printHeaderLine(printer, "调换货回收产品");
        //只要有一个产品的价格大于0就打印价格列
        boolean hasPrices = false;
        if (CM01_LesseeCM.isExchangeProductNeedChangePrice()) {
            for (Product item : getExchangeRecycleProducts()) {
                if (Utils.obj2BigDecimal(item.Price).compareTo(BigDecimal.ZERO) > 0) {
                    hasPrices = true;
                    break;
                }
            }
        }
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("IgnoreColumn", "产品", mIsPrintStatus ? "状态":"IgnoreColumn", "数量", hasPrices ? "价格":"IgnoreColumn");
        int i = 0;
        for(Product item: getExchangeRecycleProducts()) {
            printTable.addRow("IgnoreColumn",item.getDisplayName(++i), mIsPrintStatus ? item.Status : "IgnoreColumn", item.Count, hasPrices ? item.Price:"IgnoreColumn");
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
            }
        }
        printTable.print(printer);
    }

    /**
     * Uses the same price-column rule as printEx_TiaoHuanRu, applied to the handed-out list.
     */
    private void printEx_TiaoHuanChu(IPrinter printer) throws Exception {
        printHeaderLine(printer, "调换货换出产品");
        //只要有一个产品的价格大于0就打印价格列
        boolean hasPrices = false;
        if (CM01_LesseeCM.isExchangeProductNeedChangePrice()) {
            for (Product item : getExchangeReturnProducts()) {
                if (Utils.obj2BigDecimal(item.Price).compareTo(BigDecimal.ZERO) > 0) {
                    hasPrices = true;
                    break;
                }
            }
        }
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("IgnoreColumn", "产品", mIsPrintStatus ? "状态":"IgnoreColumn", "数量", hasPrices ? "价格":"IgnoreColumn");
        int i = 0;
        for(Product item: getExchangeReturnProducts()) {
            printTable.addRow("IgnoreColumn",item.getDisplayName(++i), mIsPrintStatus ? item.Status : "IgnoreColumn", item.Count, hasPrices ? item.Price :"IgnoreColumn");
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                printTable.addDiyRunnableRow(printer1 -> printer1.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
            }
        }
        printTable.print(printer);
    }

    /**
     * Uses the same layout as the sell table, but the total label is the literal "合计：" rather than
     * the shared text_Total resource.
     */
    private void printEx_TuiHuo(IPrinter printer) throws Exception {
        printHeaderLine(printer, "退货");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("IgnoreColumn", "产品", mIsPrintStatus ? "状态":"IgnoreColumn", "数量", "单价", "金额");
        if (CM01_LesseeCM.isPrintProductionBarcodeOfAllUnitsAlways()) {
            printEx_TuiHuo_AllUnitsAlwaysMode(printTable);
        }else{
            printEx_TuiHuo_NormalMode(printTable);
        }
        printTable.print(printer);
        printer.printText(padLeftAndRight("", "合计：" + m退货金额总计));
    }

    /**
     * Follows the sell normal mode, but items with neither count are only logged and no production
     * date rows are added.
     */
    private void printEx_TuiHuo_NormalMode(PrintTable printTable) {
        int i = 0;
        for(Product item: mReturnSalesProductList) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.BigCount)) {
                printTable.addRow("IgnoreColumn", item.getDisplayName(++i), mIsPrintStatus ? item.Status : "IgnoreColumn", item.BigCount, NumberUtils.getPrice(item.BigPrice), NumberUtils.getPrice(item.BigAmount));
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow("IgnoreColumn", "", mIsPrintStatus ? item.Status : "IgnoreColumn", item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                }
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                    printTable.addDiyRunnableRow(printer -> printer.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                }
            } else {
                if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.Count)) {
                    printTable.addRow("IgnoreColumn", item.getDisplayName(++i), mIsPrintStatus ? item.Status : "IgnoreColumn", item.Count, NumberUtils.getPrice(item.Price), NumberUtils.getPrice(item.Amount));
                    if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(item.ProductBarCode) && CM01_LesseeCM.isPrintProductionBarcodeAs1D() && getIsUserEnablePrintProductionBarcodeAs1D()) {
                        printTable.addDiyRunnableRow(printer -> printer.printBarcode(item.ProductBarCode, CM01_LesseeCM.getPrintProductBarCode1DHeight()));
                    }
                } else {
                    LogEx.w(getClass().getSimpleName(), "退货", item);
                }
            }
        }
    }

    /**
     * Follows the sell all-units mode without production date rows.
     */
    private void printEx_TuiHuo_AllUnitsAlwaysMode(PrintTable printTable) {
        int i = 0;
        for(Product item: mReturnSalesProductList) {
            if (item.UnitList != null && !item.UnitList.isEmpty()) {
                printTable.addPlainTextRow(item.getDisplayName(++i));
                for (Product unit : item.UnitList) {
                    printTable.addRow("IgnoreColumn", "  " + unit.ProductBarCode, mIsPrintStatus ? unit.Status : "IgnoreColumn", unit.Count, unit.Price, unit.Amount);
                }
            }
        }
    }

    /**
     * Looks up a title keyed by the mode, for example "AppStrMakeCollectionsPrintModeTitle2" for
     * mode 2. The built-in string for that mode is passed as the second argument. Unknown keys
     * share the mode 0 title text.
     */
    private String printEx_getTitle() {
        switch (getPrintModeKey()) {
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_2_ONLY_SELL:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle"+getPrintModeKey(), TextUtils.getString(R.string.text_Sales_documents));
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_3_ONLY_RETURN:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle"+getPrintModeKey(), TextUtils.getString(R.string.h1293));
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_4_ONLY_DETAIL:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle"+getPrintModeKey(), TextUtils.getString(R.string.h1275));
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_0_ALL:
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_1_ONLY_GROUP_BY_BELONG_KEY:
            case MakeCollectionsPrintTemplate.PRINT_MODE_KEY_5_ONLY_SHOU_FU_INFO:
            default:
                return VSfaI18N.getResText("AppStrMakeCollectionsPrintModeTitle"+getPrintModeKey(), TextUtils.getString(R.string.h1273));
        }
    }

    /**
     * Each map key prints as a plain heading row, then one row per card. Counts are joined without
     * a space, so ProductNum "3" and ProductUnit "box" give "3box". The total is m兑奖加钱金额合计 passed
     * through NumberUtils.getPrice.
     */
    private void printEx_DuiHuoWithJiaQian(IPrinter printer) throws Exception {
        printHeaderLine(printer, "加币兑货奖卡");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("奖卡", "奖卡数", "兑货数", "金额");
        for(Map.Entry<String, List<AwardCard>> item: getPaySumProductAwardCardMap().entrySet()){
            printTable.addPlainTextRow(item.getKey());
            for(AwardCard card: item.getValue())
                printTable.addRow( card.ProductName, card.AwardCardNum, card.ProductNum + card.ProductUnit, NumberUtils.getPrice(card.TotalSum));
        }
        printTable.print(printer);
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM兑奖加钱金额合计())));
    }

    /**
     * Same grouping as printEx_DuiHuoWithJiaQian without the amount column or a total line.
     */
    private void printEx_DuiHuo(IPrinter printer) throws Exception {
        printHeaderLine(printer, "兑货奖卡");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("奖卡", "奖卡数", "兑货数");
        for(Map.Entry<String, List<AwardCard>> item: getProductAwardCardMap().entrySet()){
            printTable.addPlainTextRow(item.getKey());
            for(AwardCard card: item.getValue())
                printTable.addRow(card.ProductName, card.AwardCardNum, card.ProductNum + card.ProductUnit);
        }
        printTable.print(printer);
    }

    /**
     * One row per cash card. TotalSum is printed as given in the rows, while the total line passes
     * m兑奖金额合计 through NumberUtils.getPrice.
     */
    private void printEx_DuiJiang(IPrinter printer) throws Exception {
        printHeaderLine(printer, "兑现奖卡");
        PrintTable printTable = new PrintTable(this);
        printTable.addRow("奖卡", "奖卡数", "兑换金额");
        for(AwardCard item: getCashAwardCardList()){
            printTable.addRow(item.AwardCardName, item.AwardCardNum, item.TotalSum);
        }
        printTable.print(printer);
        printer.printText(padLeftAndRight("", TextUtils.getString(R.string.text_Total) + NumberUtils.getPrice(getM兑奖金额合计())));
    }

    /**
     * 费用是否允许冲抵应收
     * @param isCostOffsetReceivables 是否冲抵
     */
    public void setIsCostOffsetReceivables(boolean isCostOffsetReceivables) {
        // Read only while printing the cost block, so it must be set before printNow runs.
        mIsCostOffsetReceivables = isCostOffsetReceivables;
    }
}
