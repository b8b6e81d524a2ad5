/*
 * Binds each row through a ViewHolder kept in the row's tag. getView inflates the layout and tags
 * a new holder only for a fresh row, and convertView fills the holder's views from the item. The
 * holder caches each view by id after its first lookup, so recycled rows skip findViewById.
 */
package net.fentalio.framework;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import net.fentalio.framework.widget.EditTextEx;

/**
 * A list adapter over one row layout; each row's views are found once and kept in its ViewHolder.
 */
public abstract class BaseAdapterEx3<T> extends BaseAdapterEx<T>
{
    private final int mLayoutId;

    public BaseAdapterEx3(Context context, int layoutId, List<T> items)
    {
        super(context, items);
        mLayoutId = layoutId;
    }

    protected abstract void convertView(ViewHolder viewHolder, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            // The holder is made once per inflated row and travels with it through recycling.
            convertView.setTag(new ViewHolder(convertView, null));
        }
        // Recycled rows arrive with their holder, so convertView must set every view it uses.
        convertView(((ViewHolder) convertView.getTag()), getItem(position));
        return convertView;
    }

    public static class ViewHolder
    {
        private final View mItemView;
        /**
         * Lookups by id for this row only, filled on first use.
         */
        private final SparseArray<View> mViews = new SparseArray<>();

        /**
         * data: not kept; callers pass null.
         */
        public ViewHolder(View itemView, Object data)
        {
            mItemView = itemView;
        }

        /**
         * The view of that id in the row, or null when the row has none.
         */
        public View getView(int id)
        {
            View lView = mViews.get(id);
            // A null entry also counts as not found, so an id the row lacks is searched again on
            // each call.
            if (lView == null) {
                lView = mItemView.findViewById(id);
                mViews.put(id, lView);
            }
            return lView;
        }

        public CheckedTextView getCheckedTextView(int id)
        {
            // A view of another class throws ClassCastException here; an id the row lacks gives
            // null.
            return (CheckedTextView) getView(id);
        }

        public TextView getTextView(int id)
        {
            return (TextView) getView(id);
        }

        public EditText getEditText(int id)
        {
            return (EditText) getView(id);
        }

        public EditTextEx getEditTextEx(int id)
        {
            return (EditTextEx) getView(id);
        }
    }
}
