/*
 * The two ways a newly created task can be handled, chosen by whoever creates it.
 */
package com.sylatia.datasync2;

/**
 * ASync runs the task on its own thread; None only creates and saves it.
 */
public enum SyncTaskProcessModes {
    ASync,
    None
}
