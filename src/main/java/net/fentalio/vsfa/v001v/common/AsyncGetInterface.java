package net.fentalio.vsfa.v001v.common;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.Nullable;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;

/**
 * The web API's request forms, and a call of one action in the background (through
 * AsyncGetInterface4) whose answer is handed to the listener on the main thread.
 */
public class AsyncGetInterface<T extends AsyncBaseEntity>
{
    /**
     * What every request carries: the signed-in account's domain.
     */
    public static class RequestBaseParams
    {
        public String DomainID = VSfaConfig.getLastLoginEntity().getDomainID();
        public String OtherDomainID;
    }

    public interface OnAsyncGetInterfaceCompletedListener<T>
    {
        /**
         * The answer; null when the call failed (its message has been shown).
         */
        void onAsyncGetInterfaceCompleted(@Nullable T data);
    }

    private final Context mContext;
    private final OnAsyncGetInterfaceCompletedListener<T> mListener;
    private final Class<T> mClass;
    private final AsyncGetInterface4.AsyncGetInterface4Api.Builder<T> mBuilder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<>();
    private boolean mIsShowDialog = true;

    public AsyncGetInterface(Context context, String actionName, OnAsyncGetInterfaceCompletedListener<T> listener, Class<T> clazz)
    {
        mContext = context;
        mListener = listener;
        mClass = clazz;
        mBuilder.setActionName(actionName);
    }

    public AsyncGetInterface<T> addRequestParams(String name, Object value)
    {
        mBuilder.addRequestParams(name, value);
        return this;
    }

    public AsyncGetInterface<T> setIsShowDialog(boolean isShowDialog)
    {
        mIsShowDialog = isShowDialog;
        return this;
    }

    public void execute()
    {
        new ParallelAsyncTask<Void, Void, T>()
        {
            private ProgressDialog mDialog;
            private Exception mException;

            @Override
            protected void onPreExecute()
            {
                if (mIsShowDialog) {
                    mDialog = new ProgressDialog(mContext);
                    mDialog.setMessage(mBuilder.getActionName());
                    MessageUtils.showDialogSafely(mDialog);
                }
            }

            @Override
            protected T doInBackground(Void[] params)
            {
                try {
                    return mBuilder.request(mClass);
                } catch (Exception e) {
                    LogEx.w("AsyncGetInterface", mBuilder.getActionName(), e);
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result)
            {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (mException != null) {
                    ToastEx.makeTextAndShowLong(String.valueOf(mException.getMessage()));
                }
                mListener.onAsyncGetInterfaceCompleted(result);
            }
        }.execute();
    }
}
