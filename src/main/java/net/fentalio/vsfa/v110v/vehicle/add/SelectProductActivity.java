/*
 * Builds a multiple-choice list of products, either from the warehouse-stock cache (mode 5) or
 * from the customer's product map. It drops entries outside the requested product group and, when
 * the boolean extra asks, entries already selected, then returns the picked keys. mSkuStatusList
 * is filled in the same order as the labels given to the ArrayAdapter, so a checked list position
 * indexes straight into it on confirm. Mode 5 only reads InterfaceGetWarehouseStock and never
 * fetches, so that cache must be loaded before this screen starts or the list is empty.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v110v.vehicle.InterfaceGetWarehouseStock;

/**
 * Picks products for a bill. Mode 5 offers what the warehouse has in stock, per stock status;
 * mode 1 offers the customer's products in status "01". The result is the picked SKU + stock
 * status keys under INTENT_KEY_SELCTED_PRODUCTS.
 */
public class SelectProductActivity extends VSfaBaseActivity
{
    /**
     * The result key the caller reads the picked SKU + status list from.
     */
    public static final String INTENT_KEY_SELCTED_PRODUCTS = "INTENT_KEY_SELCTED_PRODUCTS";
    private static final String EXTRA_CUSTOMER_ID = "CustomerID";
    private static final String EXTRA_PRODUCT_BELONG_KEY = "ProductBelongKey";
    private static final String EXTRA_SELECTED = "SelectedSkuStatusList";
    private static final String EXTRA_MODE = "Mode";
    private static final String EXTRA_PRODUCT_CUSTOMER_GROUP_ID = "ProductCustomerGroupID";
    /**
     * One key per shown row, at the same index as its label.
     */
    private final List<String> mSkuStatusList = new ArrayList<>();

    /**
     * productBelongKey limits the offer to one product group; null offers all.
     */
    public static Intent getStartIntent(Context context, String customerId, String productBelongKey, ArrayList<String> selectedSkuStatusList, int mode, String productCustomerGroupId)
    {
        // The boolean extra read in onCreate is not set here, so intents built by this method
        // always list already selected products too.
        return new Intent(context, SelectProductActivity.class)
                .putExtra(EXTRA_CUSTOMER_ID, customerId)
                .putExtra(EXTRA_PRODUCT_BELONG_KEY, productBelongKey)
                .putStringArrayListExtra(EXTRA_SELECTED, selectedSkuStatusList)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_PRODUCT_CUSTOMER_GROUP_ID, productCustomerGroupId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_product);
        getTextView(R.id.txvTitle).setText(getTitle());
        getView(R.id.btnLeft).setOnClickListener(v -> finish());
        getTextView(R.id.btnRight).setOnClickListener(v -> onConfirmClick());

        Intent lIntent = getIntent();
        List<String> lSelected = lIntent.getStringArrayListExtra(EXTRA_SELECTED);
        // Defaults to false, which keeps already selected products in the list.
        boolean lOnlyUnselected = lIntent.getBooleanExtra("只显示未选中的项", false);
        String lBelongKey = lIntent.getStringExtra(EXTRA_PRODUCT_BELONG_KEY);
        // Any mode other than 5 uses the customer's product map, copied into a list in that map's
        // order.
        List<ProductSKUEntity> lProducts = lIntent.getIntExtra(EXTRA_MODE, 1) == 5
                ? InterfaceGetWarehouseStock.getInstance().getProductSKUEntityList(null)
                : new ArrayList<>(new ProductSKUEntity.Dao(this).getAllSkuAndEntityMap(lIntent.getStringExtra(EXTRA_CUSTOMER_ID), lIntent.getStringExtra(EXTRA_PRODUCT_CUSTOMER_GROUP_ID)).values());
        List<String> lNames = new ArrayList<>();
        for (ProductSKUEntity lProduct : lProducts) {
            String lSkuStatus = SearchResultAdapter_MPU.getSkuStatus(lProduct);
            // With the flag on and "S101" in the selected list, that product is skipped; when a
            // group key is given, a product whose ProductBelongKey differs or is missing is
            // skipped. Products that stay are not pre-checked.
            if ((lOnlyUnselected && lSelected != null && lSelected.contains(lSkuStatus))
                    || (lBelongKey != null && !lBelongKey.equals(lProduct.getValue("ProductBelongKey")))) {
                continue;
            }
            mSkuStatusList.add(lSkuStatus);
            lNames.add(SearchResultAdapter_MPU.getDisplayName(lProduct));
        }
        ListView lListView = findViewById(android.R.id.list);
        // Multiple choice lets any number of rows be checked.
        lListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, lNames));
    }

    private void onConfirmClick()
    {
        ArrayList<String> lPicked = new ArrayList<>();
        // Unchecked or never-touched positions read as false.
        SparseBooleanArray lChecked = ((ListView) findViewById(android.R.id.list)).getCheckedItemPositions();
        for (int i = 0; i < mSkuStatusList.size(); i++) {
            if (lChecked.get(i)) {
                lPicked.add(mSkuStatusList.get(i));
            }
        }
        // An empty list is returned when nothing is checked; the left button finishes without
        // setting a result.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(INTENT_KEY_SELCTED_PRODUCTS, lPicked));
        finish();
    }
}
