/*
 * Keeps one temporary storage credential (key id, secret, security token and expiration) in the
 * BaseState storage named after the code name. When the saved credential is missing or close to
 * expiry, it asks the sync API for a new one. ensureHadValidToken first checks isValidToken;
 * failing that, it posts the sync request's account, domain, person and token as JSON, and
 * requestValidToken_ProcessResult parses the nested reply and commits all four values together.
 * The getters return an empty string when nothing is stored, except the expiration, which returns
 * null.
 */
package com.sylatia.datasync2.network;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncState;

import java.util.Calendar;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.TextUtils;

import org.json.JSONObject;

public class OSSTokenManger extends BaseState {
    private static final String TAG = "对象存储临时凭证";
    private final String mApiActionName;
    public OSSTokenManger(Context context,String namePostfix,String apiActionName) {
        // The state name includes the postfix, so each code name keeps its own stored credential.
        super(context, "TokenManger."+namePostfix);
        mApiActionName = apiActionName;
    }

    public String getAccessKeyId() {
        return getString("accessKeyId", "");
    }

    public void setAccessKeyId(String v) {
        putString("accessKeyId", v);
    }

    public String getAccessKeySecret() {
        return getString("accessKeySecret", "");
    }

    public void setAccessKeySecret(String v) {
        putString("accessKeySecret", v);
    }

    public String getApiActionName() {
        return mApiActionName;
    }

    public String getExpiration() {
        return getString("Expiration", null);
    }

    public void setExpiration(String v) {
        putString("Expiration", v);
    }

    public String getSecurityToken() {
        return getString("securityToken", "");
    }

    public void setSecurityToken(String v) {
        putString("securityToken", v);
    }

    @WorkerThread
    public boolean ensureHadValidToken(SyncState syncState) {
        if(isValidToken()){
            return true;
        }
        try {
            LogEx.i(TAG,"开始请求",getApiActionName());
            SyncRequest syncRequest = syncState.getSyncRequest();
            RequestParams requestParams = new RequestParams();
            requestParams.AccountID = syncRequest.getAccountID();
            requestParams.DomainID = syncRequest.getDomainID();
            requestParams.PersonID = syncRequest.getPersonID();
            requestParams.Token = syncRequest.getToken();
            // The action name is appended as a query value, for example apiUrl +
            // "?type=Product&action=" + the action name.
            final String resultJson =
                    NetUtils.postWithString(syncState.getDataSyncConfigInfo().getApiUrl() + "?type=Product&action=" + getApiActionName()
                            , JsonUtils.toJson(requestParams), false);
            return requestValidToken_ProcessResult(resultJson);
        } catch (Exception e) {
            // Exceptions known to NetUtils are logged as warnings through the callback; only
            // unrecognised ones are logged as errors.
            if(!NetUtils.handleAllKnownException((exception, newMessage, logMessageGroups) -> LogEx.w(TAG,"请求时出现已知异常",newMessage), e)){
                LogEx.e(TAG,"请求时出现未知异常", e);
            }
        }
        return false;
    }

    public boolean isValidToken() {
        String lastTime = null;
        try {
            lastTime = getExpiration();
            if (TextUtils.isEmptyOrOnlyWhiteSpace(lastTime)) {
                return false;
            }
            // The expiration is expected in the form "yyyy-MM-dd'T'HH:mm:ss'Z'"; a parse failure
            // is caught below and treated as invalid.
            Calendar calendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd'T'HH:mm:ss'Z'", lastTime);
            // Treat the token as expired five minutes early
            calendar.add(Calendar.MINUTE, -5);
            Calendar now = InnerClock.getCurrentCalendar();
            if (now.after(calendar)) {
                LogEx.d(TAG, "无效或已经过有效时间!", "lastTime=", lastTime, "now=", DateTimeUtils.getFormatedDateTime("MM-dd HH:mm:ss", now), "last=", DateTimeUtils.getFormatedDateTime("MM-dd HH:mm:ss", calendar));
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            LogEx.e(TAG,"lastTime=",lastTime, e);
            return false;
        }
    }
    private boolean requestValidToken_ProcessResult(String resultJson) throws Exception {
        if(TextUtils.isEmptyOrOnlyWhiteSpace(resultJson)){
            LogEx.w(TAG,"返回的结果居然为空!");
            return false;
        }
        final JSONObject jsonRootObj = new JSONObject(resultJson);
        // A missing ResultCode makes getInt throw, and the caller turns that into a false result.
        int resultCode = jsonRootObj.getInt("ResultCode");
        if (resultCode >= 100) {
            LogEx.w(TAG,"返回状态码异常", resultJson);
            return false;
        }
        // optString returns the text of a nested object as well as a plain string, so Data and
        // Credentials parse whether they arrive as objects or as JSON-encoded strings.
        String dataFieldContent = jsonRootObj.optString("Data");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(dataFieldContent)){
            LogEx.w(TAG,"返回Data为空", resultJson);
            return false;
        }
        final JSONObject dataFieldObj = new JSONObject(dataFieldContent);
        String tokenFieldContent = dataFieldObj.optString("Credentials");
        if(TextUtils.isEmptyOrOnlyWhiteSpace(tokenFieldContent)){
            LogEx.w(TAG,"返回Credentials为空", resultJson);
            return false;
        }
        final JSONObject tokenObj = new JSONObject(tokenFieldContent);
        // A missing credential field throws before commit is reached.
        setAccessKeySecret(tokenObj.getString("AccessKeySecret"));
        setAccessKeyId(tokenObj.getString("AccessKeyId"));
        setSecurityToken(tokenObj.getString("SecurityToken"));
        setExpiration(tokenObj.getString("Expiration"));
        // Commit runs only after all four values are set, so a successful reply stores them
        // together.
        commit();
        LogEx.i(TAG,"请求成功","下次过期时间=",tokenObj.getString("Expiration"));
        return true;
    }

    /**
     * JsonUtils.toJson serializes these fields into the request body for the token API.
     */
    public static class RequestParams{
        public String AccountID;
        public String DomainID;
        public String PersonID;
        public String Token;
    }
}
