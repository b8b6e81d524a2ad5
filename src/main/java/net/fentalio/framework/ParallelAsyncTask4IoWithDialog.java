package net.fentalio.framework;

import android.app.ProgressDialog;
import android.content.Context;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;

/**
 * A background request shown by a waiting dialog: doInBackground_1_requestData fetches,
 * doInBackground_2_processResponseData handles the answer, both on a worker. An exception is shown
 * in an error box and the result is false.
 */
public abstract class ParallelAsyncTask4IoWithDialog<T> extends ParallelAsyncTask<Void, Void, Boolean>
{
    protected final Context mContext;
    protected final String mActionName;
    private ProgressDialog mWaitingDialog;
    private Exception mException;

    public ParallelAsyncTask4IoWithDialog(Context context, String actionName)
    {
        mContext = context;
        mActionName = actionName;
    }

    protected abstract T doInBackground_1_requestData() throws Exception;

    protected abstract Boolean doInBackground_2_processResponseData(T responseData) throws Exception;

    /**
     * Runs the runnable on the main thread, also once the task has ended.
     */
    protected void publishProgress(Runnable runnable)
    {
        runOnMainThread(runnable);
    }

    /**
     * An OK box shown on the main thread.
     */
    protected void showOkMessageBox(CharSequence title, CharSequence message)
    {
        runOnMainThread(() -> MessageUtils.showOkMessageBox(mContext, title, message));
    }

    @Override
    protected void onPreExecute()
    {
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setMessage(mActionName);
        mWaitingDialog.setCancelable(false);
        MessageUtils.showDialogSafely(mWaitingDialog);
    }

    @Override
    protected final Boolean doInBackground(Void[] params)
    {
        try {
            return doInBackground_2_processResponseData(doInBackground_1_requestData());
        } catch (Exception e) {
            LogEx.e("ParallelAsyncTask4IoWithDialog", mActionName, e);
            mException = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        if (mException != null) {
            MessageUtils.showErrorMessageBox(mContext, mActionName, String.valueOf(mException.getMessage()), false);
        }
    }
}
