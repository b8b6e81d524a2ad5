/*
 * Inflates the row layout only when the list offers no recycled view, then passes the row and its
 * item to the subclass's four-argument getView.
 */
package net.fentalio.framework;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list adapter over one row layout; the subclass binds a row that is already inflated.
 */
public abstract class BaseAdapterEx2<T> extends BaseAdapterEx<T>
{
    private final int mLayoutId;

    public BaseAdapterEx2(Context context, int layoutId, List<T> items)
    {
        super(context, items);
        mLayoutId = layoutId;
    }

    /**
     * The row may be recycled from another item, so every field must be set.
     */
    public abstract View getView(int position, View inflatedConvertView, ViewGroup parent, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            // Inflating against parent without attaching gives the row its layout params, and the
            // list attaches the row itself.
            convertView = mInflater.inflate(mLayoutId, parent, false);
        }
        return getView(position, convertView, parent, getItem(position));
    }
}
