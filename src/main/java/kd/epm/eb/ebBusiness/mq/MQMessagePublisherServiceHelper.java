/*
 * Clears caches locally in the current process when a clear-all message for a cache type is
 * published; no message is sent anywhere else.
 */
package kd.epm.eb.ebBusiness.mq;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;

/**
 * 缓存清除消息的发布：本模块只在一个进程中运行，消息即在本进程清除该类型的缓存
 */
public final class MQMessagePublisherServiceHelper {

    private static final Log log = LogFactory.getLog(MQMessagePublisherServiceHelper.class);

    private MQMessagePublisherServiceHelper() {
    }

    /** 清除该类型的全部缓存 */
    public static void publishClearAllCacheByType(CacheTypeEnum type) {
        if (type == null) {
            return;
        }
        // Only DimMemberCache clears anything: the model cache context and the scenario-version
        // cache. A null type returns before logging, and any other type is only logged.
        switch (type) {
            case DimMemberCache:
                ModelCacheContext.remove();
                CacheServiceHelper.clearCacheByScenVer();
                break;
            default:
                break;
        }
        log.info("clear all cache of type " + type);
    }
}
