/*
 * Stand-in for the Cosmic platform (kd.bos): the factory of the platform's caches. The platform's distributed cache
 * (a Redis the cluster shares) is not here: one process serves the module, so each region is a map in this process.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    /** The factory of the caches shared by all sessions. */
    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The cache of the region, one per region name, created on first use. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
