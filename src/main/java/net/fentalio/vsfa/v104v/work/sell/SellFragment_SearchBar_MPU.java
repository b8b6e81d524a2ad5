/*
 * Turns typed text, scanned codes and picker results into sales lines in the sales group. All
 * three paths end in add, which builds a product line with one use type and appends it to the
 * group. add also records the line's SKU and stock status key in the list shared with the fragment
 * and tells the fragment of the last line added. Typed and scanned products always come in under
 * stock status 01, while picked ones carry the status the picker returned.
 */
package net.fentalio.vsfa.v104v.work.sell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.OrderDetailProductEntity_MPU;
import net.fentalio.vsfa.v002v.entity.OrderUseTypeDetailProduct_MPU;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v002v.entity.SellGroupEntity_MPU;
import net.fentalio.vsfa.v006v.scan.ScannedSkuHolder;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v130v.jml_woshou.WoShouManager;

/**
 * The sales step's search bar: finds products by name, SKU, barcode or product number, takes
 * scanned codes and the product picker's result (request 10000), and adds them as sales lines.
 * A SKU and stock status already on the list is refused.
 */
public class SellFragment_SearchBar_MPU
{
    /**
     * Results come back to the fragment, which must hand them to onActivityResult here; other
     * request codes are ignored there.
     */
    static final int REQUEST_CODE_SELECT_PRODUCT = 10000;
    private final SellFragment_MPU mFragment;
    private final SellGroupEntity_MPU mGroupEntity;
    /** SKU + stock status of every sales line; shared with the fragment. */
    private final ArrayList<String> mSelectedProductSkuAndStatusList;
    private EditText mEdtSearch;
    private View mBtnAiBig;

    public SellFragment_SearchBar_MPU(SellFragment_MPU fragment, SellGroupEntity_MPU groupEntity, ArrayList<String> selectedProductSkuAndStatusList)
    {
        mFragment = fragment;
        mGroupEntity = groupEntity;
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    public void initView_SearchBar(View mainView)
    {
        mEdtSearch = mainView.findViewById(R.id.edtSearch);
        // Any editor action starts a search, but only the search action is reported as handled.
        mEdtSearch.setOnEditorActionListener((v, actionId, event) -> {
            onSearch();
            return actionId == EditorInfo.IME_ACTION_SEARCH;
        });
        mainView.findViewById(R.id.btnSearch).setOnClickListener(v -> onSearch());
        // The picker gets the customer, the SKUs allowed for a normal sale, the keys already on
        // the list and the downloaded product group; OnNoRepeatClickListener wraps the tap
        // handler.
        mainView.findViewById(R.id.btnAdd).setOnClickListener(new OnNoRepeatClickListener(v -> {
            Intent lIntent = SelectProductActivity.getStartIntent(mFragment.requireContext(), mFragment.getCustomerID(),
                    WoShouManager.getCouldSelectSkuList4SellOfNormal(mFragment), mSelectedProductSkuAndStatusList, 7,
                    mFragment.getProductCustomerGroupIdDownloaded());
            WoShouManager.initStartSelectProductActivityIntent(mFragment, lIntent);
            mFragment.startActivityForResult(lIntent, REQUEST_CODE_SELECT_PRODUCT);
        }));
        // One listener serves both AI buttons, so they behave the same.
        View.OnClickListener lOnAiClick = new OnNoRepeatClickListener(v -> mFragment.onAiOcrClick());
        mainView.findViewById(R.id.btnAi).setOnClickListener(lOnAiClick);
        mBtnAiBig = mainView.findViewById(R.id.btnAiBig);
        mBtnAiBig.setOnClickListener(lOnAiClick);
    }

    public void setAiButtonBigVisibility(int visibility)
    {
        // Call only after initView_SearchBar, which sets the big button.
        mBtnAiBig.setVisibility(visibility);
    }

    /**
     * The products whose name or SKU holds the text, or whose unit has it as barcode or product
     * number: one is added at once, several are offered to choose from.
     */
    private void onSearch()
    {
        // Blank or space-only text does nothing.
        String lText = mEdtSearch.getText().toString().trim();
        if (lText.isEmpty()) return;
        List<ProductSKUEntity> lFound = new ArrayList<>();
        // The text is also tried as a barcode or product number; the SKU of the first matching row
        // is used, or null when no row matches.
        String lSkuOfCode = getSkuOfCode(lText);
        for (ProductSKUEntity lProduct : mFragment.getProductSkuAndProductEntityMap().values()) {
            // A product matches by that SKU, by its own SKU ignoring case, or by a name that
            // contains the text ignoring case; for example, "cola" finds every product whose name
            // contains "Cola".
            if (lProduct.getSKU().equals(lSkuOfCode) || lProduct.getSKU().equalsIgnoreCase(lText)
                    || TextUtils.containsIgnoreCase(lProduct.getSKUName(), lText)) {
                lFound.add(lProduct);
            }
        }
        if (lFound.isEmpty()) {
            ToastEx.show(TextUtils.getString(R.string.sell_product_not_found, lText));
        } else if (lFound.size() == 1) {
            addOne(lFound.get(0));
        } else {
            // A dismissed choice gives null and adds nothing.
            MessageUtils.showSelectDialog(mFragment.requireContext(), lText, lFound, ProductSKUEntity::getSKUName, lProduct -> {
                if (lProduct != null) addOne(lProduct);
            });
        }
    }

    private void addOne(ProductSKUEntity product)
    {
        // Clears the box first, so a later back press has nothing to clear.
        mEdtSearch.setText(null);
        List<ProductSKUStockEntity> lList = new ArrayList<>();
        // Wraps the product in a one-item list so it goes through the same duplicate check as
        // picked products.
        lList.add(new ProductSKUStockEntity(product, "01"));
        add(lList);
    }

    private static String getSkuOfCode(String code)
    {
        List<Map<String, String>> lRows = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(R.string.sql_get_product_by_barcode, code));
        return lRows.isEmpty() ? null : lRows.get(0).get("SKU");
    }

    /**
     * Adds each product as a sales line with one use type ("02" for gift products, else "01");
     * those already on the list are refused with a toast.
     */
    public void add(List<ProductSKUStockEntity> list)
    {
        OrderDetailProductEntity_MPU lLast = null;
        for (ProductSKUStockEntity lProduct : list) {
            String lStatus = lProduct.getValue("StockStatus");
            // A product is refused when its SKU plus status is already listed, for example A1 and
            // 01 giving A101; getSKUAndStatusAsKey must build the same string for this check to
            // hold.
            if (mSelectedProductSkuAndStatusList.contains(lProduct.getSKU() + lStatus)) {
                ToastEx.show(TextUtils.getString(R.string.sell_product_repeated, lProduct.getSKUName()));
                continue;
            }
            OrderDetailProductEntity_MPU lDetail = OrderDetailProductEntity_MPU.newInstance(lProduct, lStatus, mFragment.getCustomerID(), mFragment.getProductPriceCustomerGroupdIdFinal());
            // Prices come from the customer's final price group; a gift product starts as use type
            // 02 and any other product as 01.
            lDetail.addSubItem(OrderUseTypeDetailProduct_MPU.newInstance(lDetail.isGiftProductType() ? "02" : "01", lDetail, mFragment.getProductPriceCustomerGroupdIdFinal()));
            mGroupEntity.addSubItem(lDetail);
            // Recording the key at once also refuses a duplicate later in the same list.
            mSelectedProductSkuAndStatusList.add(lDetail.getSKUAndStatusAsKey());
            lLast = lDetail;
        }
        // The fragment hears only of the last line added, and hears nothing when every product was
        // refused or the list was empty.
        if (lLast != null) {
            mFragment.onAddSellProductCompleted(lLast);
        }
    }

    /** Clears the search text; true when there was some. */
    public boolean onBack()
    {
        if (mEdtSearch != null && mEdtSearch.length() > 0) {
            mEdtSearch.setText(null);
            return true;
        }
        return false;
    }

    /** A scanned barcode or product number adds its product; the SKU is kept as scanned. */
    public void onBarCodeScanned(String barCode, ScannedSkuHolder scannedSkuHolder)
    {
        String lSku = getSkuOfCode(barCode);
        ProductSKUEntity lProduct = lSku == null ? null : mFragment.getProductSkuAndProductEntityMap().get(lSku);
        if (lProduct == null) {
            ToastEx.show(TextUtils.getString(R.string.sell_product_not_found, barCode));
            return;
        }
        // The holder is called only when the SKU is not yet listed in status 01; for a listed
        // product, addOne then refuses it with a toast.
        if (!mSelectedProductSkuAndStatusList.contains(lSku + "01")) {
            scannedSkuHolder.add(lSku);
        }
        addOne(lProduct);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick, another request code or missing data changes nothing.
        if (requestCode != REQUEST_CODE_SELECT_PRODUCT || resultCode != Activity.RESULT_OK || data == null) return;
        List<ProductSKUStockEntity> lList = new ArrayList<>();
        // Each returned entry packs a SKU and a stock status together; SKUs that are not in the
        // fragment's product map are dropped without a message.
        for (String lSkuStatus : data.getStringArrayListExtra(SelectProductActivity.INTENT_KEY_SELCTED_PRODUCTS)) {
            ProductSKUEntity lProduct = mFragment.getProductSkuAndProductEntityMap().get(ProductSKUStockEntity.getSkuFromSkuStatus(lSkuStatus));
            if (lProduct != null) {
                lList.add(new ProductSKUStockEntity(lProduct, ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(lSkuStatus)));
            }
        }
        // Duplicates are left to add, which refuses them one by one.
        add(lList);
    }
}
