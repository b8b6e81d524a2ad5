/*
 * Shows every row of a BaseAdapter as a direct child of a vertical LinearLayout, with no
 * recycling, so it can sit inside a scrolling parent and show all rows at full height. The
 * adapter's change events and setEmptyView both rebuild the children. Each rebuild also switches
 * between this view and the empty view.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A list that lays out all rows of its adapter one below the other (inside a scrolling page),
 * rebuilt whenever the adapter changes; the empty view shows while there are none.
 */
public class RecyclerListView extends LinearLayout
{
    private BaseAdapter mAdapter;
    private View mEmptyView;
    /**
     * Only onChanged is handled, which is what notifyDataSetChanged triggers.
     */
    private final DataSetObserver mObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            refresh();
        }
    };

    public RecyclerListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setEmptyView(View emptyView)
    {
        mEmptyView = emptyView;
        refresh();
    }

    public void setAdapter(BaseAdapter adapter)
    {
        if (mAdapter != null) {
            // Detaching from the previous adapter stops its later changes from rebuilding this
            // list. The new adapter must not be null.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        refresh();
    }

    private void refresh()
    {
        removeAllViews();
        int lCount = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < lCount; i++) {
            // convertView is always null, so every row view is made anew on each refresh.
            addView(mAdapter.getView(i, null, this));
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(lCount == 0 ? VISIBLE : GONE);
        }
        // The list itself hides when empty, so only the empty view takes up space.
        setVisibility(lCount == 0 ? GONE : VISIBLE);
    }
}
