/*
 * Bill operations are keyed either by entity number, bill id and operation key, or by a loaded
 * DynamicObject with an operation key. Balance queries take either a bill or a model id with a
 * list of member maps, optionally narrowed by business model, by types or by a query-rule flag.
 * The per-organisation getters each answer one boolean, and getControlParam answers an array of
 * booleans in one call.
 */
package kd.epm.eb.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算控制微服务：业务单据的预算请求、归还、关闭、反关闭、释放，余额查询与控制参数
 */
public interface BgControlService {

    Object requestBudget(String entityNumber, String bizId, String operationKey);

    Object requestBudget(String entityNumber, String bizId, String operationKey, boolean isToJson);

    Object requestBudget(DynamicObject bizObj, String operationKey);

    /**
     * Same inputs as requestBudget with a bill object, plus an upstream id string.
     */
    Object requestBudget1(DynamicObject bizObj, String operationKey, String upstreamId);

    Object specialBudget(DynamicObject bizObj, String operation);

    void returnBudget(String entityNumber, String bizId, String operationKey);

    String queryBalance(DynamicObject bizObj);

    String queryBalance(String entityNumber, String bizId);

    String queryMemBalance(Long modelId, List<Map<String, String>> members);

    String queryMemBalance(Long modelId, List<Map<String, String>> members, Long bussinessModelId);

    String queryMemberBalance(Long modelId, List<Map<String, String>> members, Boolean hasSetQueryRule);

    String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types);

    String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bussinessModelId);

    String queryBalanceWithoutCentralized(Long modelId, List<Map<String, String>> members, Collection<String> types, Boolean hasSetQueryRule);

    /**
     * Two forms: one for a whole model, and one narrowed to a single dimension id within that
     * model.
     */
    void clearCentralizedCache(Long modelId);

    void clearCentralizedCache(Long modelId, Long dimensionId);

    void closeBudget(String entityNumber, String bizId, String operationKey);

    void reopenBudget(String entityNumber, String bizId, String operation);

    boolean isControl(String entityNumber, Long orgUnitId);

    boolean isShowBalance(String entityNumber, Long orgUnitId);

    boolean isShowCheckMemPermission(String entityNumber, Long orgUnitId);

    boolean isShowBeyondMessage(String entityNumber, Long orgUnitId);

    boolean[] getControlParam(String entityNumber, Long orgUnitId);

    JSONObject isBeyond(DynamicObject[] bizObjs, String operationKey);

    String checkOperation(String entityNumber);

    /**
     * Unlike the other bill operations, release is narrowed by an entry id instead of an operation
     * key.
     */
    void releaseBudget(String entityNumber, String bizId, String entryId);
}
