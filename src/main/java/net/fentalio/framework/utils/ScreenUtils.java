/*
 * Reads the application's display metrics for the screen width and for converting dip to pixels.
 */
package net.fentalio.framework.utils;

import net.fentalio.framework.BaseApplication;

public class ScreenUtils
{
    public static int getWidthPixels()
    {
        return BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(int dip)
    {
        // Adding 0.5 before the cast rounds to nearest: 10 dip at density 2.75 is 27.5 + 0.5,
        // which gives 28 px.
        return (int) (dip * BaseApplication.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }
}
