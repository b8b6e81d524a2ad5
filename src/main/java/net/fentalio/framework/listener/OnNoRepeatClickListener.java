/*
 * Throttles taps on a view: the wrapper forwards a click to the wrapped listener only when no
 * click passed within MIN_INTERVAL before it. The nested abstract class gives a subclass the same
 * throttle once it implements onClickEx.
 */
package net.fentalio.framework.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on only when the previous one is half a second old.
 */
public class OnNoRepeatClickListener implements View.OnClickListener
{
    /**
     * Milliseconds; package-visible so the dialog listener uses the same window.
     */
    static final long MIN_INTERVAL = 500;
    private final View.OnClickListener mListener;
    /**
     * Zero means no click has passed yet, so the first one always goes through.
     */
    private long mLastClickTime;

    public OnNoRepeatClickListener(View.OnClickListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        long lNow = SystemClock.uptimeMillis();
        // Dropped clicks don't move mLastClickTime: after a pass at 1000, a tap at 1300 is dropped
        // and one at 1500 passes, since 500 is not under 500. SystemClock.uptimeMillis doesn't
        // jump when the wall clock is changed.
        if (mLastClickTime != 0 && lNow - mLastClickTime < MIN_INTERVAL) {
            return;
        }
        mLastClickTime = lNow;
        mListener.onClick(v);
    }

    public static abstract class OnClickListener implements View.OnClickListener
    {
        /**
         * Each instance owns its own throttle, so two such listeners never block each other.
         */
        private final OnNoRepeatClickListener mInner = new OnNoRepeatClickListener(this::onClickEx);

        @Override
        public void onClick(View v)
        {
            mInner.onClick(v);
        }

        protected abstract void onClickEx(View v);
    }
}
