/*
 * Each control granularity has a one-character numeric code and a display name, returned as is.
 * There is no lookup by code.
 */
package kd.epm.eb.common.enums;

/**
 * 预算控制组（控制期间粒度）类型：查询余额时允许的控制方式
 */
public enum BgControlSettingTypeEnum {

    MONTH("1", "月"),
    QUARTER("2", "季"),
    HALFYEAR("3", "半年"),
    YEAR("4", "年"),
    MONTH_BY_YEAR_CURR_GROSS("5", "按年累计到当月");

    private final String number;

    private final String name;

    BgControlSettingTypeEnum(String number, String name) {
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
