/*
 * Shows Toasts on the main thread for any caller. Each public overload picks a duration, and the
 * resource overloads look their text up first. All of them end in the private show, which runs the
 * toast at once on the main thread or posts it there.
 */
package net.fentalio.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import net.fentalio.framework.BaseApplication;

/**
 * Toasts that may be raised from any thread.
 */
public class ToastEx
{
    private static void show(final CharSequence text, final int duration)
    {
        Runnable lRunnable = () -> Toast.makeText(BaseApplication.getInstance(), text, duration).show();
        // Off a looper thread myLooper is null, which also differs from the main looper, so the
        // toast is posted; resource text has already been looked up on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            lRunnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(lRunnable);
        }
    }

    public static void makeTextAndShowShort(CharSequence text)
    {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void makeTextAndShowShort(@StringRes int resId)
    {
        show(TextUtils.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void makeTextAndShowLong(CharSequence text)
    {
        show(text, Toast.LENGTH_LONG);
    }

    public static void makeTextAndShowLong(@StringRes int resId)
    {
        show(TextUtils.getString(resId), Toast.LENGTH_LONG);
    }

    public static void show(CharSequence text)
    {
        makeTextAndShowShort(text);
    }

    public static void showLong(CharSequence text)
    {
        makeTextAndShowLong(text);
    }

    public static void showLong(@StringRes int resId)
    {
        makeTextAndShowLong(resId);
    }
}
