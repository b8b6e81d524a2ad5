package net.fentalio.framework.utils;

import android.content.Context;
import android.content.Intent;

import net.fentalio.framework.BaseApplication;

/**
 * Broadcasts that stay inside the app; receivers run on the main thread.
 */
public class LocalBroadcastUtils
{
    public static void sendBroadcast(Intent intent)
    {
        Context lContext = BaseApplication.getInstance();
        lContext.sendBroadcast(new Intent(intent).setPackage(lContext.getPackageName()));
    }
}
