/*
 * One call takes a parameter map and answers a list of string-keyed maps.
 */
package kd.epm.eb.service.olap;

import java.util.List;
import java.util.Map;

/**
 * 按维度成员查询预算余额的微服务（BudgetMemberBalanceApi 的结果，成员转为 id、name、number）
 */
public interface TPBudgetMemberBalanceApiService {

    List<Map<String, Object>> queryBalanceApi(Map<String, Object> params);
}
