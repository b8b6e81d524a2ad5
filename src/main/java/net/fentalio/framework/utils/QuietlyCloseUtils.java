/*
 * Closes a Closeable, skipping null and swallowing any exception the close throws, so callers need
 * no try block.
 */
package net.fentalio.framework.utils;

import java.io.Closeable;

public class QuietlyCloseUtils
{
    public static void close(Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
