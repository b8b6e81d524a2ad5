/*
 * An entity over the MS33_Stock table, with a DAO bound to that table by name; rows are read and
 * written through BaseEntity and BaseEntityDao.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * The stock of the vehicle's warehouse (MS33_Stock).
 */
public class DeliveryVehicleStockEntity extends BaseEntity
{
    public static class DeliveryVehicleStockEntityDao extends BaseEntityDao<DeliveryVehicleStockEntity>
    {
        public DeliveryVehicleStockEntityDao(Context context)
        {
            super(context, "MS33_Stock");
        }
    }
}
