/*
 * An entity over the RS49_DeliveryTask_DeliveryOrder table, with a DAO bound to that table by
 * name; rows go through BaseEntity and BaseEntityDao.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A delivery order of a delivery task (RS49_DeliveryTask_DeliveryOrder).
 */
public class RS49_DeliveryTask_DeliveryOrderEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<RS49_DeliveryTask_DeliveryOrderEntity>
    {
        public DAO(Context context)
        {
            super(context, "RS49_DeliveryTask_DeliveryOrder");
        }
    }
}
