package net.fentalio.framework;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a copy of the items it is given; refresh() shows the current copy.
 */
public abstract class BaseAdapterEx<T> extends BaseAdapter
{
    protected final List<T> mItems = new ArrayList<>();

    public void setOriginalItems(List<T> items)
    {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public T getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
}
