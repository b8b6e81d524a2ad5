/*
 * Copies the title, current count and maximum from each progress broadcast into the ProgressDialog
 * it was built with.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the full sync's progress broadcasts (SyncFullService.ACTION_TASK_PROGRESS) in its dialog.
 */
public class SyncProgressDialogBroadCast extends BroadcastReceiver {
    private final ProgressDialog mProgressDialog;

    public SyncProgressDialogBroadCast(ProgressDialog progressDialog) {
        mProgressDialog = progressDialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String lTitle = intent.getStringExtra("进度dilog标题");
        // Missing counts read as 0, which makes the bar indeterminate below.
        int lCurrent = intent.getIntExtra("进度dilog进度值", 0);
        int lMax = intent.getIntExtra("进度dilog进度最大值", 0);
        // Without a title, the previous message stays.
        if (lTitle != null) {
            mProgressDialog.setMessage(lTitle);
        }
        // With no counts the bar only shows that work goes on.
        mProgressDialog.setIndeterminate(lMax <= 0);
        if (lMax > 0) {
            // The maximum is set before the progress. Example: a maximum of 10 and a current count
            // of 3 put the bar at three tenths.
            mProgressDialog.setMax(lMax);
            mProgressDialog.setProgress(lCurrent);
        }
    }
}
