/*
 * Keeps a process-local concurrent map for scenario and version member caching and lets callers
 * empty it.
 */
package kd.epm.eb.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存服务帮助类
 */
public final class CacheServiceHelper {

    /** 情景、版本成员缓存（本进程缓存） */
    private static final Map<String, Object> SCEN_VER = new ConcurrentHashMap<>(16);

    private CacheServiceHelper() {
    }

    /**
     * 清除情景、版本成员缓存
     */
    public static void clearCacheByScenVer() {
        SCEN_VER.clear();
    }
}
