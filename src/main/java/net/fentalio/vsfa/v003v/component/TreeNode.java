package net.fentalio.vsfa.v003v.component;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.utils.TextUtils;

/**
 * A node of a tree picked from a flat table.
 */
public class TreeNode
{
    /**
     * The names from the root down to the node, joined by "/". The SQL takes the id as ?1 and
     * gives ParentID and name.
     */
    public static String getFullTreeNodePathDisplayString(String sql, String id)
    {
        StringBuilder lPath = new StringBuilder();
        java.util.Set<String> lSeen = new java.util.HashSet<>();
        String lId = id;
        while (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lId) && lSeen.add(lId)) {
            KeyValueEntity lRow = DBHelper.getKeyValueEntity(DBHelper.getCursorByArgs(sql, lId));
            if (lRow == null) {
                break;
            }
            lPath.insert(0, lPath.length() == 0 ? TextUtils.valueOfNoNull(lRow.getValue()) : lRow.getValue() + "/");
            lId = lRow.getKey();
        }
        return lPath.toString();
    }
}
