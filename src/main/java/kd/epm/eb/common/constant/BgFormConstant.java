/*
 * Holds one database route, built from the same name "epm" as BgBaseConstant.epm.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 预算表单常量
 */
public final class BgFormConstant {

    /** 预算（EPM）库路由 */
    public static final DBRoute DBROUTE = DBRoute.of("epm");

    private BgFormConstant() {
    }
}
