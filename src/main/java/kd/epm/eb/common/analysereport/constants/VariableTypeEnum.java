/*
 * Analysis-report variable types, each with a code and the entity it is stored in;
 * getVariableTypeByNumber maps a stored code back to its type.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 分析报告变量类型：编码及变量所属的表单
 */
public enum VariableTypeEnum {

    DIMGROUP("1", "eb_dimcombinationentity"),
    JUDGECONDITION("2", "eb_judgecondition");

    private final String number;

    private final String metadata;

    VariableTypeEnum(String number, String metadata) {
        this.number = number;
        this.metadata = metadata;
    }

    public String getMetadata() {
        return metadata;
    }

    public static VariableTypeEnum getVariableTypeByNumber(String number) {
        for (VariableTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        // An unknown or null code gives null, so callers must check the result.
        return null;
    }
}
