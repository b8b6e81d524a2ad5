/*
 * Shared Robolectric helpers for the fee tests. startWithVisitData signs in to a server and then
 * runs FeeManager's local module download until its callback fires, so every test class that uses
 * it starts with fee items, standards, products and blocks in the database. The other helpers
 * drive the UI: idle waits out progress dialogs, and pick and clickPositive act on the latest
 * dialog and then idle the main looper so the click handlers run. sign walks the
 * HandwritingActivity round trip and delivers its result to the calling form.
 */
package net.fentalio.vsfa.v113v.fee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.SyncServer;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v113v.fee.jmlyp.HandwritingActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the fee tests: the stand-in server signed in with the sync configured, the visit
 * data (fee items, standards, products, blocks) brought by the app's own module download, and
 * dialog, list and form access.
 */
public class FeeTests
{
    public static StandInServer startWithVisitData(Context context) throws Exception
    {
        // The download below needs the sync configured by this sign-in; without a sync
        // configuration the local refresh fails.
        StandInServer lServer = SyncServer.startAndSignIn(context);
        // A short-lived activity that only hosts the SwipeRefreshLayout and the download's
        // dialogs.
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeRefreshLayout lRefresh = new SwipeRefreshLayout(lActivity);
        AtomicBoolean lDone = new AtomicBoolean();
        FeeManager.refreshFeeAgreementInfoLocal(lActivity, lRefresh, () -> lDone.set(true));
        // Only a successful download calls back, so a failing one keeps this waiting rather than
        // returning half-loaded data.
        StandIn.waitUntil(lDone::get);
        assertFalse(lRefresh.isRefreshing());
        return lServer;
    }

    /** Waits until no waiting dialog shows. */
    public static void idle() throws InterruptedException
    {
        // Both conditions matter: the latest dialog may be a ProgressDialog that was already
        // dismissed and no longer blocks.
        StandIn.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        // Runs whatever the dismissed dialog left posted on the main looper.
        ShadowLooper.idleMainLooper();
    }

    public static AlertDialog latestAlert()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the item of the latest dialog's list whose text starts with or contains the text. */
    public static void pick(Dialog dialog, String text)
    {
        // AlertDialog exposes its list directly; any other dialog is searched depth-first from its
        // decor view for the first ListView.
        ListView lList = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : first(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lList.getAdapter().getCount(); i++) {
            // Each row is bound fresh with no convertView and cast to TextView, so this works only
            // for adapters whose rows are plain TextViews.
            TextView lView = (TextView) lList.getAdapter().getView(i, null, lList);
            // Matching uses contains, so the first row holding the text wins; for example, "一片"
            // would pick the first of several blocks whose names contain it.
            if (lView.getText().toString().contains(text)) {
                lList.performItemClick(lView, i, i);
                // Idles so the dialog's click listener has run before the caller looks at the
                // result.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test rather than returning quietly when no row holds the text.
        throw new AssertionError("no item " + text);
    }

    public static void clickPositive()
    {
        // latestAlert casts, so this throws when the latest dialog is not an AlertDialog.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A row of the list as the list binds it. */
    public static View row(ListView list, int position)
    {
        // A new view bound with no convertView, so it reflects the adapter's data rather than the
        // row currently on screen.
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the form's signature pad, signs with a stroke, saves and hands the picture back. */
    public static void sign(Activity activity)
    {
        activity.findViewById(R.id.layoutSignature).performClick();
        // The pad is started for a result, so its intent is taken from the for-result queue. That
        // same intent builds the pad and routes the result back to the form.
        Intent lIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        HandwritingActivity lPad = Robolectric.buildActivity(HandwritingActivity.class, lIntent).setup().get();
        View lPadView = lPad.findViewById(R.id.signaturePad);
        // All three events share one down time and are 10 ms apart, forming a single stroke from
        // (10,10) through (60,40) to (120,20).
        long lNow = SystemClock.uptimeMillis();
        lPadView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lPadView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        lPadView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 20, MotionEvent.ACTION_UP, 120, 20, 0));
        lPad.findViewById(R.id.btnSave).performClick();
        // Save must have set RESULT_OK; otherwise the form would receive no signature.
        assertEquals(Activity.RESULT_OK, shadowOf(lPad).getResultCode());
        // Delivers the pad's result intent to the form as onActivityResult would receive it.
        shadowOf(activity).receiveResult(lIntent, Activity.RESULT_OK, shadowOf(lPad).getResultIntent());
    }

    /**
     * Depth-first, visiting children in order; returns the view itself when it matches, and null
     * when neither it nor any descendant does.
     */
    private static <T extends View> T first(View view, Class<T> clazz)
    {
        if (clazz.isInstance(view)) {
            return clazz.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T lFound = first(((ViewGroup) view).getChildAt(i), clazz);
                if (lFound != null) {
                    return lFound;
                }
            }
        }
        return null;
    }
}
