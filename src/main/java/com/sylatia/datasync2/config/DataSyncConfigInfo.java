/*
 * Holds data-sync settings as plain mutable fields: a primary and a second server address with one
 * token each, domain values, the image upload address, the local image storage path, a retry count
 * and a dual-server switch. Each getter returns the field exactly as it was set, with no defaults,
 * checks or parsing, so unset strings read as null and the dual-server flag reads false.
 */
package com.sylatia.datasync2.config;

// 配置信息实体
public class DataSyncConfigInfo {

    private String mApiUrl; //主域，在线生成域
    private String mDomainID2; //主域id
    private String dataSyncUrl; //服务器地址
    private String mToken; //命令密钥

    private String dataSyncUrl2; //服务器地址2
    private String mToken2; //命令密钥2

    // 从数据库配置的key
    public final static String KEY_OF_NETWORK_RETRY_TIMES="networkRetryTimes";// 网络请求超时重试次数

    private String uploadImageUrl;
    private String locaStorageEnvironmentPath; // 图片存储路径；
    private String netWorkRetryTimes;// 网络请求超时重试次数
    private boolean mIsEnabledDualServerMode;// 是否启用双服务器模式；
    public String getApiUrl() {
        return mApiUrl;
    }

    public void setApiUrl(String mApiUrl) {
        this.mApiUrl = mApiUrl;
    }

    public String getDataSyncUrl() {
        return dataSyncUrl;
    }

    public void setDataSyncUrl(String dataSyncUrl) {
        this.dataSyncUrl = dataSyncUrl;
    }

    public String getDataSyncUrl2() {
        return dataSyncUrl2;
    }

    /**
     * Writes the second server address despite the parameter name; setDataSyncUrl is the setter
     * for the first address.
     */
    public void setDataSyncUrl2(String dataSyncUrl) {
        this.dataSyncUrl2 = dataSyncUrl;
    }

    public String getDomainID2() {
        return mDomainID2;
    }

    public void setDomainID2(String domainID) {
        this.mDomainID2 = domainID;
    }

    public String getLocaStorageEnvironmentPath() {
        return locaStorageEnvironmentPath;
    }

    public void setLocaStorageEnvironmentPath(String locaStorageEnvironmentPath) {
        this.locaStorageEnvironmentPath = locaStorageEnvironmentPath;
    }

    public String getNetWorkRetryTimes() {
        return netWorkRetryTimes;
    }

    public void setNetWorkRetryTimes(String netWorkRetryTimes) {
        this.netWorkRetryTimes = netWorkRetryTimes;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getToken2() {
        return mToken2;
    }

    public void setToken2(String token) {
        this.mToken2 = token;
    }

    public String getUploadImageUrl() {
        return uploadImageUrl;
    }

    public void setUploadImageUrl(String uploadImageUrl) {
        this.uploadImageUrl = uploadImageUrl;
    }

    /**
     * 是否启用双服务模式
     */
    public boolean isEnabledDualServerMode() {
        return mIsEnabledDualServerMode;
    }

    /**
     * 设置是否启用双服务器模式
     * @param isEnabledDualServerMode
     */
    public void setIsEnabledDualServerMode(boolean isEnabledDualServerMode) {
        mIsEnabledDualServerMode = isEnabledDualServerMode;
    }
}
