/*
 * Application class that runs the base setup and the debug helper at start, and clears derived
 * config when the synced settings change.
 */
package net.fentalio.vsfa;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DebugHelper;
import net.fentalio.vsfa.v001v.common.MenuPermissionConfig;

public class VSfaApplication extends BaseApplication
{
    @Override
    public void onCreate()
    {
        // Runs first so the base application's setup is complete before DebugHelper starts.
        super.onCreate();
        DebugHelper.init();
    }

    /**
     * Drops what the app worked out from the synced settings, so it is read again (after a sync,
     * from is "Sync").
     */
    public static void refreshGlobalConfig(String from)
    {
        LogEx.i("refreshGlobalConfig", from);
        MenuPermissionConfig.clearCache4MenuUrlAndMenuConfigMap();
    }
}
