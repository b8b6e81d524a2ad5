/*
 * Represents one node of a tree built from any flat list of rows. Each row carries an ID, a
 * display name and a parent ID, read through an extractor. buildTree links the nodes and returns
 * the top ones for display, e.g. in TreeDialog. getFullTreeNodePathDisplayString builds a path
 * label by walking parent rows in the database instead of the in-memory tree.
 */
package net.fentalio.vsfa.v003v.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;

/**
 * A node of a tree picked from a flat table.
 */
public class TreeNode
{
    public interface OnTreeNodeFieldDataExtractListener<T>
    {
        String getID(T dataSource);

        String getName(T dataSource);

        String getParentId(T dataSource);
    }

    private String mName;
    private Object mTag;
    private TreeNode mParent;
    private final List<TreeNode> mChilds = new ArrayList<>();

    public String getName()
    {
        return mName;
    }

    /**
     * The data the node was built from.
     */
    public Object getTag()
    {
        return mTag;
    }

    public TreeNode getParent()
    {
        return mParent;
    }

    public List<TreeNode> getChilds()
    {
        return mChilds;
    }

    /**
     * 0 for a top node.
     */
    public int getLevel()
    {
        // Counts parents recursively: a root is 0, its child 1, and that child's child 2.
        return mParent == null ? 0 : mParent.getLevel() + 1;
    }

    /**
     * One node per data item, each under the node of its parent ID when there is one; gives the
     * top nodes in data order and, when a map is given, puts every node in it by ID.
     */
    public static <T> List<TreeNode> buildTree(List<T> dataList, Map<String, TreeNode> idAndNodeMap, OnTreeNodeFieldDataExtractListener<T> listener)
    {
        // A given map is filled in place so the caller can find nodes by ID afterwards. With a
        // duplicate ID, the later item replaces the earlier one in the map.
        Map<String, TreeNode> lMap = idAndNodeMap == null ? new HashMap<>() : idAndNodeMap;
        List<TreeNode> lNodes = new ArrayList<>();
        for (T lData : dataList) {
            TreeNode lNode = new TreeNode();
            lNode.mName = listener.getName(lData);
            lNode.mTag = lData;
            lMap.put(listener.getID(lData), lNode);
            lNodes.add(lNode);
        }
        List<TreeNode> lRoots = new ArrayList<>();
        // This second pass runs after all nodes exist, so a row can point to a parent that appears
        // later in the list.
        for (int i = 0; i < dataList.size(); i++) {
            TreeNode lParent = lMap.get(listener.getParentId(dataList.get(i)));
            TreeNode lNode = lNodes.get(i);
            // A parent ID that matches no row, or a row that names itself as parent, makes the
            // node a top node.
            if (lParent == null || lParent == lNode) {
                lRoots.add(lNode);
            } else {
                lNode.mParent = lParent;
                lParent.mChilds.add(lNode);
            }
        }
        return lRoots;
    }

    /**
     * The names from the root down to the node, joined by "/". The SQL takes the id as ?1 and
     * gives ParentID and name.
     */
    public static String getFullTreeNodePathDisplayString(String sql, String id)
    {
        StringBuilder lPath = new StringBuilder();
        Set<String> lSeen = new HashSet<>();
        String lId = id;
        // Stops on a blank ID, on an ID already visited (so a parent loop can't run forever), or
        // on an ID with no row.
        while (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lId) && lSeen.add(lId)) {
            KeyValueEntity lRow = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(sql, lId));
            if (lRow == null) {
                break;
            }
            // The first name found is the node's own and gets no slash; each ancestor is put in
            // front with a trailing slash. E.g. Tea under Drinks, whose parent is blank, gives Tea
            // and then Drinks/Tea.
            lPath.insert(0, lPath.length() == 0 ? TextUtils.valueOfNoNull(lRow.getValue()) : lRow.getValue() + "/");
            // The row's key is the parent ID to look up next.
            lId = lRow.getKey();
        }
        return lPath.toString();
    }
}
