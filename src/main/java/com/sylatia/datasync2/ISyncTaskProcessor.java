package com.sylatia.datasync2;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.entity.SyncTaskInfo;

/**
 * Handles one sync task; any failure is thrown to the caller.
 */
public interface ISyncTaskProcessor
{
    void Process(SyncTaskInfo task) throws Exception;

    @Nullable
    IProgressListener getProgressNotifier();
    void setProgressNotifier(IProgressListener listener);
}
