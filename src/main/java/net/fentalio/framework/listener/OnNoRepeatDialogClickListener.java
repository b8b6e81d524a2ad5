/*
 * Applies the same half-second window as OnNoRepeatClickListener to dialog buttons and list items;
 * a subclass implements onClickEx, and onClick is final so the time check can't be skipped.
 */
package net.fentalio.framework.listener;

import android.content.DialogInterface;
import android.os.SystemClock;

/**
 * Ignores a click that follows the previous one within half a second.
 */
public abstract class OnNoRepeatDialogClickListener implements DialogInterface.OnClickListener
{
    private long mLastClickTime;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        long lNow = SystemClock.uptimeMillis();
        // A dropped click leaves mLastClickTime unchanged, so the window counts from the last
        // click that passed.
        if (mLastClickTime != 0 && lNow - mLastClickTime < OnNoRepeatClickListener.MIN_INTERVAL) {
            return;
        }
        mLastClickTime = lNow;
        onClickEx(dialog, which);
    }

    protected abstract void onClickEx(DialogInterface dialog, int which);
}
