/*
 * Ties a SwipeRefreshLayout's pull gesture to a ListView's scroll position.
 */
package net.fentalio.framework.widget;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WidgetUtils
{
    /**
     * The pull refreshes only when the list is at its top, also when the list is not the layout's
     * direct child.
     */
    public static void fixScrollIssueWhenListViewInSwipeRefreshLayout(ListView listView, SwipeRefreshLayout swipeRefreshLayout)
    {
        // canScrollVertically(-1) is true while the list can still scroll up, which blocks the
        // refresh; the child argument is ignored.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> listView.canScrollVertically(-1));
    }
}
