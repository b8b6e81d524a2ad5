/*
 * A delivery order row kept as BaseEntity values, with a DAO bound to the MS92_DeliveryOrder table
 * by name.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A delivery order (MS92_DeliveryOrder).
 */
public class MS92_DeliveryOrderEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<MS92_DeliveryOrderEntity>
    {
        public DAO(Context context)
        {
            super(context, "MS92_DeliveryOrder");
        }
    }
}
