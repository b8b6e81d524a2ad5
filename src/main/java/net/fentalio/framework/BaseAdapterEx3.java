package net.fentalio.framework;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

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
            convertView.setTag(new ViewHolder(convertView, null));
        }
        convertView(((ViewHolder) convertView.getTag()), getItem(position));
        return convertView;
    }

    public static class ViewHolder
    {
        private final View mItemView;
        private final SparseArray<View> mViews = new SparseArray<>();

        /**
         * data: nothing is kept of it yet (callers pass null).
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
            if (lView == null) {
                lView = mItemView.findViewById(id);
                mViews.put(id, lView);
            }
            return lView;
        }

        public android.widget.CheckedTextView getCheckedTextView(int id)
        {
            return (android.widget.CheckedTextView) getView(id);
        }

        public TextView getTextView(int id)
        {
            return (TextView) getView(id);
        }

        public android.widget.EditText getEditText(int id)
        {
            return (android.widget.EditText) getView(id);
        }

        public net.fentalio.framework.widget.EditTextEx getEditTextEx(int id)
        {
            return (net.fentalio.framework.widget.EditTextEx) getView(id);
        }
    }
}
