/*
 * Publishes the running Application in a static field during onCreate, so code without a Context,
 * such as BaseState and DBHelper, can reach one. It also registers ActivityTracker.INSTANCE for
 * activity lifecycle callbacks, and getInstance returns null until onCreate has run.
 */
package net.fentalio.framework;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application
{
    private static BaseApplication sInstance;

    public static Context getInstance()
    {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(ActivityTracker.INSTANCE);
    }
}
