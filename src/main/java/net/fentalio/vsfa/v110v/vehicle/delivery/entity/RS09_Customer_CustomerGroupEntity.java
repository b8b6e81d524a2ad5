/*
 * An entity over the RS09_Customer_CustomerGroup table, with a DAO bound to that table by name;
 * rows go through BaseEntity and BaseEntityDao.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery.entity;

import android.content.Context;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A customer's membership of a customer group (RS09_Customer_CustomerGroup).
 */
public class RS09_Customer_CustomerGroupEntity extends BaseEntity
{
    public static class DAO extends BaseEntityDao<RS09_Customer_CustomerGroupEntity>
    {
        public DAO(Context context)
        {
            super(context, "RS09_Customer_CustomerGroup");
        }
    }
}
