/*
 * A process-wide key-value store whose methods all lock on the class, so every thread sees one
 * consistent map.
 */
package net.fentalio.vsfa.v020v.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * Values worked out from synced data, kept until the next full sync.
 */
public class WhenFullInitSyncThenAutoClearCache {
    private static final Map<String, Object> sCache = new HashMap<>();

    public static synchronized boolean containsKey(String key) {
        return sCache.containsKey(key);
    }

    public static synchronized Object get(String key) {
        return sCache.get(key);
    }

    /**
     * Returns the value it stored, so a caller can store a value and use it in one expression.
     */
    public static synchronized <T> T put(String key, T value) {
        sCache.put(key, value);
        return value;
    }

    public static synchronized void clear() {
        sCache.clear();
    }
}
