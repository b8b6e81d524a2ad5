package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.BaseEntity;

/**
 * A role of the account (table MS04_Role).
 */
public class MS04_RoleEntity extends BaseEntity
{
    public String getTID()
    {
        return getValue("TID");
    }
}
