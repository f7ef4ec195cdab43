/*
 * Preset application scenarios, each with a number, a name and a preset flag; getAll lists them in
 * declaration order.
 */
package kd.epm.eb.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 预置应用场景（t_eb_applicationscenario），每个模型一套
 */
public enum ApplicationScenarioEnum {

    /** 预算编制 */
    PREPARE("001", "预算编制", "1"),
    /** 预算控制 */
    CONTROL("002", "预算控制", "1");

    private final String number;

    private final String name;

    /** 是否系统预置：1 是 */
    private final String isSysPreset;

    ApplicationScenarioEnum(String number, String name, String isSysPreset) {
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

    public static List<ApplicationScenarioEnum> getAll() {
        // Arrays.asList over a fresh values() array gives a fixed-size list whose changes never
        // affect the enum.
        return Arrays.asList(values());
    }
}
