/*
 * Caches one Bundle per activity or fragment in a static WeakHashMap, so repeat calls return the
 * same instance. An entry goes away once its key is garbage collected.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.WeakHashMap;

/**
 * 为Activity（Intent的Extras）或Fragment（Arguments）提供一个缓存的、非空的参数Bundle
 */
public class BundleHelper
{
    private static WeakHashMap<Object, Bundle> mWeakHashMap = new WeakHashMap<Object, Bundle>();
    @NonNull
    public static Bundle getArgs(@NonNull Activity activity)
    {
        // The Bundle is built only once per key, so later setIntent or setArguments calls do not
        // change what is returned. Missing extras give an empty Bundle.
        if(!mWeakHashMap.containsKey(activity) || mWeakHashMap.get(activity) == null)
        {
            Bundle bundle = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
            if (bundle == null)
            {
                bundle = new Bundle();
            }
            mWeakHashMap.put(activity, bundle);
        }
        return mWeakHashMap.get(activity);
    }
    @NonNull
    public static Bundle getArgs(@NonNull Fragment frag)
    {
        if(!mWeakHashMap.containsKey(frag) || mWeakHashMap.get(frag) == null)
        {
            Bundle bundle = frag.getArguments();
            if (bundle == null)
            {
                bundle = new Bundle();
            }
            mWeakHashMap.put(frag, bundle);
        }
        return mWeakHashMap.get(frag);
    }
}
