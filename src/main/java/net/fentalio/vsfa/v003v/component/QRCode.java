/*
 * Checks scanned QR JSON and turns it into QRData, and builds the URLs of the H5 pages that show
 * QR codes. getQRDataFromJSON rejects blank input, data with no timestamp, data older than five
 * minutes, data with no person ID, and input that fails to parse. Blank input returns null with no
 * message; every other rejection shows a toast and returns null. The three URL builders differ
 * only in the from value and optional parameter they pass to getURLFullPath, which picks one of
 * two page paths by a build flag.
 */
package net.fentalio.vsfa.v003v.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ServerConfig;

public class QRCode {
    private static final String TAG = "QRCode";

    /**
     * Inserted as the version folder of the page path when IS_DEV_FOR_JML is false.
     */
    private static final String H5_QR_CODE_CURRENT_VERSION = "9024";

    @Nullable
    public static QRData getQRDataFromJSON(@Nullable String jsonStr){
        // Blank input returns null at once, with no toast and no log.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(jsonStr))return null;
        try {
            QRData qrData = JsonUtils.fromJson(jsonStr,new QRData());
            // Checked before isExpired, because isExpired treats a blank timestamp as not expired.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(qrData.Timestamp)){
                LogEx.w(TAG,"检测与对方APP版本不兼容,请对方升级新版本后再扫描",jsonStr);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1359));
                return null;
            }
            if(qrData.isExpired()){
                LogEx.w(TAG,"检测到此二维码已经过期,请对方刷新后再扫描",jsonStr);
                ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1361));
                return null;
            }
            if(TextUtils.isEmptyOrOnlyWhiteSpace(qrData.PersonID)){
                LogEx.w(TAG,"扫描到的二维码里找不到到人员ID",jsonStr);
                ToastEx.show(TextUtils.getString(R.string.p1273));
                return null;
            }
            return qrData;
        }catch (IllegalStateException e){
            ToastEx.showLong(TextUtils.getString(R.string.p1133));
            LogEx.w(TAG,"扫描到的二维码字符串不正确",jsonStr);
        }catch (Throwable e) {
            ToastEx.showLong(TextUtils.getString(R.string.p1133));
            LogEx.w(TAG,"解析扫描到的二维码字符串时出现未知异常",jsonStr,e);
        }
        return null;
    }
    @NonNull
    public static String getURL4MyInfo(){
        return getURLFullPath("my_info",null);
    }
    @NonNull
    public static String getURL4MyInfoFromVisit(){
        return getURLFullPath("my_info_from_visit",null);
    }
    @NonNull
    public static String getURL4Customer(@NonNull String customerId){
        return getURLFullPath("customer",customerId);
    }
    /**
     * Example: from "customer" with IS_DEV_FOR_JML false gives the page path
     * /H5/Module/QRCode/v9024/customer.html. When it is true, all callers share one page path, and
     * from is appended after the service URL as "&from=customer". In both cases ext_params goes to
     * getWebServiceUrl.
     */
    private static String getURLFullPath(@NonNull String from,@Nullable String ext_params){
        return BuildConfig.IS_DEV_FOR_JML //专用版本使用独立的源码目录
                ?ServerConfig.getWebServiceUrl("/H5/Module/CusQrCode/CusQrCode.dist/#/",ext_params)+"&from="+from
                :ServerConfig.getWebServiceUrl(String.format("/H5/Module/QRCode/v%s/%s.html",H5_QR_CODE_CURRENT_VERSION,from),ext_params);

    }
    public static class QRData {
        public String Timestamp;//二维码生成用的时间戳
        public String PersonName;//人员名称
        public String PersonID;//人员ID
        public String AccountID;//账户名
        public String DomainID;//账户企业Domain
        public String CustomerID;//终端客户ID
        /**
         * 时间戳超过5分钟时返回true(即已过期)
         */
        public boolean isExpired(){
            // A blank timestamp or a parse result of -1 counts as not expired. Otherwise, with a
            // timestamp of 1000, a clock of 301001 is 300001 ms later, over the 300000 ms limit,
            // so the data is expired; exactly 300000 ms is not.
            if(TextUtils.isEmptyOrOnlyWhiteSpace(Timestamp))return false;
            long timestampMillis = Utils.obj2long(Timestamp,-1);
            if(timestampMillis==-1)return false;
            return InnerClock.getCurrentTimeMillis() - timestampMillis > 5*60*1000;//5min
        }
        @Override
        public String toString() {
            return "QRData{" +
                    "Timestamp='" + Timestamp + '\'' +
                    ", PersonName='" + PersonName + '\'' +
                    ", PersonID='" + PersonID + '\'' +
                    ", AccountID='" + AccountID + '\'' +
                    ", DomainID='" + DomainID + '\'' +
                    ", CustomerID='" + CustomerID + '\'' +
                    '}';
        }
    }
}
