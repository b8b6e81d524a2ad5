/*
 * Parses a reply once in the constructor and keeps its fields unchanged afterwards. Success is
 * required, so a reply without it throws JSONException, while a missing Code or Message becomes
 * empty text and a missing Data null.
 */
package com.sylatia.datasync2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data-sync server's reply: {"Success":true|false,"Code":"0","Message":"...","Data":{...}}.
 */
public class SyncResponse {
    private final boolean mSuccess;
    private final String mCode;
    private final String mMessage;
    private final JSONObject mData;

    public SyncResponse(String json) throws JSONException {
        JSONObject lRoot = new JSONObject(json);
        mSuccess = lRoot.getBoolean("Success");
        mCode = lRoot.optString("Code");
        mMessage = lRoot.optString("Message");
        // optJSONObject also gives null when Data is present but not an object, such as an array.
        mData = lRoot.optJSONObject("Data");
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * A download's tables, or null.
     */
    public JSONObject getData() {
        return mData;
    }
}
