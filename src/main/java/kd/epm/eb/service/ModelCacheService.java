package kd.epm.eb.service;

import java.util.Set;

/**
 * 模型缓存微服务：供其他应用按范围取维度成员
 */
public interface ModelCacheService {

    /**
     * 按维度编码、成员编码和范围（RangeEnum 的值）取成员编码集合，没有成员时返回 null
     */
    Set<String> getMemberByRange(String dimNum, String number, int range, long modelid);
}
