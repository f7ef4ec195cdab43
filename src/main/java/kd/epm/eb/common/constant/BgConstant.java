package kd.epm.eb.common.constant;

/**
 * 预算常量
 */
public final class BgConstant {

    /** 真值的文本形式（如 OLAP 请求属性 IGNORE_SAVE 的取值） */
    public static final String TRUE_STR = "true";

    /**
     * Holds constants only. The private constructor stops instances.
     */
    private BgConstant() {
    }
}
