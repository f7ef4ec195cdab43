/*
 * Each tip type has a numeric text code and a display name that is returned as is, without a
 * localization lookup.
 */
package kd.epm.eb.common.enums;

/**
 * 预算控制提示信息类型
 */
public enum ControlMessageTypeEnum {

    BEYOND_BUDGET_TIP("1", "超预算提示"),
    NO_BUDGET_TIP("2", "无预算提示"),
    BALANCE_TIP("3", "余额提示");

    private final String number;

    private final String name;

    ControlMessageTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
