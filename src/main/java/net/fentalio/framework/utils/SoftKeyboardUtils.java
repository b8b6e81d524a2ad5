/*
 * Watches the decor view's layout passes to notice the soft keyboard closing, and hides the
 * keyboard on request through the input method service. Each registered listener keeps its own
 * last seen height from one layout pass to the next.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class SoftKeyboardUtils
{
    /**
     * Runs onHide each time the window's visible height grows back by more than a fifth of the
     * screen, which is when the soft keyboard has closed.
     */
    public static void addOnKeyboardHideListener(Activity activity, Runnable onHide)
    {
        if (activity == null) {
            return;
        }
        final View lRoot = activity.getWindow().getDecorView();
        // A one-slot array lets the anonymous listener change a value captured from this method; 0
        // means no height has been seen yet, so the first layout only records a height and never
        // fires.
        final int[] lLastHeight = {0};
        lRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect lRect = new Rect();
                lRoot.getWindowVisibleDisplayFrame(lRect);
                int lHeight = lRect.height();
                // With a decor 2000 px high, the visible frame must grow by more than 400 px
                // between two layouts before onHide runs.
                if (lLastHeight[0] > 0 && lHeight - lLastHeight[0] > lRoot.getHeight() / 5) {
                    onHide.run();
                }
                lLastHeight[0] = lHeight;
            }
        });
    }

    public static void hide(Fragment fragment, View view)
    {
        // Does nothing when the view is null or the fragment has no context.
        if (view != null && fragment.getContext() != null) {
            ((InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
