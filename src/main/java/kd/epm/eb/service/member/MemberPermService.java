package kd.epm.eb.service.member;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * 成员权限微服务
 */
public interface MemberPermService {

    /**
     * 查询当前用户在体系、业务模型下某维度有权限的成员
     * @param params modelNumber 体系编码，businessModelNumber 业务模型编码，dimNumber 维度编码，permType 权限类型（"2" 可写，其他可读）
     */
    ApiResult queryMemberPerm(Map<String, Object> params);
}
