/*
 * Maps member range constants to integer codes and back. getRangeByVal scans all six in order, so
 * 40 gives SONS_INCLUDE and 20 gives null.
 */
package kd.epm.eb.common.enums;

/**
 * 成员范围
 */
public enum RangeEnum {

    /** 仅本身 */
    ONLY(10),
    /** 直接下级（不含本身） */
    SONS_EXCLUDE(30),
    /** 本身及直接下级 */
    SONS_INCLUDE(40),
    /** 全部明细下级（叶子，不含本身；本身为叶子时为本身） */
    ALL_DETAIL(50),
    /** 全部下级（不含本身） */
    ALL_EXCLUDE(90),
    /** 本身及全部下级 */
    ALL_INCLUDE(100);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** 按范围值取范围，未知值返回 null */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }
}
