/*
 * An entity over the TS34_DeliveryOrderDetail table, with a DAO bound to that table by name; rows
 * go through BaseEntity and BaseEntityDao.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A product line of a delivery order (TS34_DeliveryOrderDetail).
 */
public class TS34_DeliveryOrderDetailEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<TS34_DeliveryOrderDetailEntity>
    {
        public DAO(Context context)
        {
            super(context, "TS34_DeliveryOrderDetail");
        }
    }
}
