/*
 * Uploads local image and video files to an object-storage bucket with signed HTTP requests;
 * subclasses supply the config keys, endpoint, URL prefix, code name and token API action. The
 * constructor reads the bucket and region from the lessee config table and the local directory
 * from the sync config, and refuses to build when any of the three is blank. Upload first makes
 * sure the lazily created OSSTokenManger holds a valid temporary credential. It then joins the
 * same target path onto both the URL prefix and the local directory. An existing local file is
 * skipped if a HEAD request finds it on the server; otherwise it goes to UploadResumable and, when
 * that returns false, is sent by one PUT. A missing local file counts as done only if a signed
 * HEAD succeeds.
 */
package com.sylatia.datasync2.network;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;

public abstract class BaseOSSFileTransferor implements IFileTransferor {
    protected static final String TAG = "DataSync|" + BaseOSSFileTransferor.class.getSimpleName();
    protected final Context mContext;
    protected final SyncState mSyncState;
    protected final String mBucketName ;
    protected final String mRegion ;
    protected final String mLocalImageDirPath ;
    protected final String mUploadImageEndpoint ;
    protected OSSTokenManger mTokenManger;
    protected final String mUploadImageUrlPrefix;

    public BaseOSSFileTransferor(Context context , SyncState syncState) throws SyncTaskException {
        mContext = context;
        mSyncState = syncState;
        // These abstract getters are called from the constructor, so subclass overrides must not
        // rely on the subclass's own instance fields, which are not yet assigned at this point.
        mBucketName = DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", getCm01KeyOfBucketName()});
        mRegion = DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue, new String[]{"MAIN", getCm01KeyOfRegion()});
        // A missing sync config gives a null path, which the blank check below turns into a
        // SyncTaskException.
        mLocalImageDirPath = syncState.getDataSyncConfigInfo() == null? null : syncState.getDataSyncConfigInfo().getLocaStorageEnvironmentPath();

        // Endpoint and prefix are derived before validation, so the subclass methods may receive a
        // blank bucket or region here.
        mUploadImageEndpoint = getUploadImageEndpoint(mRegion);
        mUploadImageUrlPrefix = getUploadImageUrlPrefix(mBucketName, mRegion);
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mBucketName)
                || TextUtils.isEmptyOrOnlyWhiteSpace(mRegion)
                || TextUtils.isEmptyOrOnlyWhiteSpace(mLocalImageDirPath)){
            LogEx.w(TAG,getCodeName(),"上传图片时 缺少配置参数",mBucketName,mRegion,mLocalImageDirPath);
            throw new SyncTaskException("上传图片时 缺少配置参数");
        }

        LogEx.i(TAG,getCodeName(),"图片上传服务方式");
    }

    protected abstract String getTokenApiActionName();

    protected abstract String getCm01KeyOfBucketName();

    protected abstract String getCm01KeyOfRegion();

    protected abstract String getUploadImageEndpoint(String region);

    protected abstract String getUploadImageUrlPrefix(String bucketName, String region);

    public String getUploadImageUrlPrefix() {
        return mUploadImageUrlPrefix;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public abstract String getCodeName();

    /**
     * Locale.US keeps day and month names in English on any device, and the zero-offset zone makes
     * the text match its literal GMT suffix.
     */
    protected static String getCurrentFixedSkewedTimeInRFC822Format() {
        final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return fmt.format(InnerClock.getCurrentDate());
    }

    /**
     * For code name "Oss", the token header is "x-oss-security-token" and Authorization reads "OSS
     * keyId:signature". The date is read once, so the signed value and the Date header always
     * agree.
     */
    public static String[][] getRequestHeaders(String method, String accessKeyId, String accessKeySecret, String securityToken, String codeName, String contentType, String canonicalizedResource) {
        String[][] headers;
        String canonicalizeHeader = String.format("x-%s-security-token", codeName.toLowerCase(Locale.ROOT)) + ":" + securityToken + "\n";
        String gmtDate = getCurrentFixedSkewedTimeInRFC822Format();
        // String to sign: method, empty Content-MD5, content type, date, security token header, resource
        String data = method + "\n"
                + "" + "\n"
                + contentType + "\n"
                + gmtDate + "\n"
                + canonicalizeHeader
                + canonicalizedResource;
        // The signature comes from HmacSHA1Signature, using the access key secret as the key over
        // the string to sign.
        String signature = new HmacSHA1Signature().computeSignature(accessKeySecret, data);
        String authorization = String.format("%s %s:%s", codeName.toUpperCase(Locale.ROOT), accessKeyId, signature);
        // With a blank content type the Content-Type header is left out, while the signed string
        // still carries an empty line in its place.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(contentType)){
            headers = new String[][]{
                    {"Authorization", authorization},
                    {String.format("x-%s-security-token", codeName.toLowerCase(Locale.ROOT)), securityToken},
                    {"Date", gmtDate}};
        }else {
            headers = new String[][]{
                    {"Authorization", authorization},
                    {String.format("x-%s-security-token", codeName.toLowerCase(Locale.ROOT)), securityToken},
                    {"Content-Type", contentType},
                    {"Date", gmtDate}};
        }
        return headers;
    }

    /**
     * The default returns false, so Upload falls back to a single PUT; an override returns true
     * when it has finished the upload itself.
     */
    protected boolean UploadResumable(String uploadTargetPath, @NonNull File sourceFile) throws Exception {
        return false;
    }

    @Override
    public void Upload(String uploadTargetPath, String unused) throws Exception {
        // A credential failure fails only this file; the next Upload call asks the token manager
        // again.
        if (!getTokenManger().ensureHadValidToken(mSyncState)) {
            LogEx.w(TAG,getCodeName(),"OSS临时凭证无效,本张图片已跳过上传,上传下一张图片时,会再次尝试获取有效凭证!");
            throw new SyncTaskException("无法获取上传凭证");
        }

        // No separator is inserted here or for the local path, so the prefix, directory and target
        // path must already join correctly.
        final String strUrl = mUploadImageUrlPrefix + uploadTargetPath;
        LogEx.i(TAG, getCodeName(), "上传文件url", strUrl);
        File file = new File(mLocalImageDirPath + uploadTargetPath);
        if(file.exists()) {
            if(isHadExistOnServer(uploadTargetPath)){
                LogEx.d(TAG,getCodeName(),"待上传文件经已经存在服务器,已忽略上传", strUrl);
                return;
            }
            else if(UploadResumable(uploadTargetPath, file)){
                return;
            }else{
                // The whole file is read into memory, and the headers are signed for this target
                // path.
                byte[] bytes = NetUtils.put(strUrl, StreamUtils.readAllBytes(new FileInputStream(file), true), false, getRequestHeaders("PUT", uploadTargetPath));
                // A successful PUT answers with an empty body
                if (null == bytes || bytes.length != 0) {
                    String strResponse = bytes==null?null:new String(bytes, "UTF-8");
                    LogEx.e(TAG, getCodeName(), "正常请求成功后返回内容长度为0，其他情况抛异常", "返回值=", strResponse, "pSourceFilePath=", uploadTargetPath);
                    throw new SyncTaskException("OSS正常请求成功后返回内容长度为0，其他情况抛异常，结果居然出现了没抛异常长度不为0的情况");
                }
            }
        }else{
            LogEx.w(TAG,getCodeName(),String.format("检测到本地文件[%1$s]不存在,将检查服务器", file.getName()));
            try {
                // A successful HEAD returns normally, so the file counts as already uploaded even
                // though it is missing locally.
                NetUtils.head(strUrl, getRequestHeaders("HEAD", uploadTargetPath));
                LogEx.w(TAG,getCodeName(),String.format("检测服务器端存在[%1$s]文件", file.getName()));
            } catch (NetUtils.NetException e) {
                LogEx.w(TAG,getCodeName(),String.format("检测到本地文件[%1$s]不存在,检测服务器后发现也不存在.", file.getName()), e.getMessage());
                throw new SyncTaskException(SyncTaskException.CODE_IMAGE_NOT_FOUND, "手机里的图片不存在" + file.getName());
            }catch (Exception e){
                LogEx.w(TAG,getCodeName(),String.format("检测到本地文件[%1$s]不存在,检测服务器时出现未知异常", file.getName()), e);
                throw new SyncTaskException(SyncTaskException.CODE_IMAGE_NOT_FOUND, "手机里的图片不存在" + file.getName());
            }
        }
    }

    protected String[][] getRequestHeaders(String method, String resourcePath) {
        // A path containing ".mp4", in any case, is signed as video/mp4; every other path is
        // signed as image/jpeg. Bucket "b" and path "a/1.jpg" give the resource "/b/a/1.jpg".
        return getRequestHeaders(method, getTokenManger().getAccessKeyId(), getTokenManger().getAccessKeySecret(), getTokenManger().getSecurityToken(), getCodeName(), resourcePath.toLowerCase(Locale.ROOT).contains(".mp4")?"video/mp4":"image/jpeg", String.format("/%s/%s", mBucketName,resourcePath));
    }

    public final OSSTokenManger getTokenManger(){
        // The manager is created on first use from getCodeName and getTokenApiActionName, so both
        // must be ready by then.
        if(mTokenManger == null){
            mTokenManger = new OSSTokenManger(mContext, getCodeName(), getTokenApiActionName());
        }
        return mTokenManger;
    }

    @WorkerThread
    public boolean isHadExistOnServer(String key){
        // The initial value is what gets logged when the exception happens before a response code
        // is read.
        int responseCode = -3115;
        long startTime = SystemClock.elapsedRealtime();
        // The variable starts at the start time, so subtracting it from the clock later gives the
        // elapsed milliseconds.
        long timeDifference = startTime;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUploadImageUrlPrefix+key).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setReadTimeout(60 * 1000);
            connection.setConnectTimeout(60 * 1000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "Close");
            // Redirects are not followed, so a 3xx response counts as not existing.
            connection.setInstanceFollowRedirects(false);
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.connect();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                timeDifference = SystemClock.elapsedRealtime() - timeDifference;
                LogEx.w(TAG,getCodeName(),"isHadExistOnServer","居然已经存在OSS里了!","探测耗时(毫秒)=",timeDifference,key);
                return true;
            }
            timeDifference = SystemClock.elapsedRealtime() - timeDifference;
            LogEx.i(TAG,getCodeName(),"isHadExistOnServer","没有该图片路径","探测耗时(毫秒)=",timeDifference,"responseCode=",responseCode,key);
        } catch (Exception e) {
            String msg = TextUtils.valueOfNoNull(e.getMessage());
            if (!msg.contains("404")
                    && !msg.contains("403")) {
                timeDifference = SystemClock.elapsedRealtime() - startTime;
                LogEx.w(TAG,getCodeName(),"isHadExistOnServer","出现请求异常,当作图片不存在来返回","探测耗时(毫秒)=",timeDifference,"responseCode=",responseCode,e.getMessage());
            }
        }
        return false;
    }

}
