/*
 * Key and data are both taken as UTF-8, and NO_WRAP keeps the Base64 free of line breaks. Any
 * failure of the crypto API surfaces as an IllegalStateException.
 */
package com.sylatia.datasync2.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64 of the HMAC-SHA1 of data under secret, as object storage checks its requests.
 */
public class HmacSHA1Signature {
    public String computeSignature(String secret, String data) {
        try {
            Mac lMac = Mac.getInstance("HmacSHA1");
            lMac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(lMac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
