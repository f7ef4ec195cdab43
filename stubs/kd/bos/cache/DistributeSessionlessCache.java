/*
 * Stand-in for the Cosmic platform (kd.bos): a cache region shared by all sessions (on the platform a distributed
 * cache); here texts by key in a map of this process (see CacheFactory).
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The value of the key, or null. */
    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
