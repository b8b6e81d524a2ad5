/*
 * Holds the header fields sent with each sync post and converts to and from JSON through
 * JsonUtils. Callers start from the stored request, set the per-call codes and a new request id,
 * then objectToString produces the JSON header line that precedes the Base64 data.
 */
package com.sylatia.datasync2;

import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;

public class SyncRequest {

    /**
     * The upload callers here set TransformType and OperationCode to "1".
     */
    private String TransformType;
    private String OperationCode;
    private String ModuleCode;
    private String PersonID;
    private String AccountID;
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    private String DomainID;
    private String RequestID;
    private String Platform;
    private String Token;//用户登录Token
    private String AppVersion;//App版本号
    private String SchemaVersion;//当前数据架构版本

    /**
     * Copies only DomainID, PersonID, AccountID, Token, AppVersion and SchemaVersion; codes,
     * module, request id, platform, download tables and upload files stay null for the caller to
     * fill in. A null argument throws NullPointerException.
     */
    public static SyncRequest copyNewRequest(SyncRequest request){
        SyncRequest newRequest = new SyncRequest();
        newRequest.setDomainID(request.getDomainID());
        newRequest.setPersonID(request.getPersonID());
        newRequest.setAccountID(request.getAccountID());
        newRequest.setToken(request.getToken());
        newRequest.setAppVersion(request.getAppVersion());
        newRequest.setSchemaVersion(request.getSchemaVersion());
        return newRequest;
    }

    /**
     * Returns null for null or empty input without calling JsonUtils.
     */
    public static SyncRequest getRequestByGson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        return JsonUtils.fromJson(json,SyncRequest.class);
    }

    public String getAccountID() {
        return AccountID;
    }

    public void setAccountID(String accountID) {
        AccountID = accountID;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public String getDomainID() {
        return DomainID;
    }

    public void setDomainID(String domainID) {
        DomainID = domainID;
    }

    public List<DownloadDataItem> getDownloadTables() {
        return DownloadTables;
    }

    public void setDownloadTables(List<DownloadDataItem> downloadTables) {
        DownloadTables = downloadTables;
    }

    private List<DownloadDataItem> DownloadTables;

    public String getModuleCode() {
        return ModuleCode;
    }

    public void setModuleCode(String moduleCode) {
        ModuleCode = moduleCode;
    }

    public String getOperationCode() {
        return OperationCode;
    }

    public void setOperationCode(String operationCode) {
        OperationCode = operationCode;
    }

    public String getPersonID() {
        return PersonID;
    }

    public void setPersonID(String personID) {
        PersonID = personID;
    }

    public String getPlatform() {
        return Platform;
    }

    public void setPlatform(String platform) {
        Platform = platform;
    }

    public String getRequestID() {
        return RequestID;
    }

    public void setRequestID(String requestID) {
        RequestID = requestID;
    }

    public String getSchemaVersion() {
        return SchemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        SchemaVersion = schemaVersion;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getTransformType() {
        return TransformType;
    }

    public void setTransformType(String transformType) {
        TransformType = transformType;
    }

    public String getUploadFiles() {
        return UploadFiles;
    }

    public void setUploadFiles(String uploadFiles) {
        UploadFiles = uploadFiles;
    }

    private String UploadFiles;

    /**
     * The result becomes the first line of each upload body, ahead of the newline and the Base64
     * data.
     */
    public String objectToString(){
        return JsonUtils.toJson(this);
    }
}
