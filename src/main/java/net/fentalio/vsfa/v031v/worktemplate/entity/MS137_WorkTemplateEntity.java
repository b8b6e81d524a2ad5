package net.fentalio.vsfa.v031v.worktemplate.entity;

import net.fentalio.framework.db.BaseEntity;

/**
 * A visit's work template (table MS137_WorkTemplate).
 */
public class MS137_WorkTemplateEntity extends BaseEntity
{
    public boolean isZhanShouMode()
    {
        return "1".equals(getValue("IsZhanShouMode"));
    }

    public String getWorkTypeKey()
    {
        return getValue("WorkTypeKey");
    }
}
