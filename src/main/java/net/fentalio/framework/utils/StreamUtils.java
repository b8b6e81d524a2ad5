/*
 * Drains an input stream into a byte array and can close the stream quietly afterwards.
 */
package net.fentalio.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils
{
    public static byte[] readAllBytes(InputStream in, boolean closeIt) throws IOException
    {
        try {
            ByteArrayOutputStream lOut = new ByteArrayOutputStream();
            byte[] lBuffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; chunks of up to 8192 bytes are appended in
            // order.
            while ((n = in.read(lBuffer)) >= 0) {
                lOut.write(lBuffer, 0, n);
            }
            return lOut.toByteArray();
        } finally {
            // Sits in finally, so when closeIt is true the stream is closed even when a read
            // throws.
            if (closeIt) {
                closeQuietly(in);
            }
        }
    }

    public static void closeQuietly(Closeable closeable)
    {
        QuietlyCloseUtils.close(closeable);
    }
}
