/*
 * Plain public fields for one menu tile; CornerMarkResId starts at -1, and the others start at
 * zero or null.
 */
package net.fentalio.vsfa.v001v.common;

import android.os.Bundle;

/**
 * One tile of a menu screen: tapping it opens ClassType with Extras.
 */
public class MenuItem
{
    public CharSequence Name;
    public int NameResId;
    public int ImageResId;
    public Class<?> ClassType;
    public String MenuKey4Push;
    public CharSequence Info;
    public int CornerMarkResId = -1;
    public Bundle Extras;
}
