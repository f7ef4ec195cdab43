/*
 * Raises localized budget-control business errors.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 预算控制的异常
 */
public final class ControlException {

    private ControlException() {
    }

    /** 单据未在预算控制中注册默认的业务属性（组织、业务日期、金额） */
    public static void notDefaultBizProp(String entityNumber) {
        // Always throws and never returns normally.
        throw new KDBizException(ResManager.loadResFormat("单据%1未注册默认的业务属性（组织、业务日期、金额）。",
                "ControlException_0", "epm-eb-common", entityNumber));
    }
}
