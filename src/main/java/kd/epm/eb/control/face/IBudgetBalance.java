package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;

/**
 * 一个预算单元格（成员组合）的余额：预算数 - 占用数 - 执行数
 */
public interface IBudgetBalance {

    /** 预算数 */
    BigDecimal getBudget();

    /** 占用数 */
    BigDecimal getOccupation();

    /** 执行数 */
    BigDecimal getActual();

    /** 余额 */
    BigDecimal getBalance();

    /** 单元格的期间成员（EB 模型为 Period，其他为 BudgetPeriod）；byBudget 为 false 时取请求的成员 */
    Member getPeriod(boolean byBudget);

    /** 模型 */
    BizModel getBizModel();

    /** 维度编码 -> 成员编码，以及 budget、occupation、actual、balance */
    Map<String, Object> toMap();

    /** 维度的成员：byBudget 为真时取单元格（预算）的，否则取请求的 */
    kd.epm.eb.common.model.Member getMember(boolean byBudget, String dimNumber);

    /** 科目成员：byBudget 为真时取单元格（预算）的，否则取请求的 */
    kd.epm.eb.common.model.Member getAccount(boolean byBudget);

    /** 组织成员：byBudget 为真时取单元格（预算）的，否则取请求的 */
    kd.epm.eb.common.model.Member getOrgUnit(boolean byBudget);

    /** 设置请求（单据）上的成员，按成员所在的维度 */
    void setReqMember(kd.epm.eb.common.model.Member member);
}
