/*
 * An entity for a partner row of a vehicle trip (TS106_VehicleOutPartnerDetail). It adds no
 * accessors of its own, and its DAO names the table explicitly.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A partner who goes out with the vehicle (TS106_VehicleOutPartnerDetail).
 */
public class TS106_VehicleOutPartnerDetailEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<TS106_VehicleOutPartnerDetailEntity>
    {
        public DAO(Context context)
        {
            // The table name is passed explicitly rather than derived from the class.
            super(context, "TS106_VehicleOutPartnerDetail");
        }
    }
}
