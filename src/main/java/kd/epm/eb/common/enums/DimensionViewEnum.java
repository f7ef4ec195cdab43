/*
 * Lists the system dimensions that get a base view, with the view number and name for each. getAll
 * and getAllNumber return them in declaration order.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 系统维度的基准视图（t_eb_dimensionview 中 fsource = '1' 的视图）：维度编码、视图编码、视图名称。
 * 视图编码为空的维度按“维度简码 + 001”生成视图编码。
 */
public enum DimensionViewEnum {

    ENTITYVIEW("Entity", "E001", "组织基准视图"),
    ACCOUNTVIEW("Account", "A001", "科目基准视图"),
    CTVIEW("ChangeType", "CT001", "变动类型基准视图"),
    TRAILVIEW("AuditTrail", "AT001", "审计线索基准视图"),
    /**
     * Metric is the only constant with an empty view number and name.
     */
    METRICVIEW("Metric", "", "");

    private final String dimensionNumber;

    private final String number;

    private final String name;

    DimensionViewEnum(String dimensionNumber, String number, String name) {
        this.dimensionNumber = dimensionNumber;
        this.number = number;
        this.name = name;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static List<DimensionViewEnum> getAll() {
        return Arrays.asList(values());
    }

    /** 需要基准视图的系统维度编码 */
    public static List<String> getAllNumber() {
        // Sized to the constant count. The list includes Metric even though its view number is
        // empty.
        List<String> numbers = new ArrayList<>(values().length);
        for (DimensionViewEnum value : values()) {
            numbers.add(value.dimensionNumber);
        }
        return numbers;
    }
}
