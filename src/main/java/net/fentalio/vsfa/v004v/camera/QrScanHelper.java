/*
 * Starts an external scanner app through BaseActivity's result mechanism and reads the scanned
 * text back from the returned Intent; when no app answers the action, a short toast is shown
 * instead.
 */
package net.fentalio.vsfa.v004v.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.utils.ToastEx;

/**
 * Scans a QR code or barcode with the device's scanner app (the common SCAN intent).
 */
public class QrScanHelper
{
    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    public static void startForResult(Activity activity, AvoidOnActivityResultListener listener)
    {
        // The cast requires a BaseActivity; the listener receives the result.
        try {
            ((BaseActivity) activity).startActivityForResult(new Intent(ACTION_SCAN), listener);
        } catch (ActivityNotFoundException e) {
            ToastEx.makeTextAndShowShort("没有可用的扫码应用");
        }
    }

    /**
     * The scanned text, or null when nothing was scanned.
     */
    public static String onResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode is not checked; a result other than OK, or a missing Intent, gives null.
        return resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(EXTRA_SCAN_RESULT) : null;
    }
}
