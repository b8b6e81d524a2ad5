/*
 * Sends HTTP requests with HttpURLConnection and maps network failures to user messages. The
 * public methods all go through request, which logs when sDebugMode is set, sets headers, sends an
 * optional body gzip-compressed on demand, throws NetException for any status outside 200 to 299
 * and returns the reply bytes, unpacking them when GZIP.isGZIP accepts them.
 * handleAllKnownException lets callers turn the usual failures into a message for the user.
 */
package net.fentalio.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import net.fentalio.framework.exception.LogEx;

/**
 * HTTP over HttpURLConnection. Headers are given as {name, value} pairs.
 */
public class NetUtils
{
    /**
     * Used for both connecting and reading, so a request can wait 30 seconds for each.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static boolean sDebugMode;

    public interface OnHandledKnownNetworkExceptionHanlder
    {
        void onHandledKnownNetworkException(Exception ex, CharSequence message, CharSequence readableExMessage);
    }

    /**
     * An HTTP reply that is not 2xx.
     */
    public static class NetException extends IOException
    {
        /**
         * The HTTP status, or -1 when head wraps a failure that got no reply.
         */
        public final int ResponseCode;

        public NetException(int responseCode, String message)
        {
            super(message);
            ResponseCode = responseCode;
        }
    }

    public static boolean getDebugMode()
    {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode)
    {
        sDebugMode = debugMode;
    }

    @SuppressWarnings("deprecation")
    public static boolean checkNetworkIsAvailable(Context context)
    {
        ConnectivityManager lManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo lInfo = lManager == null ? null : lManager.getActiveNetworkInfo();
        return lInfo != null && lInfo.isConnected();
    }

    /**
     * Hands a network failure that the app knows (no route, timeout, HTTP error) to the handler
     * with a message for the user, and says whether it was one.
     */
    public static boolean handleAllKnownException(OnHandledKnownNetworkExceptionHanlder handler, Exception ex)
    {
        String lMessage;
        // Each known kind gets a fixed user text; the NetException text ends with the status code.
        if (ex instanceof ConnectException || ex instanceof UnknownHostException) {
            lMessage = "无法连接服务器,请检查网络";
        } else if (ex instanceof SocketTimeoutException) {
            lMessage = "连接服务器超时,请稍后重试";
        } else if (ex instanceof NetException) {
            lMessage = "服务器返回错误:" + ((NetException) ex).ResponseCode;
        } else {
            return false;
        }
        // The third argument is the exception's own message, or the text null when it has none.
        handler.onHandledKnownNetworkException(ex, lMessage, String.valueOf(ex.getMessage()));
        return true;
    }

    public static String postWithString(String url, String body, boolean gzip, String[]... headers) throws IOException
    {
        // A null body sends no body; the reply is read as UTF-8 whatever charset the server names.
        byte[] lReply = request("POST", url, body == null ? null : body.getBytes(StandardCharsets.UTF_8), gzip, headers);
        return new String(lReply, StandardCharsets.UTF_8);
    }

    public static byte[] put(String url, byte[] body, boolean gzip, String[][] headers) throws IOException
    {
        return request("PUT", url, body, gzip, headers);
    }

    public static void head(String url, String[][] headers) throws NetException
    {
        try {
            request("HEAD", url, null, false, headers);
        } catch (NetException e) {
            throw e;
        } catch (IOException e) {
            throw new NetException(-1, e.toString());
        }
    }

    private static byte[] request(String method, String url, byte[] body, boolean gzip, String[]... headers) throws IOException
    {
        if (sDebugMode) {
            // Logged before compressing, so the body shows as plain text.
            LogEx.d("NET", method, url, body == null ? "" : new String(body, StandardCharsets.UTF_8));
        }
        HttpURLConnection lConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            lConnection.setConnectTimeout(TIMEOUT_MILLIS);
            lConnection.setReadTimeout(TIMEOUT_MILLIS);
            lConnection.setRequestMethod(method);
            // Headers and Content-Encoding must be set before getOutputStream or getResponseCode
            // connects; HttpURLConnection rejects request properties after that.
            if (headers != null) {
                for (String[] lHeader : headers) {
                    lConnection.setRequestProperty(lHeader[0], lHeader[1]);
                }
            }
            if (body != null) {
                if (gzip) {
                    body = GZIP.compress(body);
                    lConnection.setRequestProperty("Content-Encoding", "gzip");
                }
                lConnection.setDoOutput(true);
                try (OutputStream lOut = lConnection.getOutputStream()) {
                    lOut.write(body);
                }
            }
            int lCode = lConnection.getResponseCode();
            // An error reply's body is never read; only the status reaches the caller.
            if (lCode < 200 || lCode >= 300) {
                throw new NetException(lCode, method + " " + url + " -> " + lCode);
            }
            if ("HEAD".equals(method)) {
                // A HEAD reply has no body, so success returns an empty array.
                return new byte[0];
            }
            try (InputStream lIn = lConnection.getInputStream()) {
                byte[] lReply = StreamUtils.readAllBytes(lIn, false);
                // Decompression is chosen from the bytes themselves, not from response headers.
                if (GZIP.isGZIP(lReply)) {
                    lReply = GZIP.decompress(lReply);
                }
                if (sDebugMode) {
                    LogEx.d("NET", "reply", new String(lReply, StandardCharsets.UTF_8));
                }
                return lReply;
            }
        } finally {
            // Runs on every path, errors included, to release the connection.
            lConnection.disconnect();
        }
    }
}
