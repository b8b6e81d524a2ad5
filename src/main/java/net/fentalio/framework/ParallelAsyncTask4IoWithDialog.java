/*
 * Splits the background step into a request and the handling of its answer.
 * doInBackground_ProcessIt passes the first step's result straight to the second, so both run on
 * the same worker, in that order, and an exception from either ends the task through the parent's
 * handling.
 */
package net.fentalio.framework;

import android.content.Context;

import net.fentalio.framework.utils.MessageUtils;

/**
 * A background request shown by a waiting dialog: doInBackground_1_requestData fetches,
 * doInBackground_2_processResponseData handles the answer, both on a worker. An exception is shown
 * in an error box and the result is false.
 */
public abstract class ParallelAsyncTask4IoWithDialog<T> extends ParallelAsyncTask4CpuWithDialog
{
    /**
     * Serves both as the waiting dialog's text and as the error box's title.
     */
    protected final String mActionName;

    public ParallelAsyncTask4IoWithDialog(Context context, String actionName)
    {
        super(context, actionName);
        mActionName = actionName;
    }

    protected abstract T doInBackground_1_requestData() throws Exception;

    protected abstract Boolean doInBackground_2_processResponseData(T responseData) throws Exception;

    /**
     * An OK box shown on the main thread.
     */
    protected void showOkMessageBox(CharSequence title, CharSequence message)
    {
        // Posted so the worker steps can show a box; it appears after whatever is already queued
        // on the main thread.
        runOnMainThread(() -> MessageUtils.showOkMessageBox(mContext, title, message));
    }

    @Override
    protected final Boolean doInBackground_ProcessIt() throws Exception
    {
        // A null response is passed on as it is, so the second step must handle it.
        return doInBackground_2_processResponseData(doInBackground_1_requestData());
    }
}
