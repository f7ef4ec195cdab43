/*
 * Defines the metric use codes as strings; only the prepare use, with code "1", exists here.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量的用途（t_eb_structofmetric.fuse）
 */
public enum MetricUseEnum {

    /** 编制 */
    Prepare("1");

    private final String index;

    MetricUseEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
