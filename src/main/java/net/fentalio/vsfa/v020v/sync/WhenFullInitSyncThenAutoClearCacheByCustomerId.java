/*
 * A process-wide two-level map, keyed by customer ID and then by key, with every method locked on
 * the class.
 */
package net.fentalio.vsfa.v020v.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * Values fetched for one customer, kept until the next full sync.
 */
public class WhenFullInitSyncThenAutoClearCacheByCustomerId {
    private static final Map<String, Map<String, Object>> sCache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String customerId, String key) {
        Map<String, Object> lValues = sCache.get(customerId);
        // The cast is unchecked, so a wrong type fails at the caller's assignment; an unknown
        // customer or key gives null.
        return lValues == null ? null : (T) lValues.get(key);
    }

    public static synchronized void put(String customerId, String key, Object value) {
        Map<String, Object> lValues = sCache.get(customerId);
        if (lValues == null) {
            // A customer's inner map is made on the first put for that customer.
            lValues = new HashMap<>();
            sCache.put(customerId, lValues);
        }
        lValues.put(key, value);
    }

    public static synchronized void clearAll() {
        sCache.clear();
    }
}
