/*
 * Gives one shared instance whose only job is gzipping a written package's bytes for upload. The
 * checked IOException of GZIP.compress is rethrown unchecked, so callers need no I/O error
 * handling.
 */
package com.sylatia.datasync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.fentalio.framework.utils.GZIP;

/**
 * Turns a written data package into the bytes that are sent: gzip of the package.
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public byte[] getByteArray4Upload(ByteArrayOutputStream stream) {
        try {
            return GZIP.compress(stream.toByteArray());
        } catch (IOException e) {
            // Compressing bytes in memory does no I/O.
            throw new IllegalStateException(e);
        }
    }
}
