/*
 * An entity over the MS93_DeliveryOrderStatus table, with a DAO bound to that table by name; rows
 * go through BaseEntity and BaseEntityDao.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A delivery order's status (MS93_DeliveryOrderStatus).
 */
public class MS93_DeliveryOrderStatusEntity extends BaseEntity
{
    public static class Dao extends BaseEntityDao<MS93_DeliveryOrderStatusEntity>
    {
        public Dao(Context context)
        {
            super(context, "MS93_DeliveryOrderStatus");
        }
    }
}
