/*
 * The body bytes are decoded back into text as UTF-8 before sending, so callers pass UTF-8 bytes,
 * as the download task does with its JSON and trailing newline.
 */
package com.sylatia.datasync2.serviceProxy;

import com.sylatia.datasync2.SyncResponse;

import java.nio.charset.StandardCharsets;

import net.fentalio.framework.utils.NetUtils;

/**
 * Posts a data-sync body and reads the server's reply.
 */
public class ServiceProxy {
    /**
     * Throws the network's exception when the server can't be reached, and JSONException when
     * its reply is not a data-sync reply.
     */
    public static SyncResponse post(String url, byte[] body) throws Exception {
        return new SyncResponse(NetUtils.postWithString(url, new String(body, StandardCharsets.UTF_8), false));
    }
}
