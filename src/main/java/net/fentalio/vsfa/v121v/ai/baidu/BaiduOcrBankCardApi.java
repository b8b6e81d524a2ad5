/*
 * Recognizes a bank card number from a photo through Baidu's online bank card OCR and hands the
 * number and bank name to a callback. The public ocrOnline checks the feature switch and the
 * network, then obtains an access token. Its token callback calls the private overload, which
 * shows a blocking progress dialog and runs an async task. The task posts the encoded image and
 * turns the JSON reply into a KeyValueEntity or a failure message kept in mLastErrorMsg, and
 * onPostExecute then calls the callback or shows that message.
 */
package net.fentalio.vsfa.v121v.ai.baidu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.ParallelAsyncTask;
import net.fentalio.framework.R;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

import org.json.JSONObject;

/**
 * 百度银行卡识别
 */
public class BaiduOcrBankCardApi {
    private static final String TAG = "BaiduOcrBankCardApi";

    public static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<KeyValueEntity> onSuccessRunnable) {
        // Returns silently when the lessee has not enabled this feature, so the callback never
        // runs and no message appears.
        if(!CM01_LesseeCM.isEnableBaiduOcrBankCard()){return;}
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG,"检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        // The token is requested with the same meta key as the general text OCR, and recognition
        // starts only from inside the token callback.
        BaiduAccessTokenApi.getAccessTokenOnlineByMetaKeyWithUI(mContext, "com.baidu.ai.ocr.word.API_KEY", new Runnable1<String>() {
            @Override
            public void run(String accessToken) {
                BaiduOcrBankCardApi.ocrOnline(mContext, photo, onSuccessRunnable, accessToken);
            }
        });
    }

    private static void ocrOnline(final BaseActivity mContext, final PhotoPanelEntity photo, final Runnable1<KeyValueEntity> onSuccessRunnable, final String mLastGetAccessToken) {
        // Checked again because the token callback runs after the first check, and the connection
        // may have dropped in between.
        if(!NetUtils.checkNetworkIsAvailable(mContext)){
            LogEx.w(TAG,"检测到没有可用的网络连接 为了规避网络异常 主动停止");
            ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.info_NoConnect));
            return;
        }
        final ProgressDialog mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(null);
        mWaitingDialog.setMessage(TextUtils.getString(net.fentalio.vsfa.R.string.f1011));
        // The dialog is not cancelable, so the user stays blocked until onPostExecute dismisses
        // it.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setOnCancelListener(null);
        mWaitingDialog.show();
        new ParallelAsyncTask<Void, Void, KeyValueEntity>() {
            // Written on the background thread and read in onPostExecute; it stays null unless a
            // failure path sets it.
            private String mLastErrorMsg;

            @Override
            @SuppressLint("DefaultLocale")
            protected KeyValueEntity doInBackground(Void[] params) {
                String url = String.format("https://aip.baidubce.com/rest/2.0/ocr/v1/bankcard?access_token=%s",mLastGetAccessToken);
                // 日志中不输出access_token
                String urlForLog = url.substring(0, url.indexOf('?'));
                String responseJson = null;
                try {
                    // The photo is read under the AI size and quality limits and Base64-encoded.
                    // It is then URL-encoded below, because Base64's '+', '/' and '=' would
                    // otherwise be misread in a form body.
                    String receipt64 = Base64Util.encode(ImageUtils.readAllBytes(photo.getOriginalPath()
                            ,VSfaConfig.getImageMaxSize4AI()
                            ,VSfaConfig.getImageQuantity4AI()));
                    responseJson = NetUtils.postWithString(url
                            , "image=" + Uri.encode(receipt64)
                            , false
                            , new String[]{"Content-Type", "application/x-www-form-urlencoded"}
                            , new String[]{"accept", "*/*"});
                    LogEx.d(TAG, "银行卡识别成功", "返回JSON=", responseJson);
                    JSONObject object = new JSONObject(responseJson);
                    // Error replies are turned into a message here before "result" is read.
                    // getJSONObject and getString throw on missing keys, which sends control to
                    // the catch.
                    if(BaiduApiErrors.isHadCommonError(object))
                    {
                        mLastErrorMsg = BaiduApiErrors.getCommonErrorInfo(object);
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog, "返回JSON=", responseJson);
                        return null;
                    }
                    JSONObject jsonObject = object.getJSONObject("result");
                    String bankCardNumber = jsonObject.getString("bank_card_number");
                    // A blank card number counts as failure and returns null with a hint to type
                    // the number or retake the photo.
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(bankCardNumber))
                    {
                        mLastErrorMsg = "无法识别的银行卡,可手动输入卡号或者重新拍照识别";
                        LogEx.w(TAG, "失败", "mLastErrorMsg=", mLastErrorMsg, "URL=", urlForLog, "返回JSON=", responseJson);
                        return null;
                    }
                    ToastEx.show(TextUtils.getString(net.fentalio.vsfa.R.string.p1630) + bankCardNumber);
                    // optString gives an empty string when the bank name is absent, so a number
                    // may arrive with an empty value.
                    String bankName = jsonObject.optString("bank_name");
                    return new KeyValueEntity(bankCardNumber, bankName);
                }catch (Exception e)
                {
                    LogEx.w(TAG, "出现异常", "URL=", urlForLog, "返回JSON=", responseJson, e.getMessage());
                    // When the helper treats the exception as a known network error, the callback
                    // toasts its title and mLastErrorMsg is left null. Only unknown exceptions
                    // build the multi-line message with the exception text and advice.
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
                    return null;
                }
            }

            @Override
            protected void onPostExecute(KeyValueEntity entity) {
                try {
                    // Exceptions from dismiss are swallowed so the result still reaches the
                    // callback or the error box.
                    mWaitingDialog.dismiss();
                } catch (Exception ignored) {
                }
                // A null result means failure, and the error box then shows mLastErrorMsg under
                // its title.
                if(entity!=null)
                {
                    onSuccessRunnable.run(entity);
                }else{
                    MessageUtils.showErrorMessageBox(mContext,TextUtils.getString(net.fentalio.vsfa.R.string.h1159),mLastErrorMsg,false);
                }
            }
        }.execute();
    }
}
