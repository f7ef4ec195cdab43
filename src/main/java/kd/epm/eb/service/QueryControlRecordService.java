package kd.epm.eb.service;

import java.util.Map;

/**
 * 预算控制记录查询微服务
 */
public interface QueryControlRecordService {

    /** 按条件查询模型（业务模型）的控制记录，答 JSON 数组；失败时答错误信息 */
    String queryBgControlRecord(Map<String, Object> valueMap, Long modelId, Long bussinessModeId);
}
