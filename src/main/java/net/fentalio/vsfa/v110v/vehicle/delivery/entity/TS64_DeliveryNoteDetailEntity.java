/*
 * An entity over the TS64_DeliveryNoteDetail table, with a DAO bound to that table by name; rows
 * go through BaseEntity and BaseEntityDao.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A product line of a delivery note (TS64_DeliveryNoteDetail).
 */
public class TS64_DeliveryNoteDetailEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<TS64_DeliveryNoteDetailEntity>
    {
        public DAO(Context context)
        {
            super(context, "TS64_DeliveryNoteDetail");
        }
    }
}
