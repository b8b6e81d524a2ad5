/*
 * Shows a one-button, non-cancelable alert by starting this activity with the title and message as
 * string extras. onCreate builds the dialog from them, and the OK button closes both the dialog
 * and the activity.
 */
package net.fentalio.framework.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;

public class AlertDialogActivity extends BaseActivity
{
    private static final String EXTRA_STR_TITLE = "TITLE";
    private static final String EXTRA_STR_MSG = "MSG";

    public static void showOkMessageBox(Context context, Object title, Object message)
    {
        Intent intent = new Intent(context,AlertDialogActivity.class);
        // An Integer is read as a string resource id. A null stays null, so getString later
        // returns null for that key.
        intent.putExtra(EXTRA_STR_TITLE,title == null ? null : title instanceof Integer ? context.getString((int)title) : TextUtils.valueOfNoNull(title));
        intent.putExtra(EXTRA_STR_MSG,message == null ? null : message instanceof Integer ? context.getString((int)message) : TextUtils.valueOfNoNull(message));
        context.startActivity(intent);
    }
    public static void showOkMessageBox(Fragment frag, Object title, Object message)
    {
        // The fragment must be attached so that getActivity() returns an activity.
        showOkMessageBox(frag.getActivity(), title, message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String title = BundleHelper.getArgs(this).getString(EXTRA_STR_TITLE);
        String msg = BundleHelper.getArgs(this).getString(EXTRA_STR_MSG);
        new AlertDialog.Builder(this)
                .setTitle(TextUtils.isEmptyOrOnlyWhiteSpace(msg) ? null : title)
                .setMessage(TextUtils.isEmptyOrOnlyWhiteSpace(msg) ? title : msg)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new OnNoRepeatDialogClickListener()
                {
                    @Override
                    protected void onClickEx(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        AlertDialogActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

}
