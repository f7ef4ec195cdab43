/*
 * One budget cell's verdict: the cause, the cell with its balance, the added amount, the rule id
 * and a message.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;

import kd.epm.eb.control.eums.ControlCauseEnum;

/**
 * 控制结果的原因：一个预算单元格的判断
 */
public interface IResultCause {

    ControlCauseEnum getCause();

    /** 单元格（成员组合）及其余额 */
    IBudgetBalance getBalance();

    /** 本次请求在该单元格新增的金额 */
    BigDecimal getAmount();

    /** 控制规则 id，无规则为 0 */
    Long getRuleId();

    /** 提示信息 */
    String getMessage();
}
