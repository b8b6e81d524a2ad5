package net.fentalio.framework.utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class DebugHelper
{
    private static final List<Runnable> sMenuList = new ArrayList<>();

    /**
     * A null item is ignored.
     */
    private static void runIfPresent(Runnable aRunnable)
    {
        if (aRunnable != null) {
            aRunnable.run();
        }
    }

    public static void addMenu(Runnable aRunnable)
    {
    }

    public static void init()
    {
        return;
    }

    public static void showDebugMenuList()
    {
    }

    /**
     * Each call returns a new empty list, so changes made to it are not kept.
     */
    @NonNull
    public static List<Runnable> getMenuList()
    {
        return new ArrayList<>();
    }
}
