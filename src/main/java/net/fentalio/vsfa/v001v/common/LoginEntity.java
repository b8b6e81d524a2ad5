package net.fentalio.vsfa.v001v.common;

import net.fentalio.framework.db.BaseEntity;

/**
 * The signed-in account, as the sign-in returned it.
 */
public class LoginEntity extends BaseEntity
{
    public String getAccountID()
    {
        return getValue("AccountID");
    }

    public String getPersonID()
    {
        return getValue("PersonID");
    }

    public String getOrgID()
    {
        return getValue("OrgID");
    }
}
