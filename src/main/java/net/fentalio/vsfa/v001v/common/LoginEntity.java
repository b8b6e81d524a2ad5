/*
 * Typed read access to the sign-in record's columns through BaseEntity.getValue, with each getter
 * reading one named column. Only the display org name goes through getValueNoNull.
 */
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

    public String getPersonName()
    {
        return getValue("PersonName");
    }

    public String getOrgID()
    {
        return getValue("OrgID");
    }

    public String getOrgName4Display()
    {
        return getValueNoNull("OrgName");
    }

    public String getApiUrl()
    {
        return getValue("ApiUrl");
    }

    public String getApiUrl2()
    {
        return getValue("ApiUrl2");
    }

    public String getDomainID()
    {
        return getValue("DomainID");
    }

    public String getDomainID2()
    {
        return getValue("DomainID2");
    }

    public boolean isEnabledDualServerMode()
    {
        // Only the exact text "1" enables dual mode; a missing value, "true" or "0" gives false.
        return "1".equals(getValue("IsEnabledDualServerMode"));
    }
}
