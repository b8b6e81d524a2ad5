/*
 * A role row of MS04_Role, read through BaseEntity's values for its ID and name, with a DAO that
 * VSfaConfig.getSystemRole queries for the role list.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;

/**
 * A role of the account (table MS04_Role).
 */
public class MS04_RoleEntity extends BaseEntity
{
    public String getTID()
    {
        return getValueNoNull("TID");
    }

    public String getRoleName()
    {
        return getValueNoNull("RoleName");
    }

    /**
     * The name, so the role list shows it.
     */
    @NonNull
    @Override
    public String toString()
    {
        return getRoleName();
    }

    public static class DAO extends BaseEntityDao<MS04_RoleEntity>
    {
        /**
         * Unlike the vehicle and delivery DAOs, no table name is passed here; VSfaConfig hands it
         * full SQL.
         */
        public DAO(Context context)
        {
            super(context);
        }
    }
}
