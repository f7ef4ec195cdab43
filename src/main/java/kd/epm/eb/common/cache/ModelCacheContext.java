/*
 * Keeps one model cache helper per model id in a process-wide concurrent map. getOrCreate builds
 * the helper, which reads the database, on first request; removeModel and remove drop entries so
 * the next request loads again.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模型缓存入口：按模型id取缓存，首次使用时从库中加载
 */
public final class ModelCacheContext {

    private static final Map<Long, IModelCacheHelper> CACHE = new ConcurrentHashMap<>(16);

    private ModelCacheContext() {
    }

    /** 取模型缓存，模型不存在时抛出异常 */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        // A missing model makes the helper constructor throw, and computeIfAbsent then stores
        // nothing, so a later call tries the load again.
        return CACHE.computeIfAbsent(modelId, ModelCacheHelper::new);
    }

    /** 取模型缓存，reload 为 true 时先丢弃旧缓存重新加载 */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean reload) {
        if (reload) {
            removeModel(modelId);
        }
        return getOrCreate(modelId);
    }

    /** 丢弃一个模型的缓存 */
    public static void removeModel(Long modelId) {
        CACHE.remove(modelId);
    }

    /** 丢弃全部模型缓存 */
    public static void remove() {
        CACHE.clear();
    }
}
