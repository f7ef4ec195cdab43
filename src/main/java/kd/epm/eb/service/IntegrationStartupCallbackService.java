package kd.epm.eb.service;

import java.util.Map;

/**
 * 集成云任务结束时的回调
 */
public interface IntegrationStartupCallbackService {

    /** 集成任务成功：callbackMap 带回集成的数据 */
    Object successCallback(Map<String, Object> callbackMap) throws Exception;

    /** 集成任务失败 */
    Object failedCallback(Map<String, Object> callbackMap) throws Exception;
}
