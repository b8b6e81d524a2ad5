package net.fentalio.framework;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * An adapter that inflates one layout per row and fills it through a ViewHolder.
 */
public abstract class BaseAdapterEx3<T> extends BaseAdapter
{
    protected Context mContext;
    private final int mLayoutId;
    private final List<T> mItems;

    public BaseAdapterEx3(Context context, int layoutId, List<T> items)
    {
        mContext = context;
        mLayoutId = layoutId;
        mItems = items;
    }

    public abstract void convertView(ViewHolder holder, T item);

    @Override
    public int getCount()
    {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        convertView(((ViewHolder) convertView.getTag()), getItem(position));
        return convertView;
    }

    /**
     * Finds each view of a row once.
     */
    public static class ViewHolder
    {
        private final View mRoot;
        private final SparseArray<View> mViews = new SparseArray<>();

        public ViewHolder(View root)
        {
            mRoot = root;
        }

        public View getView(int id)
        {
            View lView = mViews.get(id);
            if (lView == null) {
                lView = mRoot.findViewById(id);
                mViews.put(id, lView);
            }
            return lView;
        }

        public CheckedTextView getCheckedTextView(int id)
        {
            return (CheckedTextView) getView(id);
        }
    }
}
