/*
 * Tree node for data-lock periods: a suffix added to a budget period number, a bit mask of the
 * months the node covers, and child nodes that callers fill.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据锁定的期间树节点：全年、季度、月
 */
public class BgmdDataLockPeriodTreeNode {

    /** 节点在预算期间编码中的后缀，如 ".Q1"、".M01"，全年为空串 */
    private final String realNumber;

    /** 节点包含的月份的锁定位（第 n 月为 1 << (n - 1)） */
    private final int periods;

    private final List<BgmdDataLockPeriodTreeNode> children = new ArrayList<>(4);

    public BgmdDataLockPeriodTreeNode(String realNumber, int periods) {
        this.realNumber = realNumber;
        this.periods = periods;
    }

    public String getRealNumber() {
        return realNumber;
    }

    /**
     * Boxed to Integer, matching the parameter type of BgmdDataLockUtils.checkLock.
     */
    public Integer getPeriods() {
        return periods;
    }

    public List<BgmdDataLockPeriodTreeNode> getChildren() {
        return children;
    }
}
