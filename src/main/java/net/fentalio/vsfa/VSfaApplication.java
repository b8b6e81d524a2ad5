package net.fentalio.vsfa;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.utils.DebugHelper;

public class VSfaApplication extends BaseApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        DebugHelper.init();
    }
}
