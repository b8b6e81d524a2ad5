/*
 * Wraps subclass work in a waiting dialog. onPreExecute shows the dialog on the thread that calls
 * execute, and doInBackground runs doInBackground_ProcessIt on a worker, keeping any exception it
 * throws. onPostExecute on the main thread then closes the dialog and reports a kept exception.
 */
package net.fentalio.framework;

import android.app.ProgressDialog;
import android.content.Context;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;

/**
 * A background task that shows a waiting dialog while doInBackground_ProcessIt runs. An exception
 * it throws is shown in an error box and the result is false.
 */
public abstract class ParallelAsyncTask4CpuWithDialog extends ParallelAsyncTask<Void, Void, Boolean>
{
    protected final Context mContext;
    private final CharSequence mMessage;
    private ProgressDialog mWaitingDialog;
    private Exception mException;

    public ParallelAsyncTask4CpuWithDialog(Context context, CharSequence message)
    {
        mContext = context;
        mMessage = message;
    }

    protected abstract Boolean doInBackground_ProcessIt() throws Exception;

    /**
     * Runs each runnable on the main thread, in order.
     */
    protected void publishProgress(Runnable... runnables)
    {
        // Each runnable is posted on its own, and the main looper runs them in post order.
        for (Runnable lRunnable : runnables) {
            runOnMainThread(lRunnable);
        }
    }

    @Override
    protected void onPreExecute()
    {
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setMessage(mMessage);
        // Not cancelable, so the dialog stays open until onPostExecute closes it.
        mWaitingDialog.setCancelable(false);
        MessageUtils.showDialogSafely(mWaitingDialog);
    }

    @Override
    protected final Boolean doInBackground(Void[] params)
    {
        try {
            return doInBackground_ProcessIt();
        } catch (Exception e) {
            LogEx.e("ParallelAsyncTask4CpuWithDialog", mMessage, e);
            // Kept for onPostExecute, which runs on the main thread where a message box can be
            // shown.
            mException = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Subclasses that override onPostExecute must call super, or the dialog stays open.
        if (mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        if (mException != null) {
            // String.valueOf turns a null message into the text "null" instead of failing. A false
            // result with no exception shows nothing.
            MessageUtils.showErrorMessageBox(mContext, mMessage, String.valueOf(mException.getMessage()), false);
        }
    }
}
