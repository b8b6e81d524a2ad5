package com.sylatia.datasync2;

/**
 * One table a download asks for.
 */
public class DownloadDataItem {
    private String TableName;
    private String LastUpdateTime;
}
