package net.fentalio.framework.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import net.fentalio.framework.exception.LogEx;

public class MessageUtils
{
    public static void showOkMessageBox(Context context, CharSequence title, CharSequence message)
    {
        showOkMessageBox(context, title, message, null);
    }

    public static void showOkMessageBox(Context context, CharSequence title, CharSequence message, DialogInterface.OnClickListener listener)
    {
        showDialogSafely(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener));
    }

    public static void showQuestionMessageBox(Activity activity, CharSequence title, CharSequence message, CharSequence negativeText, DialogInterface.OnClickListener negativeListener, CharSequence positiveText, DialogInterface.OnClickListener positiveListener)
    {
        showDialogSafely(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener));
    }

    public static void showDialogSafely(AlertDialog.Builder builder)
    {
        showDialogSafely(builder.create());
    }

    /**
     * Shows the dialog unless its activity is already going away.
     */
    public static void showDialogSafely(Dialog dialog)
    {
        Context lContext = dialog.getContext();
        while (lContext instanceof android.content.ContextWrapper && !(lContext instanceof Activity)) {
            lContext = ((android.content.ContextWrapper) lContext).getBaseContext();
        }
        if (lContext instanceof Activity && ((Activity) lContext).isFinishing()) {
            LogEx.w("showDialogSafely", "activity is finishing");
            return;
        }
        dialog.show();
    }
}
