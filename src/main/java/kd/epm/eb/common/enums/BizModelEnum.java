/*
 * Defines the one preset business model, with a number, a name and a preset flag, each read
 * through a getter.
 */
package kd.epm.eb.common.enums;

/**
 * 预置业务模型（t_eb_businessmodel）
 */
public enum BizModelEnum {

    /** 年度预算 */
    AUNNALBUDGET("AunnalBudget", "年度预算", "1");

    private final String number;

    private final String name;

    /** 是否系统预置：1 是 */
    private final String isSysPreset;

    BizModelEnum(String number, String name, String isSysPreset) {
        this.number = number;
        this.name = name;
        this.isSysPreset = isSysPreset;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getIsSysPreset() {
        return isSysPreset;
    }
}
