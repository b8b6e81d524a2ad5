/*
 * In-memory gzip helpers: compress packs a byte array into a gzip stream, the decompress overloads
 * read a whole stream into bytes or a string, all funneling into the InputStream version that can
 * report progress, and isGZIP checks the header bytes.
 */
package net.fentalio.framework.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.fentalio.framework.ProgressTickHandler;

public class GZIP {
    public static final byte[] compress(byte[] aBytes) throws IOException {
        if (aBytes == null || aBytes.length == 0)
        {
            return new byte[0];
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        try
        {
            gzipOutputStream.write(aBytes);
        }finally {
            // The gzip stream must be closed before toByteArray below, since closing writes the
            // remaining compressed data and trailer.
            QuietlyCloseUtils.close(gzipOutputStream);
            QuietlyCloseUtils.close(byteArrayOutputStream);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static final byte[] decompress(byte[] aBytes) throws IOException {
        return decompress(new ByteArrayInputStream(aBytes));
    }

    public static final String decompress(byte[] aBytes, String aCharSet) throws IOException {
        return new String(decompress(aBytes), aCharSet);
    }
    public static final byte[] decompress(InputStream aInputStream, ProgressTickHandler aProgressTickHandler) throws IOException {
        ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
        // The constructor reads the gzip header at once, so input without a valid header fails
        // here with an IOException.
        GZIPInputStream lGzipIn = new GZIPInputStream(aInputStream);
        try
        {
            byte[] buffer = new byte[2048];
            int n;
            int lTotalValue = 0;
            while ((n = lGzipIn.read(buffer)) >= 0) {
                lOutputStream.write(buffer, 0, n);
                if(aProgressTickHandler != null){
                    // Reports the running total of decompressed bytes, not compressed input; reads
                    // of 2048, 2048 and 100 report 2048, 4096 and 4196.
                    aProgressTickHandler.setProgressValue(lTotalValue+=n);
                }
            }
            return lOutputStream.toByteArray();
        }finally {
            QuietlyCloseUtils.close(lGzipIn);
            QuietlyCloseUtils.close(lOutputStream);
        }
    }
    public static final byte[] decompress(InputStream aInputStream) throws IOException {
        return decompress(aInputStream, (ProgressTickHandler) null);
    }
    public static final String decompress(InputStream aInputStream, String aCharSet) throws IOException {
        return new String(decompress(aInputStream), aCharSet);
    }

    public static boolean isGZIP(byte[] bytes){
        // Reads the first two bytes little-endian; 0x1f followed by 0x8b gives 0x8b1f,
        // GZIPInputStream's magic value. At least three bytes are required.
        return bytes != null && bytes.length > 2 && ((((bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8)) ==
                GZIPInputStream.GZIP_MAGIC));
    }
}
