/*
 * Accumulates item counts by unit name, both in one overall tally and in one tally per product
 * group, and turns them into display text. Callers clear, then add each line's count.
 * Insertion-ordered maps keep units and groups in the order they were first seen. The sums feed
 * getPrintInfo, the overall total string, and a popup that lists the per-group lines until it is
 * dismissed or hidden.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * Sums counts per unit, overall and per product group, e.g. "3箱 5瓶"; the per-group detail shows
 * in a popup.
 */
public class ProductTotalInfoHelper
{
    /**
     * Maps each unit name to its summed count across all groups.
     */
    private final Map<String, Integer> mUnitAndCountMap = new LinkedHashMap<>();
    /**
     * Maps each group's display name to its own unit tallies; two keys that resolve to the same
     * name share one entry.
     */
    private final Map<String, Map<String, Integer>> mBelongAndUnitCountMap = new LinkedHashMap<>();
    private PopupWindow mPopupWindow;

    public void clear()
    {
        mUnitAndCountMap.clear();
        mBelongAndUnitCountMap.clear();
    }

    /**
     * The group shows as productBelongName, or when that is null as the products' group name.
     */
    public void addCountByProductBelongKeyAndUnitName(String productBelongKey, String unitName, int count, String productBelongName)
    {
        add(mUnitAndCountMap, unitName, count);
        // An explicit name wins. Otherwise the key is looked up with the product-group query, and
        // if that gives a blank result the key's own text is used.
        String lBelong = productBelongName != null ? productBelongName
                : TextUtils.ifEmptyOrOnlyWhiteSpaceThenDefault(DBHelper.getStringByArgs(R.string.sql_get_product_belong_name, productBelongKey), TextUtils.valueOfNoNull(productBelongKey));
        if (!mBelongAndUnitCountMap.containsKey(lBelong)) {
            mBelongAndUnitCountMap.put(lBelong, new LinkedHashMap<>());
        }
        add(mBelongAndUnitCountMap.get(lBelong), unitName, count);
    }

    public void addCountByUseTypeProductBelongKeyAndUnitName(String useTypeKey, String productBelongKey, String unitName, int count, BigDecimal price, BigDecimal amount)
    {
        // Delegates with a null name, so the group is always resolved from the database by its
        // key.
        addCountByProductBelongKeyAndUnitName(productBelongKey, unitName, count, null);
    }

    /**
     * One line a product group, e.g. "饮料: 3箱 5瓶".
     */
    public String getPrintInfo()
    {
        StringBuilder lText = new StringBuilder();
        for (Map.Entry<String, Map<String, Integer>> lEntry : mBelongAndUnitCountMap.entrySet()) {
            lText.append(lEntry.getKey()).append(": ").append(toDisplayString(lEntry.getValue())).append('\n');
        }
        // trim drops the trailing newline after the last group.
        return lText.toString().trim();
    }

    /**
     * One line a name, e.g. "饮料: 12".
     */
    public static String getTotalInfoDisplayString(Map<String, Integer> nameAndCountMap)
    {
        StringBuilder lText = new StringBuilder();
        for (Map.Entry<String, Integer> lEntry : nameAndCountMap.entrySet()) {
            lText.append(lEntry.getKey()).append(": ").append(lEntry.getValue()).append('\n');
        }
        return lText.toString().trim();
    }

    private static void add(Map<String, Integer> map, String unitName, int count)
    {
        // A unit not yet present starts at 0, so adding 3 and then 5 to 箱 gives 8; a negative
        // count subtracts.
        Integer lOld = map.get(unitName);
        map.put(unitName, (lOld == null ? 0 : lOld) + count);
    }

    private static String toDisplayString(Map<String, Integer> map)
    {
        StringBuilder lText = new StringBuilder();
        for (Map.Entry<String, Integer> lEntry : map.entrySet()) {
            if (lText.length() > 0) {
                // The unit separator comes from CM01_LesseeCM and goes only between units, so
                // {箱=3, 瓶=5} gives 3箱, the separator, then 5瓶.
                lText.append(CM01_LesseeCM.getUnitSpaceChars());
            }
            lText.append(lEntry.getValue()).append(lEntry.getKey());
        }
        // When there are no units at all, the text is "0" rather than an empty string.
        return lText.length() == 0 ? "0" : lText.toString();
    }

    public String getTotalCountDisplayStringByUnitName()
    {
        return toDisplayString(mUnitAndCountMap);
    }

    /**
     * One line a product group, under the anchor; onDismiss runs when the user closes it.
     */
    public void showTotalCountDetailView(Activity activity, View anchor, View separator, PopupWindow.OnDismissListener onDismiss)
    {
        TextView lTextView = new TextView(activity);
        lTextView.setText(getPrintInfo());
        // The popup is as wide as the anchor, sizes its height to the text, and is focusable, so a
        // tap outside closes it and fires onDismiss. It drops below the separator view, not the
        // anchor.
        mPopupWindow = new PopupWindow(lTextView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOnDismissListener(onDismiss);
        mPopupWindow.showAsDropDown(separator);
    }

    /**
     * Closes the popup without calling its onDismiss.
     */
    public void hideTotalCountDetailView()
    {
        if (mPopupWindow != null) {
            // Clearing the listener first keeps this programmatic close from reaching onDismiss;
            // nulling the field makes a second call do nothing.
            mPopupWindow.setOnDismissListener(null);
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }
}
