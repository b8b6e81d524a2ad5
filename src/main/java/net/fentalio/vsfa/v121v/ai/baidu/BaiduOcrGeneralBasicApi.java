/*
 * Extracts plain text from a photo through Baidu's general basic OCR and passes it to a callback
 * as one string. The public ocrOnline checks the network and fetches an access token. Its token
 * callback calls the private overload, which shows a blocking progress dialog and runs an async
 * task that posts the encoded image and joins the recognized lines. Failures produce a message in
 * mLastErrorMsg, which onPostExecute shows in an error box instead of calling the callback.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 百度通用文字识别
 */
public class BaiduOcrGeneralBasicApi {
    private static final String TAG = "BaiduOcrGeneralBasicApi";

    public static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<String> onSuccessRunnable) {
        {
            if(!NetUtils.checkNetworkIsAvailable(mContext)){
                LogEx.w(TAG,"检测到没有可用的网络连接 为了规避网络异常 主动停止");
                ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
                return;
            }
            BaiduAccessTokenApi.getAccessTokenOnlineByMetaKeyWithUI(mContext, "com.baidu.ai.ocr.word.API_KEY", new Runnable1<String>() {
                @Override
                public void run(String accessToken) {
                    BaiduOcrGeneralBasicApi.ocrOnline(mContext, photo, onSuccessRunnable,accessToken);
                }
            });
        }
    }

    private static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<String> onSuccessRunnable, final String mLastGetAccessToken) {
        // Repeated because the token callback runs later than the first check.
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG,"检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.f1011));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();
        new ParallelAsyncTask<Void, Void, String>() {
            // Set only on failure paths in doInBackground and read by onPostExecute afterwards.
            private String mLastErrorMsg;

            @Override
            @SuppressLint("DefaultLocale")
            protected String doInBackground(Void[] params) {
                String url = String.format("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?access_token=%s",mLastGetAccessToken);
                // 日志中不输出access_token
                String urlForLog = url.substring(0, url.indexOf('?'));
                String responseJson = null;
                try {
                    // Image bytes are capped by the AI size and quality settings, Base64-encoded,
                    // then URL-encoded so the form body keeps '+', '/' and '=' intact.
                    String receipt64 = Base64Util.encode(ImageUtils.readAllBytes(photo.getOriginalPath()
                            ,VSfaConfig.getImageMaxSize4AI()
                            ,VSfaConfig.getImageQuantity4AI()));
                    responseJson = NetUtils.postWithString(url
                            , "image=" + Uri.encode(receipt64)
                            , false
                            , new String[]{"Content-Type", "application/x-www-form-urlencoded"}
                            , new String[]{"accept", "*/*"});
                    LogEx.d(TAG, "识别成功", "返回JSON=", responseJson);
                    JSONObject object = new JSONObject(responseJson);
                    // Error replies become a message before "words_result" is read, and a missing
                    // array makes getJSONArray throw into the catch.
                    if(BaiduApiErrors.isHadCommonError(object))
                    {
                        mLastErrorMsg = BaiduApiErrors.getCommonErrorInfo(object);
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog, "返回JSON=", responseJson);
                        return null;
                    }
                    JSONArray jsonArray = object.getJSONArray("words_result");
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each entry's "words" is appended followed by a newline; for example, entries
                    // "AB" and "12" give "AB\n12\n". An entry without "words" adds an empty line.
                    for(int i =0;i<jsonArray.length();i++)
                    {
                        stringBuilder.append(jsonArray.getJSONObject(i).optString("words"));
                        stringBuilder.append('\n');
                    }
                    // An empty words_result yields an empty string, which is not null, so the
                    // callback still runs with no text.
                    return stringBuilder.toString();
                }catch (Exception e)
                {
                    LogEx.w(TAG, "出现异常", "URL=", urlForLog, "返回JSON=", responseJson, e.getMessage());
                    // Known network exceptions are only toasted with their title and leave
                    // mLastErrorMsg null. Unknown ones build a message from the exception text
                    // plus advice to send diagnostic logs.
                    if(!NetUtils.handleAllKnownException(new NetUtils.OnHandledKnownNetworkExceptionHanlder() {
                        @Override
                        public void onHandledKnownNetworkException(Exception e, CharSequence title, CharSequence msg) {
                            LogEx.d(TAG, "出现已知异常", "title=", title, "msg=", msg);
                            ToastEx.makeTextAndShowLong(title);
                        }
                    },e))
                    {
                        mLastErrorMsg = "出现未知异常\n";
                        mLastErrorMsg += e.getMessage();
                        mLastErrorMsg += "\n";
                        mLastErrorMsg += "解决方案：\n截图 并 发送诊断日志给技术人员。";
                    }
                    // Null tells onPostExecute to show the error box instead of calling the
                    // callback.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    // Any exception from dismiss is ignored so the result is still delivered.
                    mWaitingDialog.dismiss();
                } catch (Exception ignored) {
                }
                if(s!=null)
                {
                    onSuccessRunnable.run(s);
                }else{
                    MessageUtils.showErrorMessageBox(mContext,TextUtils.getString(net.fentalio.vsfa.R.string.h1135),mLastErrorMsg,false);
                }
            }
        }.execute();
    }
}
