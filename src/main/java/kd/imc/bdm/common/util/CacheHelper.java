/*
 * Keeps string values in two static in-process maps, one for values and one for expiry times in
 * epoch milliseconds. Expiry is enforced lazily, when get reads an expired key.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用内共享缓存（跨页面），可设过期秒数
 */
public class CacheHelper {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    public static String get(String key) {
        Long expire = EXPIRES.get(key);
        // An expired entry stays in both maps until it is read here; then it is removed and get
        // returns null.
        if (expire != null && expire < System.currentTimeMillis()) {
            remove(key);
        }
        return VALUES.get(key);
    }

    /** 不过期 */
    public static void put(String key, String value) {
        // Clearing the expiry makes a key that was stored with a timeout permanent.
        EXPIRES.remove(key);
        VALUES.put(key, value);
    }

    public static void put(String key, String value, int seconds) {
        // seconds * 1000L multiplies in long, so large timeouts do not overflow int.
        // ConcurrentHashMap rejects null keys and values with NullPointerException.
        EXPIRES.put(key, System.currentTimeMillis() + seconds * 1000L);
        VALUES.put(key, value);
    }

    public static void remove(String key) {
        VALUES.remove(key);
        EXPIRES.remove(key);
    }
}
