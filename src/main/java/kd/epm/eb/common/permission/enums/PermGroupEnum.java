/*
 * Separates data permissions from management permissions.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 权限分组：数据权限与管理权限分别记录
 */
public enum PermGroupEnum {

    DATA("1"),
    MANAGER("2");

    /**
     * This is the code that MembPermRecordUtil writes to the fpermgroup column.
     */
    private final String value;

    PermGroupEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
