/*
 * Settings for a control or balance query: a member-combination query parameter and a flag for
 * centralized (归口) balances.
 */
package kd.epm.eb.control.face;

import kd.epm.eb.control.impl.CalcMemberParameter;

/**
 * 控制与余额查询的参数
 */
public interface IControlParameter {

    /** 按成员组合查询余额的参数 */
    void setCalcParameter(CalcMemberParameter calcParameter);

    CalcMemberParameter getCalcParameter();

    /** 是否查询归口（集中）控制的余额 */
    void setQueryCentralized(boolean queryCentralized);

    boolean isQueryCentralized();
}
