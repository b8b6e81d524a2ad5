/*
 * A read-only view of a fee product row: column getters, a tree node factory, and a DAO that lists
 * enabled products through a stored SQL resource. Every value comes back as the raw String of its
 * column.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.NLevelRecyclerTreeView;

import java.util.List;

/**
 * A product that a fee is paid out in (MS177_FeeProduct).
 */
public class MS177_FeeProductEntity extends BaseEntity
{
    public String getTID()
    {
        return getValue("TID");
    }

    public String getProductID()
    {
        return getValue("ProductID");
    }

    public String getProductName()
    {
        return getValue("ProductName");
    }

    public String getPrice()
    {
        return getValue("Price");
    }

    /**
     * A node named after the product, holding this entity as its tag.
     */
    public NLevelRecyclerTreeView.NLevelTreeNode newTreeNode()
    {
        // The node's key is the row's TID, not its ProductID, so each row gets its own node.
        NLevelRecyclerTreeView.NLevelTreeNode lNode = new NLevelRecyclerTreeView.NLevelTreeNode(getTID(), getProductName());
        lNode.setTag(this);
        return lNode;
    }

    public String getFeeFlagKey()
    {
        return getValue("FeeFlagKey");
    }

    public static class DAO extends BaseEntityDao<MS177_FeeProductEntity>
    {
        public DAO(Context context)
        {
            super(context);
        }

        /**
         * Takes no arguments; which rows count as enabled is decided only in the SQL resource.
         */
        public List<MS177_FeeProductEntity> getEnabledList()
        {
            return getListByArgs(R.string.sql_fee_get_enabled_fee_products);
        }
    }
}
