package kd.epm.eb.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 公式计算服务：业务规则公式、聚合
 */
public interface CalcService {

    /**
     * 按业务规则计算
     *
     * @param modelId   体系 id
     * @param bizruleId 业务规则 id
     * @param calcRange 计算范围：维度编码 -> 成员编码
     */
    void calcFormula(Long modelId, List<Long> bizruleId, Map<String, Set<String>> calcRange);

    /**
     * 先算模板的账户公式（执行类型：2 总是，保存时 1，否则 0），再聚合
     *
     * @param cubeNumber  立方体编码
     * @param templateId  模板 id
     * @param isSave      是否保存时计算
     * @param calcParams  范围：维度编码 -> 成员编码
     */
    void calcAggrageAndFormula(Long modelId, String cubeNumber, Long templateId, boolean isSave, Map<String, Set<String>> calcParams);

    /**
     * 聚合：范围内明细数据按成员树汇总到上级并存入立方体
     *
     * @param cubeNumber 立方体编码
     * @param calcParams 范围：维度编码 -> 成员编码
     */
    void calcAggrage(Long modelId, String cubeNumber, Map<String, Set<String>> calcParams);
}
