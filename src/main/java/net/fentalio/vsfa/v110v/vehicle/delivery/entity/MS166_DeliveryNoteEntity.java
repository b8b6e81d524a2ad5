/*
 * An entity over the MS166_DeliveryNote table, with a DAO bound to that table by name; rows go
 * through BaseEntity and BaseEntityDao.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A delivery note of the vehicle's task (MS166_DeliveryNote).
 */
public class MS166_DeliveryNoteEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<MS166_DeliveryNoteEntity>
    {
        public DAO(Context context)
        {
            super(context, "MS166_DeliveryNote");
        }
    }
}
