package net.fentalio.framework.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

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

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        Context lContext = BaseApplication.getInstance();
        if (Build.VERSION.SDK_INT >= 33) {
            lContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            lContext.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver)
    {
        BaseApplication.getInstance().unregisterReceiver(receiver);
    }
}
