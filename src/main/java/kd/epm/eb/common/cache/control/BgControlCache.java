/*
 * Holds per-process centralized control organization entries keyed by model id in a concurrent
 * map; clearCentralized drops one model's entry.
 */
package kd.epm.eb.common.cache.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 预算控制缓存
 */
public final class BgControlCache {

    /** 模型id -> 集中管控组织（本进程缓存） */
    private static final Map<Long, Object> CENTRALIZED = new ConcurrentHashMap<>(16);

    private BgControlCache() {
    }

    /**
     * 清除模型的集中管控组织缓存
     */
    public static void clearCentralized(Long modelId) {
        CENTRALIZED.remove(modelId);
    }
}
