package net.fentalio.framework;

import android.view.View;
import android.widget.AdapterView;

/**
 * An item click listener that is also handed the clicked item.
 */
public abstract class OnItemClickListenerEx<T> implements AdapterView.OnItemClickListener
{
    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        onItemClick(parent, view, position, id, (T) parent.getItemAtPosition(position));
    }

    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id, T item);
}
