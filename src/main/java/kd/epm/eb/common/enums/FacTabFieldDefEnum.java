package kd.epm.eb.common.enums;

/**
 * 事实表（立方体）的度量字段
 */
public enum FacTabFieldDefEnum {

    /** 金额 */
    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    /** 度量名称 */
    public String getField() {
        // The upper-case column name "FMONEY".
        return field;
    }
}
