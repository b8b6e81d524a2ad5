/*
 * current of max counts steps, e.g. table 2 of 5; 0 and 0 mean no count is known yet.
 */
package com.sylatia.datasync2;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.entity.SyncTaskInfo;

/**
 * Told of a sync's progress; taskInfo is given when a task has reached a status.
 */
public interface IProgressListener {
    void notifyProcess(String message, int current, int max, @Nullable SyncTaskInfo taskInfo);
}
