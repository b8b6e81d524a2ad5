/*
 * Holds a shared list of debug actions, each labelled by its toString. init fills it with three
 * built-in items and registers a receiver for ACTION_DEBUG_MENU; both that receiver and
 * showDebugMenuList run items from this list.
 */
package net.fentalio.framework.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class DebugHelper
{
    public static final String ACTION_DEBUG_MENU = "net.fentalio.framework.DEBUG_MENU";
    /**
     * getMenuList returns this same list, so changes made through it affect later menus and
     * broadcasts.
     */
    private static final List<Runnable> sMenuList = new ArrayList<>();

    private static void runIfPresent(Runnable aRunnable)
    {
        if (aRunnable != null) {
            aRunnable.run();
        }
    }

    public static void addMenu(Runnable aRunnable)
    {
        sMenuList.add(aRunnable);
    }

    public static void init()
    {
        // Clearing first puts the built-in items at indexes 0, 1 and 2, the numbers the receiver's
        // index extra selects.
        sMenuList.clear();
        addMenu(new DbDebugMenu());
        addMenu(new NetDebugMenu());
        addMenu(new ExecuteSqlMenu());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BaseApplication.getInstance().registerReceiver(new DebugMenuReceiver(), new IntentFilter(ACTION_DEBUG_MENU), Context.RECEIVER_EXPORTED);
        } else {
            BaseApplication.getInstance().registerReceiver(new DebugMenuReceiver(), new IntentFilter(ACTION_DEBUG_MENU));
        }
    }

    public static void showDebugMenuList()
    {
        // Snapshot so a click index maps to the item whose label was shown, even if the list
        // changes while the dialog is open.
        final Runnable[] lItems = sMenuList.toArray(new Runnable[0]);
        String[] lLabels = new String[lItems.length];
        for (int i = 0; i < lItems.length; i++) {
            lLabels[i] = lItems[i].toString();
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(ActivityTracker.requireActivity())
                .setTitle("调试菜单")
                .setItems(lLabels, (dialog, which) -> runIfPresent(lItems[which])));
    }

    @NonNull
    public static List<Runnable> getMenuList()
    {
        return sMenuList;
    }
}
