/*
 * Shows a tree as a flat ListView. NLevelTreeNode holds the tree: children, a parent link and an
 * expanded flag. NLevelTreeNodeAdapter.refresh flattens it depth-first into the rows shown, taking
 * a node's children only when that node is expanded. A row click goes to the
 * OnTreeNodeClickListener first; if the listener does not handle it, the node's expanded flag
 * flips and the adapter rebuilds. Subclasses of the adapter choose a layout per node and bind it.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;

/**
 * A list of tree nodes: each expanded node shows its children below it, indented by level.
 */
public class NLevelRecyclerTreeView extends ListView
{
    public interface OnTreeNodeClickListener
    {
        /**
         * Returns true when the click is handled; otherwise the node is expanded or collapsed.
         */
        boolean onTreeNodeClick(NLevelRecyclerTreeView treeView, NLevelTreeNode node);
    }

    public NLevelRecyclerTreeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Read by onMeasure; the setter calls requestLayout so a change takes effect.
     */
    private boolean mIsNoScrollable;

    /**
     * When set, the list is as tall as all its rows (it sits inside a scrolling page).
     */
    public void setNoScrollable(boolean isNoScrollable)
    {
        mIsNoScrollable = isNoScrollable;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold. Measuring with
        // AT_MOST and that size makes the ListView measure all its rows and take their full
        // height.
        super.onMeasure(widthMeasureSpec, mIsNoScrollable ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener)
    {
        // This replaces any item click listener set before. It also requires the adapter set on
        // this list to be an NLevelTreeNodeAdapter.
        setOnItemClickListener((parent, view, position, id) -> {
            NLevelTreeNode lNode = (NLevelTreeNode) getItemAtPosition(position);
            if (!listener.onTreeNodeClick(this, lNode)) {
                // After the flag flips, refresh rebuilds the shown rows, so the children appear or
                // disappear right away.
                lNode.setIsExpanded(!lNode.isExpanded());
                ((NLevelTreeNodeAdapter) getAdapter()).refresh();
            }
        });
    }

    public static class NLevelTreeNode
    {
        private String mID;
        private CharSequence mName;
        private boolean mIsExpanded;
        private Object mTag;
        /**
         * Extra tags keyed by int, separate from the single mTag.
         */
        private final SparseArray<Object> mTags = new SparseArray<>();
        private final List<NLevelTreeNode> mChilds = new ArrayList<>();
        private NLevelTreeNode mParentNode;
        /**
         * Used only for top nodes; refresh writes it, since top nodes have no parent list to look
         * themselves up in.
         */
        private int mPositionOfCurrentLevel;

        public NLevelTreeNode()
        {
        }

        public NLevelTreeNode(String id, CharSequence name)
        {
            mID = id;
            mName = name;
        }

        public String getID()
        {
            return mID;
        }

        public void setID(String id)
        {
            mID = id;
        }

        public CharSequence getName()
        {
            return mName;
        }

        public void setName(CharSequence name)
        {
            mName = name;
        }

        public boolean isExpanded()
        {
            return mIsExpanded;
        }

        public void setIsExpanded(boolean isExpanded)
        {
            mIsExpanded = isExpanded;
        }

        public Object getTag()
        {
            return mTag;
        }

        public void setTag(Object tag)
        {
            mTag = tag;
        }

        public Object getTag(int key)
        {
            return mTags.get(key);
        }

        public void putTag(int key, Object tag)
        {
            mTags.put(key, tag);
        }

        public void addChild(NLevelTreeNode child)
        {
            // The parent link is what makes getLevel and getPositionOfCurrentLevel work. A node
            // added to a second parent points only to the last one, while the first parent's list
            // still holds it.
            child.mParentNode = this;
            mChilds.add(child);
        }

        public List<NLevelTreeNode> getChilds()
        {
            return mChilds;
        }

        /**
         * The child at that index, or null.
         */
        public NLevelTreeNode getChild(int index)
        {
            return index >= 0 && index < mChilds.size() ? mChilds.get(index) : null;
        }

        /**
         * The first child of that id, or null.
         */
        public NLevelTreeNode getChild(String id)
        {
            for (NLevelTreeNode lChild : mChilds) {
                // id must not be null, since equals is called on it; a child with a null id never
                // matches.
                if (id.equals(lChild.mID)) {
                    return lChild;
                }
            }
            return null;
        }

        public void removeChild(String id)
        {
            NLevelTreeNode lChild = getChild(id);
            if (lChild != null) {
                // Only the first child with that id is removed, and its parent link is left as it
                // was.
                mChilds.remove(lChild);
            }
        }

        public NLevelTreeNode getParentNode()
        {
            return mParentNode;
        }

        /**
         * 0 for a top node, 1 for its children and so on.
         */
        public int getLevel()
        {
            // Counted by walking up the parents. Example: a child of a child of a top node gives
            // 2.
            return mParentNode == null ? 0 : mParentNode.getLevel() + 1;
        }

        /**
         * The node's index among the nodes of its level under the same parent.
         */
        public int getPositionOfCurrentLevel()
        {
            // Children use their index in the parent's list. Top nodes use the value refresh
            // stored, so it is 0 until refresh has run.
            return mParentNode == null ? mPositionOfCurrentLevel : mParentNode.mChilds.indexOf(this);
        }
    }

    /**
     * Shows the top nodes it is given and, under each expanded node, its children. Each row's
     * layout comes from getItemViewLayoutResourceId.
     */
    public static abstract class NLevelTreeNodeAdapter extends BaseAdapter
    {
        protected Context mContext;
        private List<NLevelTreeNode> mOriginalItems;
        /**
         * The flattened, visible rows that getCount, getItem and getView read; rebuilt on every
         * refresh.
         */
        private final List<NLevelTreeNode> mShownItems = new ArrayList<>();

        public NLevelTreeNodeAdapter(Context context, List<NLevelTreeNode> items)
        {
            mContext = context;
            // The constructor calls refresh, so the nodes show without a separate call.
            setOriginalItems(items);
            refresh();
        }

        /**
         * Binds the row; itemLayoutId is the layout getItemViewLayoutResourceId gave for the node.
         */
        public abstract void convertView(BaseAdapterEx3.ViewHolder viewHolder, NLevelTreeNode node, int itemLayoutId);

        protected abstract int getItemViewLayoutResourceId(NLevelTreeNode node);

        public Context getContext()
        {
            return mContext;
        }

        /**
         * Takes the top nodes; refresh() shows them.
         */
        public void setOriginalItems(List<NLevelTreeNode> items)
        {
            // Null becomes an empty list; a non-null list is kept as given, and refresh must be
            // called to show changes.
            mOriginalItems = items == null ? new ArrayList<>() : items;
        }

        public List<NLevelTreeNode> getOriginaItems()
        {
            return mOriginalItems;
        }

        public void refresh()
        {
            mShownItems.clear();
            // Each top node gets its index before its subtree is added, so
            // getPositionOfCurrentLevel is correct for top nodes.
            for (int i = 0; i < mOriginalItems.size(); i++) {
                mOriginalItems.get(i).mPositionOfCurrentLevel = i;
                addShown(mOriginalItems.get(i));
            }
            // Called last, so the list redraws from the rebuilt rows.
            notifyDataSetChanged();
        }

        /**
         * Pre-order: a node comes before its children. A collapsed node hides all its descendants,
         * even expanded ones. Example: top A (expanded) with children B (collapsed, child C) and D
         * gives A, B, D.
         */
        private void addShown(NLevelTreeNode node)
        {
            mShownItems.add(node);
            if (node.isExpanded()) {
                for (NLevelTreeNode lChild : node.getChilds()) {
                    addShown(lChild);
                }
            }
        }

        @Override
        public int getCount()
        {
            return mShownItems.size();
        }

        @Override
        public NLevelTreeNode getItem(int position)
        {
            return mShownItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are row positions, so they change whenever rows above are expanded or collapsed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            NLevelTreeNode lNode = getItem(position);
            int lLayoutId = getItemViewLayoutResourceId(lNode);
            // A recycled view is reused only if it was inflated with the same layout. Otherwise a
            // new view is inflated, so nodes with different layouts never share one. Recycled
            // views must carry the LayoutViewHolder set below.
            if (convertView == null || ((LayoutViewHolder) convertView.getTag()).mLayoutId != lLayoutId) {
                convertView = LayoutInflater.from(mContext).inflate(lLayoutId, parent, false);
                convertView.setTag(new LayoutViewHolder(convertView, lLayoutId));
            }
            // The holder is passed to the subclass as the base ViewHolder type; only the adapter
            // uses the stored layout id.
            convertView(((BaseAdapterEx3.ViewHolder) convertView.getTag()), lNode, lLayoutId);
            return convertView;
        }

        private static class LayoutViewHolder extends BaseAdapterEx3.ViewHolder
        {
            private final int mLayoutId;

            LayoutViewHolder(View itemView, int layoutId)
            {
                // null is passed as the base holder's second argument; the layout id is kept here
                // for the reuse check in getView.
                super(itemView, null);
                mLayoutId = layoutId;
            }
        }
    }
}
