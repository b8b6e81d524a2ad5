package com.sylatia.datasync2;

/**
 * One table a download asks for (SyncRequest.DownloadTables); the server answers every table of
 * the module, so none is named yet.
 */
public class DownloadDataItem {
}
