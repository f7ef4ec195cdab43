/*
 * The three overall outcomes of a control request, each with a code and a Chinese alias; NOCONTROL
 * has no counterpart among the per-cell causes.
 */
package kd.epm.eb.control.eums;

/**
 * 预算控制结果
 */
public enum ControlResultEnum {

    /** 通过：余额足够或不受控，已占用 */
    PASS("pass", "通过"),
    /** 超预算：刚性控制时拒绝且未占用；柔性控制时允许超出并已占用 */
    BEYOND("beyond", "超预算"),
    /** 单据未登记控制过程，不做控制 */
    NOCONTROL("nocontrol", "不控制");

    /**
     * Code from getNumber; PASS and BEYOND use the same codes as the matching ControlCauseEnum
     * constants.
     */
    private final String number;

    private final String alias;

    ControlResultEnum(String number, String alias) {
        this.number = number;
        this.alias = alias;
    }

    public String getNumber() {
        return number;
    }

    public String getAlias() {
        return alias;
    }
}
