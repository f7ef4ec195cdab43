/*
 * Holds the member-source codes as strings; only the preset source, code "1", is defined, read
 * through getIndex.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员来源（成员表 fmembersource 的取值）
 */
public enum MemberSourceEnum {

    /** 系统预置（由旧字段 fissysmember = 1 而来） */
    PRESET("1");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
