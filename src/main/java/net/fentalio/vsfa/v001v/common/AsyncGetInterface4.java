/*
 * Sends one JSON POST to a web API action and turns the reply into a typed AsyncBaseEntity
 * subclass. It runs either synchronously on the calling thread or inside a ParallelAsyncTask with
 * an optional progress dialog. Callers set the action name, URL, request body and optional
 * listeners on Builder, then call request or one of the requestAsync variants. request checks
 * connectivity, may swap domain IDs in dual-server mode, posts the serialized request object,
 * parses and checks the reply, and rethrows every failure as KnownException. The async path calls
 * request in doInBackground and sends the result or exception to the success or error listener in
 * onPostExecute.
 */
package net.fentalio.vsfa.v001v.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.WebApiManager;

import org.json.JSONObject;

/**
 * 封装异步网络访问接口
 *
 *     通过内部类{@link AsyncGetInterface4Api.Builder}构造并执行请求
 */
public abstract class AsyncGetInterface4
{
    /**
     * 发起网络请求前触发的事件；
     * 这是工作线程，不是UI线程，因此，不可使用UI相关操作
     */
    public interface OnBeforeRequestOnlineListener
    {
        /**
         * Called from request after the dual-server domain IDs are set and before the body is
         * serialized, so changes the listener makes to the request object are sent.
         */
        @WorkerThread
        void onBeforeRequestOnline(AsyncGetInterface4Api.Builder<?> builder, AsyncGetInterface.RequestBaseParams request);
    }

    /**
     * 请求成功事件发生后,PostExecute之前触发的事件；
     * 这是工作线程，不是UI线程，因此，不可使用UI相关操作
     */
    public interface OnRequestSuccessBeforePostExecuteListener<T>
    {
        /**
         * 这是工作线程，不是UI线程，因此，不可使用UI相关操作
         * 请求成功；
         * @param result 处理后的容错数据
         */
        @WorkerThread
        void onRequestSuccessBeforePostExecute(@NonNull T result) throws Exception;
    }

    /**
     * 请求成功事件接口
     * @param <T> 处理后的容错数据类
     */
    public interface OnRequestSuccessListener<T>
    {
        /**
         * UI线程，可以使用UI相关操作
         * 请求成功
         * @param result 返回值
         */
        @MainThread
        void onRequestSuccess(@NonNull T result);
    }

    /**
     * 请求失败事件接口
     */
    public interface OnRequestErrorListener
    {
        /**
         * UI线程，可以使用UI相关操作
         * 请求失败
         * @param e 异常信息
         */
        @MainThread
        void onRequestError(@NonNull Exception e);
    }

    /**
     * 已知异常；
     * 比如无网络、接口返回错误等；
     */
    public static class KnownException extends RuntimeException
    {
        /**
         * request rethrows this type unchanged, so on the async path this message is exactly what
         * OnRequestErrorListener receives.
         */
        public KnownException(String msg)
        {
            super(msg);
        }
    }

    /**
     * 请求成功事件接口处理接口适配类
     * @param <T> 处理前的原始容错类(属于AsyncBaseEntity)
     * @param <X> 处理后的容错数据类
     */
    public static abstract class OnRequestSuccessListenerEx<T extends AsyncBaseEntity<X>,X> implements OnRequestSuccessListener<T>
    {
        @Override
        public final void onRequestSuccess(@NonNull T result)
        {
            // When the value comes from request, Data has already been checked for null, so the
            // unwrapped second argument is non-null.
            onRequestSuccessEx(result,result.Data);
        }

        /**
         * Subclasses implement this instead of onRequestSuccess, which is final and only unwraps
         * Data.
         */
        public abstract void onRequestSuccessEx(@NonNull T resultWrapper, @NonNull X result);
    }

    /**
     * vsfa接口管理
     */
    public static class AsyncGetInterface4Api
    {
        /**
         * 根据参数构造器;
         * @param <T> 处理前的原始容错类(属于AsyncBaseEntity)
         */
        @SuppressWarnings("UnusedReturnValue")
        public static class Builder<T extends AsyncBaseEntity>
        {
            /**
             * Starts as an empty RequestParams so addRequestParams works without calling
             * setRequestParams first; replacing it with another RequestBaseParams type makes
             * addRequestParams do nothing.
             */
            private AsyncGetInterface.RequestBaseParams mRequestObj = new RequestParams();
            /**
             * Used in the query string, the dual-server checks, the dialog text choice and the log
             * tags, so it should be set before any request.
             */
            private String mActionName;
            /** 请求地址 */
            private String mApiUrl;
            /**
             * Each listener is optional; request and onPostExecute skip any that are null.
             */
            private OnRequestSuccessBeforePostExecuteListener<T> mOnRequestSuccessBeforePostExecuteListener;
            private OnRequestSuccessListener<T> mOnRequestSuccessListener;
            private OnRequestErrorListener mOnRequestErrorListener;
            private OnBeforeRequestOnlineListener mOnBeforeRequestOnlineListener;

            /**
             * 同步执行网络请求,直到请求结果返回或异常才返回
             * @param clazz 处理前的原始容错类(属于AsyncBaseEntity)的类型
             * @return 处理前的原始容错类(属于AsyncBaseEntity)对象
             * @throws Exception 处理异常时抛出
             */
            @WorkerThread
            @Nullable
            public T request(Class<T> clazz) throws Exception
            {
                // Declared outside the try so the generic catch can log the raw reply; it stays
                // null if the failure happens before the post.
                String jsonString = null;
                T resultEntity = null;
                try
                {
                    // Fails fast when there is no network, before any request or listener work is
                    // done.
                    if (!NetUtils.checkNetworkIsAvailable(VSfaApplication.getInstance()))
                    {
                        throw new KnownException(TextUtils.getString(R.string.info_NoConnect));
                    }
                    // 双服务器模式下,接口名在Vsfa列表中时使用DomainID2,原DomainID作为OtherDomainID
                    if(VSfaConfig.getLastLoginEntity() != null && VSfaConfig.getLastLoginEntity().isEnabledDualServerMode())
                    {
                        // In dual-server mode, listed actions send DomainID2 as DomainID and the
                        // original DomainID as OtherDomainID; getRequestUrl uses the same list to
                        // pick ApiUrl2, so the body and URL agree.
                        if(WebApiManager.isTheApiActionNameInTheVsfaList(getActionName()))
                        {
                            mRequestObj.DomainID = VSfaConfig.getLastLoginEntity().getDomainID2();
                            mRequestObj.OtherDomainID = VSfaConfig.getLastLoginEntity().getDomainID();
                        }
                    }
                    // 发起网络请求前触发的事件
                    if (mOnBeforeRequestOnlineListener != null)
                    {
                        // Receives this builder and the already adjusted request object, so edits
                        // made here go into the JSON posted next.
                        mOnBeforeRequestOnlineListener.onBeforeRequestOnline(this, mRequestObj);
                    }
                    jsonString = NetUtils.postWithString(getRequestUrl(), JsonUtils.toJson(mRequestObj), false);
                    // 利用Gson进行类转换
                    try
                    {
                        resultEntity = JsonUtils.fromJson(jsonString, clazz);
                        // A parsed entity without Data is turned into an exception here so it
                        // reaches the same empty-Data fallback as a parse error.
                        if (resultEntity != null && resultEntity.Data == null) throw new IllegalStateException("Data==null");
                    }catch (Exception e)
                    {
                        // Only parse errors and missing Data go to the fallback; any other
                        // exception is rethrown to the outer catch.
                        if(e instanceof JsonSyntaxException || e instanceof IllegalStateException)
                        {
                            // Data为空字符串或null时按空对象解析
                            if("{\"ResultCode\":0,\"Message\":\"OK\",\"Data\":\"\"}".equals(jsonString) ||
                                    "{\"ResultCode\":0,\"Message\":\"OK\",\"Data\":null}".equals(jsonString))
                            {
                                // The reply is parsed again with Data as an empty JSON object, so
                                // callers get an object for Data instead of null.
                                resultEntity = JsonUtils.fromJson("{\"ResultCode\":0,\"Message\":\"OK\",\"Data\":{}}", clazz);
                            }
                        }else
                        {
                            throw e;
                        }
                    }

                    // 未知异常
                    if (resultEntity == null)
                    {
                        // Reached when parsing gave null, or when a syntax error was not one of
                        // the recognised empty-Data replies.
                        writeLogWhenHadException(jsonString);
                        throw new KnownException(TextUtils.getString(net.fentalio.vsfa.R.string.label_Net_error_info_message));
                    }
                    // The raw reply is kept on the entity so callers can read fields the typed
                    // class does not map.
                    resultEntity.OriginalResponseString = jsonString;

                    // 返回异常
                    if (resultEntity.isResultHadError())
                    {
                        // A server-reported error is logged, then raised with the server's own
                        // Message as the text.
                        writeLogWhenHadException(jsonString);
                        throw new KnownException(resultEntity.Message);
                    }

                    // 返回数据为空
                    if (resultEntity.Data == null)
                    {
                        // Reached when Data is missing and the reply did not match an exact
                        // empty-Data string.
                        writeLogWhenHadException(jsonString);
                        throw new KnownException("接口返回的Data字段==null!");
                    }

                    // 请求成功后,PostExecute之前触发的事件
                    if (mOnRequestSuccessBeforePostExecuteListener != null)
                    {
                        // Runs on the calling thread inside the try, so an exception thrown here
                        // is handled by the generic catch below like any processing error.
                        mOnRequestSuccessBeforePostExecuteListener.onRequestSuccessBeforePostExecute(resultEntity);
                    }
                }catch (KnownException e)
                {
                    // Caught separately so KnownException messages pass through without being
                    // wrapped again by the generic catch.
                    throw e;
                }catch (Exception e)
                {
                    // The handler throws a KnownException carrying the readable message, so a
                    // recognised network exception leaves request from inside this call. If the
                    // call returns true without the handler throwing, a plain RuntimeException is
                    // thrown instead.
                    if (NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder()
                    {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence msg, CharSequence readableExMessage)
                        {
                            throw new KnownException(String.valueOf(msg));
                        }
                    }, e))
                    {
                        throw new RuntimeException("理论上不会抛出此异常");
                    }
                    // Unrecognised exceptions are logged with the request and raw reply, then
                    // wrapped with the action name and the original message.
                    writeLogWhenHadException(jsonString);
                    throw new KnownException(String.format("处理接口数据时发生未知异常\n\n接口名称:%s\n\n异常信息:%s",getActionName(),e.getMessage()));
                }
                // On this path resultEntity and its Data are both non-null.
                return resultEntity;
            }

            /**
             * 异步执行网络请求,不显示等待对话框
             * @param clazz 处理前的原始容错类(属于AsyncBaseEntity)的类型
             */
            public void requestAsync(Class<T> clazz)
            {
                // A null context means no dialog is shown.
                requestAsyncWithDialog(null,clazz, false,null);
            }

            /**
             * 异步执行网络请求,显示等待对话框
             * @param activity 上下文,用于构建等待对话框
             * @param clazz 处理前的原始容错类(属于AsyncBaseEntity)的类型
             */
            public void requestAsyncWithDialog(final Context activity, final Class<T> clazz)
            {
                // Uses the default waiting text chosen by getWaitingDialogMessage.
                requestAsyncWithDialog(activity,clazz,true,null);
            }

            /**
             * 异步执行网络请求,显示默认或者自定义的等待提示信息
             * @param activity                    上下文,用于构建等待对话框
             * @param clazz                       处理前的原始容错类(属于AsyncBaseEntity)的类型
             * @param customWaitingDialogMessage 自定义的提示文本
             */
            public void requestAsyncWithDialog(final Context activity, final Class<T> clazz, String customWaitingDialogMessage)
            {
                // A non-null message replaces the default waiting text.
                requestAsyncWithDialog(activity,clazz,true,customWaitingDialogMessage);
            }

            @SuppressLint("StaticFieldLeak")
            private void requestAsyncWithDialog(final Context activity, final Class<T> clazz, final boolean isNeedShowDialog, final String customWaitingDialogMessage)
            {
                // The dialog is shown only when a context is given and the caller asked for one.
                final boolean isNeedShowDialog_final = activity != null && isNeedShowDialog;
                new ParallelAsyncTask<Void,Void,Exception>()
                {
                    // Set in doInBackground and read in onPostExecute; it stays null when request
                    // threw.
                    private T result;
                    private ProgressDialog mProgressDialog;

                    @Override
                    protected Exception doInBackground(Void[] params)
                    {
                        try
                        {
                            result = Builder.this.request(clazz);
                        }catch (Exception e)
                        {
                            // The exception is returned instead of thrown, so it reaches
                            // onPostExecute as the task result.
                            return e;
                        }
                        return null;
                    }

                    private CharSequence getWaitingDialogMessage()
                    {
                        if(customWaitingDialogMessage!=null)
                        {
                            return customWaitingDialogMessage;
                        }else {
                            // Rules are checked in order. Empty parameters or an action containing
                            // get, list or detail gives the request text, even for a save action.
                            // Example: "SaveOrderList" contains "list" and gets the request text,
                            // while "SaveOrder" with one parameter gets the saving text.
                            if ((mRequestObj instanceof RequestParams && (((RequestParams)mRequestObj).Parameters == null || ((RequestParams)mRequestObj).Parameters.size() == 0))
                               || TextUtils.containsIgnoreCase(mActionName,"get")
                               || TextUtils.containsIgnoreCase(mActionName,"list")
                               || TextUtils.containsIgnoreCase(mActionName,"detail")
                               )
                            {
                                return "请求中……";
                            }else if(TextUtils.containsIgnoreCase(mActionName,"save"))
                            {
                                return "保存中……";
                            }else
                            {
                                return "操作中……";
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Exception ex)
                    {
                        try
                        {
                            // An exception with no error listener falls to the else branch, where
                            // result is null after a failure, so neither listener runs.
                            if (ex != null && mOnRequestErrorListener != null)
                            {
                                LogEx.w(Builder.this.getActionName(),ex);
                                mOnRequestErrorListener.onRequestError(ex);
                            }else
                            {
                                if (result != null && mOnRequestSuccessListener != null)
                                {
                                    mOnRequestSuccessListener.onRequestSuccess(result);
                                }
                            }
                        }catch (Exception e)
                        {
                            // Exceptions thrown by either listener are logged and passed to the
                            // error listener when one is set.
                            LogEx.e(Builder.this.getActionName(),e);
                            if(mOnRequestErrorListener != null)
                            {
                                mOnRequestErrorListener.onRequestError(e);
                            }
                        }finally
                        {
                            // Dismissal happens after the callbacks have run; an exception from
                            // dismiss is printed and not propagated.
                            if(isNeedShowDialog_final && mProgressDialog != null)
                            {
                                try
                                {
                                    mProgressDialog.dismiss();
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute()
                    {
                        // onPreExecute runs before doInBackground. The dialog cannot be cancelled,
                        // so it stays until onPostExecute dismisses it.
                        if (activity != null && isNeedShowDialog_final)
                        {
                            //等待对话框
                            mProgressDialog = new ProgressDialog(activity);
                            mProgressDialog.setTitle(null);
                            mProgressDialog.setMessage(getWaitingDialogMessage());
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.setOnCancelListener(null);
                            mProgressDialog.show();
                        }
                    }
                }.execute();
            }

            /**
             * Logs the URL, the serialized body and the raw reply under one tag; the reply is null
             * if the post never returned.
             */
            private void writeLogWhenHadException(String jsonString)
            {
                LogEx.w("NetUtils","网络请求异常监测","请求地址=",getRequestUrl());
                LogEx.w("NetUtils", "网络请求异常监测", "请求内容=", JsonUtils.toJson(mRequestObj));
                LogEx.w("NetUtils", "网络请求异常监测", "请求结果=", jsonString);
            }

            /**
             * 设置参数
             * @param name 参数名
             * @param value 参数值
             * @return Builder对象
             */
            public Builder<T> addRequestParams(@NonNull String name, @Nullable Object value)
            {
                // Does nothing when the request object is null or not a RequestParams. Parameters
                // is created on first use, and adding an existing name replaces its value in the
                // Gson JsonObject.
                if(mRequestObj != null && mRequestObj instanceof RequestParams)
                {
                    if(((RequestParams)mRequestObj).Parameters == null)
                    {
                        ((RequestParams) mRequestObj).Parameters = new JsonObject();
                    }
                    ((RequestParams) mRequestObj).Parameters.add(name, JsonUtils.convertObject2JsonElement(value));
                }
                return this;
            }

            /**
             * 获取操作名称
             * @return 操作名称
             */
            public String getActionName()
            {
                return mActionName;
            }

            /**
             * 设置操作名称
             * @param actionName 操作名称
             * @return Builder对象
             */
            public Builder<T> setActionName(String actionName)
            {
                // Set this before request or getRequestUrl, because both the domain switch and the
                // URL choice read the action name.
                this.mActionName = actionName;
                return this;
            }

            /**
             * 获取请求地址
             * @return 请求地址
             */
            public String getRequestUrl()
            {
                // A blank URL is resolved from the login entity and stored back into mApiUrl, so
                // later calls on the same builder reuse it. In dual-server mode, listed actions
                // use ApiUrl2 instead.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(mApiUrl))
                {

                    mApiUrl = VSfaConfig.getLastLoginEntity().getApiUrl();
                       if ( VSfaConfig.getLastLoginEntity().isEnabledDualServerMode() &&
                               WebApiManager.isTheApiActionNameInTheVsfaList(getActionName()))
                       {
                           mApiUrl = VSfaConfig.getLastLoginEntity().getApiUrl2();
                       }
                }
                // The action is appended even to a URL set by setApiUrl. Example: base URL plus
                // action "GetList" gives base + "?type=Product&action=GetList".
                return mApiUrl + String.format("?type=Product&action=%s",mActionName);
            }

            /**
             * 设置请求地址
             * @param url 请求地址; 可以为null,此时使用登录信息中的接口地址 + "?type=Product&action=" + actionName;
             * @return Builder对象
             */
            public Builder<T> setApiUrl(@Nullable String url)
            {
                // Null or blank makes getRequestUrl resolve the URL from the login entity again.
                mApiUrl = url;
                return this;
            }

            /**
             * 设置发起网络请求前的事件接口
             * @param onBeforeRequestOnlineListener 发起网络请求前的事件接口
             * @return Builder对象
             */
            public Builder<T> setOnBeforeRequestOnlineListener(OnBeforeRequestOnlineListener onBeforeRequestOnlineListener)
            {
                // Called on the worker thread inside request.
                this.mOnBeforeRequestOnlineListener = onBeforeRequestOnlineListener;
                return this;
            }

            /**
             * 设置请求失败事件接口
             * @param listener 请求失败事件接口
             * @return Builder对象
             */
            public Builder<T> setOnError(@Nullable OnRequestErrorListener listener)
            {
                // Called on the UI thread in onPostExecute, only for async requests.
                this.mOnRequestErrorListener = listener;
                return this;
            }

            /**
             * 设置请求成功事件接口
             * @param listener 请求成功事件接口
             * @return Builder对象
             */
            public Builder<T> setOnSuccess(@Nullable OnRequestSuccessListener<T> listener)
            {
                // Called on the UI thread only when request returned a non-null result.
                this.mOnRequestSuccessListener = listener;
                return this;
            }

            /**
             * 设置请求成功事件处理事件接口
             * @param listener 请求成功事件处理事件接口
             * @return Builder对象
             */
            public Builder<T> setOnSuccessBeforePostExecute(@Nullable OnRequestSuccessBeforePostExecuteListener<T> listener)
            {
                // Runs on the thread that calls request, before the async success callback.
                this.mOnRequestSuccessBeforePostExecuteListener = listener;
                return this;
            }

            /**
             * 设置请求数据对象
             * @param request 请求数据对象
             * @return Builder对象
             */
            public Builder<T> setRequestParams(@Nullable AsyncGetInterface.RequestBaseParams request)
            {
                // Replaces the default RequestParams, so parameters added earlier are dropped;
                // later addRequestParams calls only work if the new object is a RequestParams.
                this.mRequestObj = request;
                return this;
            }
        }

        /**
         * 请求参数
         */
        public static class RequestParams extends AsyncGetInterface.RequestBaseParams
        {
            /** 请求参数 */
            public JsonObject Parameters;

            /**
             * @param jsonParameters JsonObject对象
             */
            public RequestParams(JsonObject jsonParameters)
            {
                // Stores the given JsonObject as is, so later addRequestParams calls add to this
                // same object.
                Parameters = jsonParameters;
            }

            /**
             * @param jsonParameters JSONObject对象
             */
            public RequestParams(JSONObject jsonParameters)
            {
                // Converts the org.json object into a Gson JsonObject so it is serialized like the
                // other constructors' input.
                Parameters = JsonUtils.convertJSONObject2JsonObject(jsonParameters);
            }

            /**
             * Leaves Parameters null until addRequestParams creates it.
             */
            public RequestParams()
            {
            }
        }
    }

}
