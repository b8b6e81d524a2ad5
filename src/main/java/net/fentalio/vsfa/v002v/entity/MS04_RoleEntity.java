package net.fentalio.vsfa.v002v.entity;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.BaseEntity;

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
}
