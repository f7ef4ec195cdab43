/*
 * Adds no state or behaviour to ControlParam; queryMemberBalance creates cells of this type.
 */
package kd.epm.eb.control.impl.model;

import java.util.Map;

/**
 * 预算余额：一个预算单元格（成员组合）及其预算、占用、执行数，带单据上取出的属性值（查询余额、按单据查预算维度时返回）
 */
public class BudgetBalance extends ControlParam {

    public BudgetBalance(Long modelId, Long bizModelId, Map<String, String> members) {
        super(modelId, bizModelId, members);
    }
}
