package kd.epm.eb.service.olap;

import java.util.Map;

import kd.epm.eb.common.openapi.entity.EBApiResult;

/**
 * 提供给第三方的多维数据查询微服务（BudgetMemberOlapNewApi 的结果）
 */
public interface TPBudgetMemberOlapApiService {

    /** 不按成员权限查询 */
    EBApiResult queryOlapApi(Map<String, Object> params);

    /** 按当前用户的成员权限查询 */
    EBApiResult queryOlapApiByPerm(Map<String, Object> params);

    /** 不按成员权限查询，成员编码 * 表示维度的全部明细成员 */
    EBApiResult queryOlapSpecificSymbol(Map<String, Object> params);
}
