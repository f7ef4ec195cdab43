package kd.epm.eb.common.enums;

/**
 * 成员汇总符（成员表 faggoprt 的取值：1 加、2 减、3 不参与汇总）
 */
public enum AggOprtEnum {

    /** 不参与上级汇总 */
    SKIP("3");

    /**
     * Stored as the text "3", so compare it as a string.
     */
    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    /** 存入成员表的取值 */
    public String getSign() {
        return sign;
    }
}
