/*
 * Codes for how a dimension in a combination gets its value: "1" for a fixed member, "2" for a
 * parameter.
 */
package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组合中维度的取值类型：指定成员或参数
 */
public enum DimMemberTypeEnum {

    MEMBER("1"),
    PARAM("2");

    private final String index;

    DimMemberTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
