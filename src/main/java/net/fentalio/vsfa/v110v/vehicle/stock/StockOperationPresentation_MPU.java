/*
 * Keeps one table of the stock left, shared through a static instance and keyed by the plain
 * concatenation sku + stockStatusKey + productId. changeUseCount checks an increase against that
 * count and subtracts the difference. It then refreshes the row's bound TextView, keyed by sku +
 * stockStatusKey, through getTotalCount4Display. Counts come in through
 * getSKUStatusUPidAndCountMap. A key that is not there reads as 0, so any increase against it is
 * refused.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;

/**
 * The stock left while a bill is edited, per SKU + stock status + unit ProductID. Counts taken by
 * the bill leave it and counts given back return; bound text views show what is left.
 */
public class StockOperationPresentation_MPU
{
    /**
     * initSingleInstance replaces this wholesale, so a reference kept earlier from getInstance
     * still points at the old table.
     */
    private static StockOperationPresentation_MPU sInstance;
    /**
     * Keys are joined without a separator; isHadStock relies on this when it matches the sku +
     * stockStatusKey prefix.
     */
    private final Map<String, Integer> mSKUStatusUPidAndCountMap = new HashMap<>();
    /**
     * Keyed by sku + stockStatusKey, which gives one view per row; a later bind for the same row
     * replaces the earlier view.
     */
    private final Map<String, TextView> mBoundViews = new HashMap<>();

    /**
     * Starts an empty stock for the named screen.
     */
    public static void initSingleInstance(String name)
    {
        sInstance = new StockOperationPresentation_MPU();
    }

    public static StockOperationPresentation_MPU getInstance()
    {
        // Creates an empty table lazily, so callers never get null.
        if (sInstance == null) {
            initSingleInstance("");
        }
        return sInstance;
    }

    public void clear()
    {
        mSKUStatusUPidAndCountMap.clear();
        mBoundViews.clear();
    }

    /**
     * A copy to try changes on; it shows them in no view.
     */
    public StockOperationPresentation_MPU cloneForTemporaryUse()
    {
        // Integer values can't change in place, so after the copy, changes on either map leave the
        // other alone. Views are not copied, which keeps the clone off the screen.
        StockOperationPresentation_MPU lClone = new StockOperationPresentation_MPU();
        lClone.mSKUStatusUPidAndCountMap.putAll(mSKUStatusUPidAndCountMap);
        return lClone;
    }

    /**
     * Hands out the live map, not a copy: a put through it changes the stock without refreshing
     * any bound view.
     */
    public Map<String, Integer> getSKUStatusUPidAndCountMap()
    {
        return mSKUStatusUPidAndCountMap;
    }

    /**
     * The view then shows the row's stock after each change, after the prefix in its tag.
     */
    public void bindView(String sku, String stockStatusKey, TextView textView)
    {
        mBoundViews.put(sku + stockStatusKey, textView);
    }

    /**
     * E.g. prefix + "2箱 5瓶".
     */
    public String getTotalCount4Display(String sku, String stockStatusKey, String prefix)
    {
        StringBuilder lText = new StringBuilder(TextUtils.valueOfNoNull(prefix));
        String lSpace = "";
        // Adds one part per unit of the SKU, in the order the DAO returns them; a unit with no
        // entry shows 0. For example, units A and B with counts 2 and 5 give prefix + "2A", the
        // separator, then "5B".
        for (ProductUnitEntity lUnit : new ProductUnitEntity.Dao().getUnitList(sku)) {
            lText.append(lSpace).append(getCount(sku, stockStatusKey, lUnit.getProductID())).append(lUnit.getUnit());
            // The separator is added only from the second unit on, so nothing comes before the
            // first count.
            lSpace = CM01_LesseeCM.getUnitSpaceChars();
        }
        return lText.toString();
    }

    public int getCount(String sku, String stockStatusKey, String productId)
    {
        Integer lCount = mSKUStatusUPidAndCountMap.get(sku + stockStatusKey + productId);
        return lCount == null ? 0 : lCount;
    }

    public boolean isHadStock(String sku, String stockStatusKey)
    {
        String lPrefix = sku + stockStatusKey;
        for (Map.Entry<String, Integer> lEntry : mSKUStatusUPidAndCountMap.entrySet()) {
            // One unit with a positive count is enough; zero or negative entries don't count.
            if (lEntry.getKey().startsWith(lPrefix) && lEntry.getValue() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isHadEnoughCount(String sku, String stockStatusKey, String productId, int oldCount, int newCount)
    {
        // A raise needs its difference to be left: old 3, new 8 and 4 left give 5 > 4, so it is
        // refused. Lowering the count gives a negative difference, which passes as long as the
        // count left is not negative.
        return newCount - oldCount <= getCount(sku, stockStatusKey, productId);
    }

    /**
     * Moves the bill's count from oldCount to newCount; false, with nothing changed, when the
     * stock left can't cover the increase.
     */
    public boolean changeUseCount(String sku, String stockStatusKey, String productId, int oldCount, int newCount)
    {
        if (!isHadEnoughCount(sku, stockStatusKey, productId, oldCount, newCount)) {
            return false;
        }
        // The count left drops by the difference. For example, 4 left with old 3 and new 5 leaves
        // 2, while old 5 and new 1 makes it 8.
        mSKUStatusUPidAndCountMap.put(sku + stockStatusKey + productId, getCount(sku, stockStatusKey, productId) - (newCount - oldCount));
        TextView lView = mBoundViews.get(sku + stockStatusKey);
        if (lView != null) {
            // The view's tag holds the row's prefix text; a view with no tag gets no prefix.
            lView.setText(getTotalCount4Display(sku, stockStatusKey, TextUtils.valueOfNoNull(lView.getTag())));
        }
        return true;
    }
}
