/*
 * Reads a work template row's flag and its JSON settings; isZhanShouMode is true only for the
 * exact value 1.
 */
package net.fentalio.vsfa.v031v.worktemplate.entity;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.utils.JsonUtils;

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

    /**
     * The template's settings, a JSON object in its ConfigObject column.
     */
    public ConfigObject getConfigObjectAsObject()
    {
        return JsonUtils.fromJson(getValue("ConfigObject"), new ConfigObject());
    }

    public static class ConfigObject
    {
        private String IsCheXiao;

        /**
         * A vehicle-sale (车销) template.
         */
        public boolean IsCheXiao()
        {
            // Null or any other value reads as false.
            return "1".equals(IsCheXiao) || "true".equalsIgnoreCase(IsCheXiao);
        }
    }
}
