package net.fentalio.vsfa.v002v.entity;

import net.fentalio.framework.db.DBHelper;

/**
 * The lessee's settings, as the sync brings them into CM01_LesseeCM (f_server_type 1 is the main
 * server, 2 the second).
 */
public class CM01_LesseeCM
{
    public static String getValueOnlyFromMainServer(String key)
    {
        return DBHelper.getStringByArgs("SELECT Value FROM CM01_LesseeCM WHERE IsDelete = 0 AND Key = ?1 AND f_server_type = '1' LIMIT 1", key);
    }

    public static boolean getBoolOnlyFromMainServer(String key, boolean defValue)
    {
        String lValue = getValueOnlyFromMainServer(key);
        return lValue == null ? defValue : "1".equals(lValue.trim()) || "true".equalsIgnoreCase(lValue.trim());
    }

    public static boolean isEnableV5()
    {
        return getBoolOnlyFromMainServer("IsEnableV5", false);
    }

    /**
     * The stamp image printed on documents, a path under the image folder.
     */
    public static String getPrintStamp()
    {
        return getValueOnlyFromMainServer("PrintStamp");
    }

    public static boolean isEnableMultiProductUnitsMode()
    {
        return getBoolOnlyFromMainServer("EnableMultiProductUnitsMode", false);
    }
}
