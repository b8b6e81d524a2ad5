/*
 * Keeps a registry of receivers and filters shared by all threads and guarded by the class lock;
 * sendBroadcast returns at once and posts delivery to the main looper.
 */
package net.fentalio.framework.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.BaseApplication;

/**
 * Broadcasts within the app's own process, delivered on the main thread whatever thread sends
 * them.
 */
public class LocalBroadcastUtils
{
    /**
     * Registration order is delivery order; registering a receiver again replaces its filter.
     */
    private static final Map<BroadcastReceiver, IntentFilter> sReceivers = new LinkedHashMap<>();

    public static synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        sReceivers.put(receiver, filter);
    }

    public static synchronized void unregisterReceiver(BroadcastReceiver receiver)
    {
        sReceivers.remove(receiver);
    }

    public static void sendBroadcast(final Intent intent)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            ArrayList<Map.Entry<BroadcastReceiver, IntentFilter>> lEntries;
            synchronized (LocalBroadcastUtils.class) {
                // The copy lets receivers register or unregister while being called; the registry
                // is read when the post runs, not when sendBroadcast is called.
                lEntries = new ArrayList<>(sReceivers.entrySet());
            }
            for (Map.Entry<BroadcastReceiver, IntentFilter> lEntry : lEntries) {
                // IntentFilter.match gives a negative code when the intent doesn't fit; receivers
                // get the application as their context.
                if (lEntry.getValue().match(BaseApplication.getInstance().getContentResolver(), intent, false, "LocalBroadcastUtils") >= 0) {
                    lEntry.getKey().onReceive(BaseApplication.getInstance(), intent);
                }
            }
        });
    }
}
