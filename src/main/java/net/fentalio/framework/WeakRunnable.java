/*
 * Wraps work for an owner behind a weak reference, so a posted WeakRunnable by itself does not
 * keep the owner from being collected.
 */
package net.fentalio.framework;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * A Runnable that holds its owner weakly and runs only while the owner is still there.
 */
public abstract class WeakRunnable<T> implements Runnable
{
    private final WeakReference<T> mSelf;

    public WeakRunnable(T self)
    {
        mSelf = new WeakReference<>(self);
    }

    @Override
    public final void run()
    {
        // Read once into a local, so the owner cannot be collected while run(T) works with it.
        T lSelf = mSelf.get();
        if (lSelf != null) {
            run(lSelf);
        }
    }

    public abstract void run(@NonNull T self);
}
