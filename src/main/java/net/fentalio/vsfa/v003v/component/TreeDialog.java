/*
 * Shows a tree of TreeNode objects as a flat, indented list in a dialog. mShownNodes is the
 * adapter's backing list: refresh rebuilds it from the roots, walks into children only of nodes in
 * mExpandedNodes, and notifies the adapter. The dialog is meant to be opened through show, which
 * marks the selection and opens its ancestors before onCreate first builds the list. After that,
 * clicks either toggle branches or deliver a leaf.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks one node of a tree: a node with children opens or closes them, a node without children is
 * handed to the listener and closes the dialog.
 */
public class TreeDialog extends Dialog
{
    public interface OnTreeNodeClickListener
    {
        void onTreeNodeClick(TreeNode item);
    }

    private final List<TreeNode> mRootNodes;
    private final OnTreeNodeClickListener mOnTreeItemClickListener;
    /**
     * Holds the nodes whose children are listed. TreeNode matches by identity here, and the set
     * keeps its entries across repeated show calls.
     */
    private final Set<TreeNode> mExpandedNodes = new HashSet<>();
    private final List<TreeNode> mShownNodes = new ArrayList<>();
    private TreeNode mSelectedNode;
    protected ListView mListView;

    public TreeDialog(Context context, CharSequence title, List<TreeNode> rootNodes, OnTreeNodeClickListener listener)
    {
        super(context);
        setTitle(title);
        mRootNodes = rootNodes;
        mOnTreeItemClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mListView = new ListView(getContext());
        setContentView(mListView);
        // The adapter keeps a reference to mShownNodes, so refresh can clear and refill that list
        // in place.
        mListView.setAdapter(new ArrayAdapter<TreeNode>(getContext(), android.R.layout.simple_list_item_1, mShownNodes)
        {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
                TextView lView = (TextView) super.getView(position, convertView, parent);
                TreeNode lNode = getItem(position);
                // A leaf gets a dot only when it is the selected node. A branch gets a down
                // triangle when open and a right triangle when closed.
                String lMark = lNode.getChilds().isEmpty() ? (lNode == mSelectedNode ? "● " : "") : mExpandedNodes.contains(lNode) ? "▼ " : "▶ ";
                lView.setText(lMark + lNode.getName());
                // Indents by level in pixels: 24 for a root, 72 for a child, 120 for a grandchild.
                lView.setPadding(lNode.getLevel() * 48 + 24, 0, 0, 0);
                return lView;
            }
        });
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            TreeNode lNode = mShownNodes.get(position);
            if (lNode.getChilds().isEmpty()) {
                // The dialog is dismissed before the listener is called. The listener call has no
                // null check, so a listener must be given.
                dismiss();
                mOnTreeItemClickListener.onTreeNodeClick(lNode);
            } else {
                // remove returns true for an open node, which closes it; otherwise the node is
                // added and opens.
                if (!mExpandedNodes.remove(lNode)) {
                    mExpandedNodes.add(lNode);
                }
                refresh();
            }
        });
        refresh();
    }

    /**
     * Shows the tree with the selected node (may be null) marked and its parents open.
     */
    public void show(@Nullable TreeNode selectedNode)
    {
        mSelectedNode = selectedNode;
        // Walks up from the selected node's parent to the root, so a node three levels down opens
        // its two ancestors. A root or a null selection opens nothing extra.
        for (TreeNode lNode = selectedNode == null ? null : selectedNode.getParent(); lNode != null; lNode = lNode.getParent()) {
            mExpandedNodes.add(lNode);
        }
        MessageUtils.showDialogSafely(this);
    }

    private void refresh()
    {
        mShownNodes.clear();
        addShown(mRootNodes);
        ((ArrayAdapter<?>) mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Adds nodes depth-first in list order, so each open node's children come directly after it
     * and before its next sibling.
     */
    private void addShown(List<TreeNode> nodes)
    {
        for (TreeNode lNode : nodes) {
            mShownNodes.add(lNode);
            if (mExpandedNodes.contains(lNode)) {
                addShown(lNode.getChilds());
            }
        }
    }
}
