/*
 * Holds one cell's control verdict: the cause, the cell itself as its balance, the request amount
 * and the rule id. getMessage builds the text that ControlResult.toMap and
 * BgControlUtils.getControlMessage use.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * 一个预算单元格的控制判断
 */
public class ResultCause implements IResultCause {

    private final ControlCauseEnum cause;

    private final ControlParam balance;

    private final BigDecimal amount;

    private final Long ruleId;

    public ResultCause(ControlCauseEnum cause, ControlParam balance, BigDecimal amount, Long ruleId) {
        this.cause = cause;
        this.balance = balance;
        this.amount = amount;
        // A null rule id is stored as 0.
        this.ruleId = ruleId == null ? 0L : ruleId;
    }

    @Override
    public ControlCauseEnum getCause() {
        return cause;
    }

    @Override
    public IBudgetBalance getBalance() {
        return balance;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public Long getRuleId() {
        return ruleId;
    }

    @Override
    public String getMessage() {
        // Uses the dimension:member form of the key, and toPlainString avoids exponent notation.
        // For example, members {Account:A1, Entity:E1}, amount 100 and balance 40 give
        // "Account:A1;Entity:E1 <alias>: amount=100, balance=40".
        return balance.getMemberKeyByBudget(false) + " " + cause.getAlias() + ": amount=" + amount.toPlainString()
                + ", balance=" + balance.getBalance().toPlainString();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
