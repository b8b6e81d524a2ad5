/*
 * Reads cost type key and value rows for the current language and says whether each one should be
 * shown. The entity exposes its Key, Value and ShowType columns through BaseEntity's named values.
 * The nested Dao picks between an inline query and a string resource query depending on
 * CM01_LesseeCM.isEnableV5(). Both queries take the language code from VSfaConfig as their first
 * argument.
 */
package net.fentalio.vsfa.v002v.entity;

import android.content.Context;

import java.util.List;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

public class CostTypeEntity extends BaseEntity {

    public String getKey() {
        return getValue("Key");
    }

    public void setKey(String Key) {
        setValue("Key", Key);
    }

    public String getValue() {
        return getValue("Value");
    }

    public void setValue(String Value) {
        setValue("Value", Value);
    }

    public boolean isShow() {
        // A missing or blank ShowType counts as shown, and so does "1"; any other value, such as
        // "0", hides the row.
        return TextUtils.isEmptyOrOnlyWhiteSpace(getValue("ShowType"))||"1".equals(getValue("ShowType"));
    }

    public static class Dao extends BaseEntityDao<CostTypeEntity>{

        public Dao(Context context){
            super(context);
        }

        public List<CostTypeEntity> getCostTypes(){
            if(CM01_LesseeCM.isEnableV5()) {
                // Only leaf rows are returned: a key that is the ParentID of another undeleted,
                // enabled row in the same category and language is left out. ?1 is bound twice to
                // the language code. Rows sort by Order as an integer, then by Value.
                return getListByArgs("SELECT Key,\n" +
                        "       Value,\n" +
                        "       ShowType\n" +
                        "FROM SCM05_LesseeTreeKey\n" +
                        "WHERE IsDelete = 0\n" +
                        "  AND IsEnabled = 1\n" +
                        "  AND LanguageKey = ?1\n" +
                        "  and CodeCategory = 'C411'\n" +
                        "  AND [KEY] NOT IN (SELECT DISTINCT ParentID\n" +
                        "                    FROM SCM05_LesseeTreeKey\n" +
                        "                    WHERE IsDelete = 0\n" +
                        "                      AND IsEnabled = 1\n" +
                        "                      AND LanguageKey = ?1\n" +
                        "                      AND ParentID IS NOT NULL\n" +
                        "                      and CodeCategory = 'C411')\n" +
                        "ORDER BY CAST(\"Order\" AS INTEGER), Value", new String[]{VSfaConfig.getLanguageCode()});
            }
            return getList(R.string.sql_getCosts, new Object[]{VSfaConfig.getLanguageCode()});
        }
    }
}
