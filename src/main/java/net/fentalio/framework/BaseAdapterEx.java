/*
 * Supplies the count, item and id parts of a BaseAdapter over a List that it holds by reference,
 * and leaves getView to subclasses.
 */
package net.fentalio.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a list that the caller keeps and changes, or hands over with setOriginalItems;
 * refresh shows the changes.
 */
public abstract class BaseAdapterEx<T> extends BaseAdapter
{
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * The caller's own list, not a copy, so changes to it show after refresh.
     */
    protected List<T> mItems;

    public BaseAdapterEx(Context context, List<T> items)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    public void setOriginalItems(List<T> items)
    {
        mItems = items;
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list reads as empty, but getItem does not guard against it.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public T getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }
}
