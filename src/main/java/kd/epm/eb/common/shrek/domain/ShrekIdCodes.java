/*
 * Wraps the LogStats of a data save; cube members are passed by number, so no id-to-number mapping
 * is kept.
 */
package kd.epm.eb.common.shrek.domain;

import kd.epm.eb.common.utils.LogStats;

/**
 * 保存数据时成员的标识方式：立方体按成员编码识别成员，不另设 id/编码对照，
 * 只带上保存过程的日志
 */
public class ShrekIdCodes {

    private final LogStats stats;

    public ShrekIdCodes(LogStats stats) {
        this.stats = stats;
    }

    /** 保存过程的日志，可为 null */
    public LogStats getStats() {
        return stats;
    }
}
