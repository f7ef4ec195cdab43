/*
 * Creates the default ShrekIdCodes, which carries only the given save log; stats may be null, as
 * ShrekIdCodes allows.
 */
package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.shrek.domain.ShrekIdCodes;
import kd.epm.eb.common.utils.LogStats;

/**
 * 保存数据时成员 id/编码的设置
 */
public final class ShrekIdCodeUtils {

    private ShrekIdCodeUtils() {
    }

    /** 默认设置：成员按编码传入，保存结果记入 stats */
    public static ShrekIdCodes getDefaultIdCodes(LogStats stats) {
        return new ShrekIdCodes(stats);
    }
}
