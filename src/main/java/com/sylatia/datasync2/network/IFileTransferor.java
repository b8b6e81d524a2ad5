/*
 * Upload reports failure only by throwing and returns nothing, so a normal return means the file
 * was sent.
 */
package com.sylatia.datasync2.network;

/**
 * Sends one local file (path relative to the image folder) to the server under target.
 */
public interface IFileTransferor {
    void Upload(String target, String source) throws Exception;
}
