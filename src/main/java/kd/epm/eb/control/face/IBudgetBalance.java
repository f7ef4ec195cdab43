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
}
