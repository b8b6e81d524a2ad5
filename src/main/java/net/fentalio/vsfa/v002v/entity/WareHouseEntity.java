/*
 * A warehouse entity (MS30_Warehouse) with its TID and name. Its Dao lists the warehouses that are
 * not vehicles using a resource SQL query with no arguments.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.vsfa.R;

/**
 * A warehouse goods are sent from (MS30_Warehouse).
 */
public class WareHouseEntity extends BaseEntity
{
    public String getTID()
    {
        // TID is the warehouse's id, used as its key.
        return getValue("TID");
    }

    public String getWarehouseName()
    {
        return getValue("WarehouseName");
    }

    public static class WarehouseEntityDao extends BaseEntityDao<WareHouseEntity>
    {
        public WarehouseEntityDao(Context context)
        {
            super(context);
        }

        /**
         * The warehouses that are no vehicle, by name.
         */
        public List<WareHouseEntity> getWareHouseNameWithoutVehicleList()
        {
            // The list comes from a resource SQL query that takes no arguments.
            return getListByArgs(R.string.sql_get_warehouse_list_without_vehicle);
        }
    }
}
