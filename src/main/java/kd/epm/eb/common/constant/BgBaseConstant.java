/*
 * Holds shared database routes; the epm route is the one passed to DB by the queries and updates
 * in this code.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 预算基础常量
 */
public final class BgBaseConstant {

    /** 预算（EPM）库路由 */
    public static final DBRoute epm = DBRoute.of("epm");

    /** 合并（BCM）库路由 */
    public static final DBRoute bcm = DBRoute.of("bcm");

    private BgBaseConstant() {
    }
}
