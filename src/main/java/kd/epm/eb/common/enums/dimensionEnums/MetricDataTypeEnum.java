/*
 * Maps metric data types to their stored string codes; the codes are not contiguous, so
 * non-monetary is "5", not "3".
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量的数据类型（t_eb_structofmetric.fdatatype）
 */
public enum MetricDataTypeEnum {

    /** 货币 */
    CURRENCY("1"),
    /** 比率 */
    RATE("2"),
    /** 非货币数值 */
    NONMONETARY("5");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
