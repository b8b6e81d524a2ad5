/*
 * Keeps the sync request and the sync server configuration as JSON strings in the BaseState store
 * and caches each object after its first read. Setters replace the cache and write through to the
 * store; getters parse lazily. A null parse result is not cached, so the next call reads the store
 * again.
 */
package com.sylatia.datasync2;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.config.DataSyncConfigInfo;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.utils.JsonUtils;

public class SyncState extends BaseState {

    public SyncState(Context context) {
        super(context, "commom_request");
    }

    private DataSyncConfigInfo mDataSyncConfigInfo;

    @Nullable
    public DataSyncConfigInfo getDataSyncConfigInfo() {
        if (mDataSyncConfigInfo == null) {
            mDataSyncConfigInfo = JsonUtils.fromJson(getString("sync_data_config", null), DataSyncConfigInfo.class);
        }
        return mDataSyncConfigInfo;
    }

    public void setDataSyncConfigInfo(DataSyncConfigInfo dataSyncConfigInfo) {
        mDataSyncConfigInfo = dataSyncConfigInfo;
        putString("sync_data_config", JsonUtils.toJson(dataSyncConfigInfo));
    }

    private SyncRequest mSyncRequest;

    @Nullable
    public SyncRequest getSyncRequest() {
        // Each SyncState instance has its own cache, so every thread that builds its own SyncState
        // reads the stored request separately.
        if (mSyncRequest == null)
            mSyncRequest = JsonUtils.fromJson(getString("sync_request", null), SyncRequest.class);
        return mSyncRequest;
    }

    public void setSyncRequest(SyncRequest syncRequest) {
        mSyncRequest = syncRequest;
        putString("sync_request", JsonUtils.toJson(syncRequest));
    }

}
