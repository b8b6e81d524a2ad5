/*
 * Gives a text the lessee may reword: the second server's setting for the key, else the main
 * server's, else defValue, as CM01_LesseeCM looks it up.
 */
package net.fentalio.vsfa.v001v.common;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;

/**
 * Texts the lessee may word its own way: the setting of that key, else the app's text.
 */
public class VSfaI18N
{
    public static String getResText(String key, String defValue)
    {
        return CM01_LesseeCM.getValueFromSecondServerFirstThenMainServer(key, defValue);
    }
}
