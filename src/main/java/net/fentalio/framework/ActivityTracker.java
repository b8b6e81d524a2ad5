/*
 * Learns of activities only through the lifecycle callbacks it receives, and holds the current one
 * by a weak reference, so tracking alone never keeps a finished activity alive. requireActivity
 * throws when no activity is known. requireContext falls back to the application instead, so
 * callers that need only a Context always get one.
 */
package net.fentalio.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that was last created or resumed, so code without a Context can reach
 * the screen in front.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
    static final ActivityTracker INSTANCE = new ActivityTracker();
    private static WeakReference<Activity> sCurrent = new WeakReference<>(null);

    @NonNull
    public static Activity requireActivity()
    {
        Activity lActivity = sCurrent.get();
        if (lActivity == null) {
            throw new IllegalStateException("no activity");
        }
        return lActivity;
    }

    @NonNull
    public static Context requireContext()
    {
        Activity lActivity = sCurrent.get();
        return lActivity != null ? lActivity : BaseApplication.getInstance();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState)
    {
        // Creation and resume both move the pointer, so whichever activity last reached either
        // state is held.
        sCurrent = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity)
    {
        sCurrent = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity)
    {
        // Cleared only when the destroyed activity is the one held; when a different one is
        // destroyed, e.g. one underneath, the pointer stays.
        if (sCurrent.get() == activity) {
            sCurrent = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity)
    {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity)
    {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
    {
    }
}
