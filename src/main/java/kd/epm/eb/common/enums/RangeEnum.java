package kd.epm.eb.common.enums;

/**
 * 成员范围
 */
public enum RangeEnum {

    /** 全部下级（不含本身） */
    ALL_EXCLUDE(90);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
