// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base), which no registry serves: only the members this app calls.
package com.chad.library.adapter.base;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat list of items in which an expanded IExpandable is followed by its sub items, and an
 * optional footer row after them all.
 */
public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends RecyclerView.Adapter<K>
{
    private static final int FOOTER_VIEW = 0x00000333;
    protected Context mContext;
    protected List<T> mData;
    private final SparseIntArray mLayouts = new SparseIntArray();
    private LinearLayout mFooterLayout;

    public BaseMultiItemQuickAdapter(List<T> data)
    {
        mData = data == null ? new ArrayList<>() : data;
    }

    protected void addItemType(int type, int layoutResId)
    {
        mLayouts.put(type, layoutResId);
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData()
    {
        return mData;
    }

    @Override
    public int getItemCount()
    {
        // Counts the data rows and the footer only. The library adapter also counts header, empty
        // and load-more views, so positions here are plain data indices.
        return mData.size() + getFooterLayoutCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        return position >= mData.size() ? FOOTER_VIEW : mData.get(position).getItemType();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        mContext = parent.getContext();
        if (viewType == FOOTER_VIEW) {
            if (mFooterLayout.getParent() != null) {
                ((ViewGroup) mFooterLayout.getParent()).removeView(mFooterLayout);
            }
            return (K) new BaseViewHolder(mFooterLayout);
        }
        return (K) new BaseViewHolder(LayoutInflater.from(mContext).inflate(mLayouts.get(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position)
    {
        if (getItemViewType(position) != FOOTER_VIEW) {
            convert(holder, mData.get(position));
        }
    }

    public LinearLayout getFooterLayout()
    {
        return mFooterLayout;
    }

    public int getFooterLayoutCount()
    {
        return mFooterLayout == null || mFooterLayout.getChildCount() == 0 ? 0 : 1;
    }

    public int addFooterView(View footer)
    {
        if (mFooterLayout == null) {
            mFooterLayout = new LinearLayout(footer.getContext());
            mFooterLayout.setOrientation(LinearLayout.VERTICAL);
            mFooterLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mFooterLayout.addView(footer);
        if (mFooterLayout.getChildCount() == 1) {
            notifyItemInserted(mData.size());
        }
        return mFooterLayout.getChildCount() - 1;
    }

    public void removeFooterView(View footer)
    {
        if (getFooterLayoutCount() == 0) {
            return;
        }
        mFooterLayout.removeView(footer);
        if (mFooterLayout.getChildCount() == 0) {
            notifyItemRemoved(mData.size());
        }
    }

    /** Position of the item's parent; a top-level item gives its own position, unknown -1. */
    public int getParentPosition(@NonNull T item)
    {
        int lPosition = mData.indexOf(item);
        if (lPosition < 0) {
            return -1;
        }
        int lLevel = item instanceof IExpandable ? ((IExpandable<?>) item).getLevel() : Integer.MAX_VALUE;
        if (lLevel == 0) {
            return lPosition;
        }
        for (int i = lPosition - 1; i >= 0; i--) {
            T lCandidate = mData.get(i);
            if (lCandidate instanceof IExpandable && ((IExpandable<?>) lCandidate).getLevel() < lLevel
                    && ((IExpandable<?>) lCandidate).getSubItems() != null && ((IExpandable<?>) lCandidate).getSubItems().contains(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In this stub animate is ignored here and in collapse, and notify only calls
     * notifyDataSetChanged. The library uses animate to send item range notifications instead.
     */
    public int expandAll(int position, boolean animate, boolean notify)
    {
        if (position < 0 || position >= mData.size()) {
            return 0;
        }
        collapse(position, false, false);
        int lCount = expandAllInternal(position);
        if (notify) {
            notifyDataSetChanged();
        }
        return lCount;
    }

    @SuppressWarnings("unchecked")
    private int expandAllInternal(int position)
    {
        IExpandable<T> lExpandable = (IExpandable<T>) mData.get(position);
        lExpandable.setExpanded(true);
        List<T> lSubs = lExpandable.getSubItems();
        if (lSubs == null || lSubs.isEmpty()) {
            return 0;
        }
        mData.addAll(position + 1, lSubs);
        int lCount = lSubs.size();
        int lChild = position + 1;
        for (int i = 0; i < lSubs.size(); i++) {
            int lAdded = mData.get(lChild) instanceof IExpandable ? expandAllInternal(lChild) : 0;
            lCount += lAdded;
            lChild += 1 + lAdded;
        }
        return lCount;
    }

    /** Removes the item's shown sub items (and theirs) from the list. */
    @SuppressWarnings("unchecked")
    public int collapse(int position, boolean animate, boolean notify)
    {
        if (position < 0 || position >= mData.size() || !(mData.get(position) instanceof IExpandable)) {
            return 0;
        }
        IExpandable<T> lExpandable = (IExpandable<T>) mData.get(position);
        int lCount = 0;
        if (lExpandable.isExpanded() && lExpandable.getSubItems() != null) {
            for (T lSub : lExpandable.getSubItems()) {
                int lSubPosition = mData.indexOf(lSub);
                if (lSubPosition >= 0) {
                    lCount += collapse(lSubPosition, false, false);
                    mData.remove(lSubPosition);
                    lCount++;
                }
            }
        }
        lExpandable.setExpanded(false);
        if (notify) {
            notifyDataSetChanged();
        }
        return lCount;
    }
}
