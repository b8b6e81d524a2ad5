/*
 * Sends a customer's ID and number to two server actions, each behind a server setting read with
 * BuildConfig.IS_DEV_FOR_JMLMP and skipped in ZhanShou mode or for a blank customer ID.
 * whenAtFeeList requests QR code URLs and, when the nested reply parses with code 0 and data,
 * shows a JinDuiHeXiaoDialog with both URLs. whenStartVisit only logs the outcome. The reply is
 * wrapped twice: the action's Data carries a JSON string, ResponseStr, which is parsed again into
 * JinDuiApiResponse.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import androidx.annotation.Nullable;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

public class JinDuiManager {
    public static void whenAtFeeList(AvoidOnActivityResultStarter starter, MS137_WorkTemplateEntity workTemplate, String customerID, String customerNumber) {
        try {
            // A false setting ends the call before any request is built.
            if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnableShowJinDuiInfoWhenAtFeeList",BuildConfig.IS_DEV_FOR_JMLMP)){
                return;
            }
            // workTemplate is dereferenced here, so it must be non-null; otherwise the exception
            // is caught and logged below.
            if(workTemplate.isZhanShouMode() || TextUtils.isEmptyOrOnlyWhiteSpace(customerID)){
                return;
            }
            LogEx.i("App.JinDui.GetFeeQrCodeUrl","whenAtFeeList");
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("App.JinDui.GetFeeQrCodeUrl")
                    .addRequestParams("CustomerID",customerID)
                    .addRequestParams("CustomerNumber",customerNumber)
                    .setOnError(response -> LogEx.w("App.JinDui.GetFeeQrCodeUrl", response))
                    .setOnSuccess(response -> {
                        // Null when ResponseStr is blank, when parsing gives no data, or when code
                        // is not 0.
                        JinDuiApiResponseData data = response.getJinDuiApiResponseData();
                        if(data != null){
                            LogEx.i("App.JinDui.GetFeeQrCodeUrl",response.OriginalResponseString);
                            // The starter is passed through so the dialog can start other screens.
                            MessageUtils.showDialogSafely(new JinDuiHeXiaoDialog(starter, data.qrcode_url, data.mini_url));
                        }else{
                            LogEx.w("App.JinDui.GetFeeQrCodeUrl",response.OriginalResponseString);
                        }
                    })
                    .requestAsync(ApiResponse.class);
        } catch (Exception e) {
            // Any failure is only logged, and no dialog is shown.
            LogEx.w("App.JinDui.GetFeeQrCodeUrl", "出现未知异常", e);
        }
    }

    /**
     * Same gates as whenAtFeeList under a different setting key; the reply is only logged, never
     * parsed.
     */
    public static void whenStartVisit(MS137_WorkTemplateEntity workTemplate, String customerID, String customerNumber){
        try {
            if(!CM01_LesseeCM.getBoolOnlyFromMainServer("EnablePush2JinDuiWhenStartVisit",BuildConfig.IS_DEV_FOR_JMLMP)){
                return;
            }
            if(workTemplate.isZhanShouMode() || TextUtils.isEmptyOrOnlyWhiteSpace(customerID)){
                return;
            }
            LogEx.i("App.JinDui.SendFeeTemplateMessage","whenStartVisit");
            new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                    .setActionName("App.JinDui.SendFeeTemplateMessage")
                    .addRequestParams("CustomerID",customerID)
                    .addRequestParams("CustomerNumber",customerNumber)
                    .setOnError(response -> LogEx.w("App.JinDui.SendFeeTemplateMessage", response))
                    .setOnSuccess(response -> LogEx.i("App.JinDui.SendFeeTemplateMessage",response.OriginalResponseString))
                    .requestAsync(ApiResponse.class);
        } catch (Exception e) {
            LogEx.w("App.JinDui.SendFeeTemplateMessage", "出现未知异常", e);
        }
    }

    //region ApiResponseEntity
    public static class ApiResponse extends AsyncBaseEntity<ApiResponseData> {
        @Nullable
        public JinDuiApiResponseData getJinDuiApiResponseData(){
            // Data is the outer wrapper, and its ResponseStr holds the inner JSON.
            if(Data == null || TextUtils.isEmptyOrOnlyWhiteSpace(Data.ResponseStr)){
                return null;
            }
            JinDuiApiResponse apiResponse = JsonUtils.fromJson(Data.ResponseStr, JinDuiApiResponse.class);
            // Only code 0 with data counts, e.g. {"code":1,"data":{...}} still returns null.
            if (apiResponse != null && apiResponse.data != null && apiResponse.code == 0) {
                return apiResponse.data;
            } else {
                return null;
            }
        }
    }
    public static class ApiResponseData {
        public String ResponseStr;
    }
    /**
     * Shape of the inner JSON in ResponseStr; msg is read but not used here.
     */
    public static class JinDuiApiResponse{
        public String msg;
        public int code;
        public JinDuiApiResponseData data;
    }
    public static class JinDuiApiResponseData{
        public String qrcode_url;
        public String mini_url;
    }
    //endregion
}
