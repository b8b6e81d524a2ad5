/*
 * Funnels every RecyclerView adapter change notification into the single abstract
 * onAnythingChanged and drops the positions and counts. A subclass must therefore re-read the
 * whole data set, e.g. to recompute a total or toggle an empty state. The payload form of
 * onItemRangeChanged reaches onItemRangeChanged(int, int) by default, so it ends here too.
 */
package net.fentalio.vsfa.v003v.component;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One callback for every kind of change of an adapter's data.
 */
public abstract class RecyclerViewAdapterDataOnAnythingChangedObserver extends RecyclerView.AdapterDataObserver
{
    public abstract void onAnythingChanged();

    @Override
    public void onChanged()
    {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount)
    {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount)
    {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount)
    {
        onAnythingChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
    {
        onAnythingChanged();
    }
}
