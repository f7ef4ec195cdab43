/*
 * Per-cell reasons attached to a control result, each pairing a lowercase code with a Chinese
 * display alias.
 */
package kd.epm.eb.control.eums;

/**
 * 预算控制结果的原因（每个预算单元格一条）
 */
public enum ControlCauseEnum {

    /** 余额足够 */
    PASS("pass", "余额充足"),
    /** 超预算且刚性控制：不允许超出 */
    BYOND("beyond", "超出预算余额"),
    /** 超预算但柔性控制：允许超出 */
    PERMIT("permit", "超出预算余额，允许超出"),
    /** 不在任何控制规则的范围内 */
    NORULE("norule", "无控制规则");

    /**
     * Code from getNumber; BYOND's code is "beyond", the same string ControlResultEnum.BEYOND
     * uses.
     */
    private final String number;

    private final String alias;

    ControlCauseEnum(String number, String alias) {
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
