/*
 * Mutable holder behind IControlParameter; getCalcParameter returns null until setCalcParameter is
 * called.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IControlParameter;

/**
 * 控制与余额查询的参数
 */
public class ControlParameter implements IControlParameter {

    private CalcMemberParameter calcParameter;

    /**
     * Defaults to true, so isQueryCentralized reports true unless setQueryCentralized(false) is
     * called.
     */
    private boolean queryCentralized = true;

    @Override
    public void setCalcParameter(CalcMemberParameter calcParameter) {
        this.calcParameter = calcParameter;
    }

    @Override
    public CalcMemberParameter getCalcParameter() {
        return calcParameter;
    }

    @Override
    public void setQueryCentralized(boolean queryCentralized) {
        this.queryCentralized = queryCentralized;
    }

    @Override
    public boolean isQueryCentralized() {
        return queryCentralized;
    }
}
