/*
 * Lists products for a search box. setOriginalItems gives the full set and filter narrows it by a
 * case-insensitive match on name or SKU. Each row shows the product's label and a marker when its
 * SKU + stock status key is in the selected list. The two static helpers build that key and label
 * and are shared with SelectProductActivity.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.StockStatusEnum;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;

/**
 * The products whose name or SKU holds the search text; those already in the bill are marked.
 */
public class SearchResultAdapter_MPU<T extends ProductSKUEntity> extends BaseAdapterEx3<T>
{
    private List<T> mAllItems;
    /**
     * Starts empty so rows can be drawn before a selection is given; rows are matched with
     * contains.
     */
    private List<String> mSelectedProductSkuAndStatusList = new ArrayList<>();

    public SearchResultAdapter_MPU(Activity activity, List<T> items)
    {
        super(activity, R.layout.vehicle_search_result_item, items);
    }

    /**
     * The products to search in; all are shown until filter() is called.
     */
    @Override
    public void setOriginalItems(List<T> items)
    {
        // A null list becomes empty so a later filter has something to loop over.
        mAllItems = items == null ? new ArrayList<>() : items;
        super.setOriginalItems(mAllItems);
        notifyDataSetChanged();
    }

    public void setSelectedProductSkuAndStatusList(ArrayList<String> selectedProductSkuAndStatusList)
    {
        // Kept as given, without a copy or a refresh; the markers change on the next redraw.
        mSelectedProductSkuAndStatusList = selectedProductSkuAndStatusList;
    }

    public void filter(String text)
    {
        List<T> lFound = new ArrayList<>();
        // Always searches the full set rather than the last result, so both narrowing and widening
        // the text work; setOriginalItems must be called first.
        for (T lItem : mAllItems) {
            if (TextUtils.containsIgnoreCase(lItem.getSKUName(), text) || TextUtils.containsIgnoreCase(lItem.getSKU(), text)) {
                lFound.add(lItem);
            }
        }
        // Replaces only the shown rows; mAllItems keeps the full set.
        super.setOriginalItems(lFound);
        notifyDataSetChanged();
    }

    /**
     * The product's SKU + stock status key; a product without a stock status is in "01".
     */
    static String getSkuStatus(ProductSKUEntity item)
    {
        // A plain product with SKU "S1" gives "S101"; a stock entry gives its own combined key.
        return item instanceof ProductSKUStockEntity ? ((ProductSKUStockEntity) item).getSKUAndStockStatusKey() : item.getSKU() + "01";
    }

    /**
     * The product's name, with its stock status when it is a stock entry.
     */
    static String getDisplayName(ProductSKUEntity item)
    {
        // The status key is taken back out of the combined key to look up its label, giving e.g.
        // name + " (" + status label + ")".
        return item instanceof ProductSKUStockEntity
                ? item.getSKUName() + " (" + StockStatusEnum.getStockStatusDisplayName(ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(getSkuStatus(item))) + ")"
                : TextUtils.valueOfNoNull(item.getSKUName());
    }

    @Override
    protected void convertView(ViewHolder viewHolder, T item)
    {
        viewHolder.getTextView(R.id.txvProductName).setText(getDisplayName(item));
        // Shown when the row's SKU + status key is in the selected list, hidden otherwise.
        viewHolder.getView(R.id.txvSelected).setVisibility(mSelectedProductSkuAndStatusList.contains(getSkuStatus(item)) ? View.VISIBLE : View.GONE);
    }
}
