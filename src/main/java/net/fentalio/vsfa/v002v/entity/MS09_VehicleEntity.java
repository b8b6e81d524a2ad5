/*
 * A delivery vehicle row kept as BaseEntity values, with a DAO bound to the MS09_Vehicle table by
 * name.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A delivery vehicle (MS09_Vehicle).
 */
public class MS09_VehicleEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<MS09_VehicleEntity>
    {
        public DAO(Context context)
        {
            super(context, "MS09_Vehicle");
        }
    }
}
