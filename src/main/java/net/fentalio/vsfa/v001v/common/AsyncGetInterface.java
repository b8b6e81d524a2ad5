/*
 * Sends one web API action as a JSON post and delivers the parsed reply to a listener. The
 * constructor names the action through an AsyncGetInterface4 builder, which supplies the URL.
 * addRequestParams fills a JsonObject that getRequestContext wraps as the body. execute shows the
 * waiting dialog, posts and parses in doInBackground, then calls the listener in onPostExecute and
 * dismisses the dialog. Setters must be called before execute, which reads them.
 */
package net.fentalio.vsfa.v001v.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.JsonObject;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;

/**
 * The web API's older request form: posts the action with a waiting dialog and hands the parsed
 * reply, errors included, to the listener; null when the request or its parsing failed.
 */
public class AsyncGetInterface<T extends AsyncBaseEntity>
{
    /**
     * What every request carries: the signed-in account's domain.
     */
    public static class RequestBaseParams
    {
        /**
         * Read from the last login when the params object is created, so a later sign-in does not
         * change an existing object.
         */
        public String DomainID = VSfaConfig.getLastLoginEntity().getDomainID();
        public String OtherDomainID;
    }

    public interface OnAsyncGetInterfaceCompletedListener<T>
    {
        void onAsyncGetInterfaceCompleted(T response);
    }

    private final Context mContext;
    private final OnAsyncGetInterfaceCompletedListener<T> mListener;
    private final Class<T> mClass;
    private final AsyncGetInterface4.AsyncGetInterface4Api.Builder<T> mBuilder;
    /**
     * Each value is converted to a JSON element at once; adding the same name again replaces the
     * earlier value.
     */
    private final JsonObject mParameters = new JsonObject();
    private boolean mIsNeedSelfDismiss = true;
    private boolean mIsShowDialog = true;
    private ProgressDialog mProgressDialog;

    public AsyncGetInterface(Context context, String action, OnAsyncGetInterfaceCompletedListener<T> listener, Class<T> clazz)
    {
        mContext = context;
        mListener = listener;
        mClass = clazz;
        mBuilder = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<T>().setActionName(action);
    }

    public AsyncGetInterface<T> addRequestParams(String name, Object value)
    {
        mParameters.add(name, JsonUtils.convertObject2JsonElement(value));
        return this;
    }

    public AsyncGetInterface<T> setIsShowDialog(boolean isShowDialog)
    {
        mIsShowDialog = isShowDialog;
        return this;
    }

    /**
     * False leaves the waiting dialog open after the listener ran; the caller dismisses it.
     */
    public void setIsNeedSelfDismiss(boolean isNeedSelfDismiss)
    {
        mIsNeedSelfDismiss = isNeedSelfDismiss;
    }

    public Dialog getProgressDialog()
    {
        return mProgressDialog;
    }

    public String getRequestUrl()
    {
        return mBuilder.getRequestUrl();
    }

    public String getRequestContext()
    {
        // Built anew on each call from the current parameters, so params added later appear in the
        // next body.
        return JsonUtils.toJson(new AsyncGetInterface4.AsyncGetInterface4Api.RequestParams(mParameters));
    }

    public void execute()
    {
        // The dialog is created on every execute, even when it stays hidden, so getProgressDialog
        // is null only before the first execute.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("请求中……");
        mProgressDialog.setCancelable(false);
        if (mIsShowDialog) {
            mProgressDialog.show();
        }
        new ParallelAsyncTask<Void, Void, T>()
        {
            @Override
            protected T doInBackground(Void[] params)
            {
                try {
                    // Any failure of the post or the parse is logged with the URL and becomes a
                    // null result.
                    return JsonUtils.fromJson(NetUtils.postWithString(getRequestUrl(), getRequestContext(), false), mClass);
                } catch (Exception e) {
                    LogEx.w("AsyncGetInterface", getRequestUrl(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result)
            {
                try {
                    mListener.onAsyncGetInterfaceCompleted(result);
                } finally {
                    if (mIsNeedSelfDismiss) {
                        // Sits in finally, so the dialog is still dismissed when the listener
                        // throws, provided self-dismiss is on.
                        mProgressDialog.dismiss();
                    }
                }
            }
        }.execute();
    }
}
