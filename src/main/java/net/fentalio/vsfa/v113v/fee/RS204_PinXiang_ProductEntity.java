/*
 * Has no column accessors. Rows are written only as whole lists through the DAO, into the table
 * named by TABLE_NAME.
 */
package net.fentalio.vsfa.v113v.fee;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A product group (ProductBelongKey) of a pin xiang (RS204_PinXiang_Product).
 */
public class RS204_PinXiang_ProductEntity extends BaseEntity
{
    public static final String TABLE_NAME = "RS204_PinXiang_Product";

    public static class DAO extends BaseEntityDao<RS204_PinXiang_ProductEntity>
    {
        public DAO(Context context)
        {
            // The base DAO gets only the context; save names the table itself on every call.
            super(context);
        }

        public void save(java.util.List<RS204_PinXiang_ProductEntity> list) throws Exception
        {
            save(TABLE_NAME, list);
        }
    }
}
