/*
 * Two storage types, each exposing the text code that getOIndex returns.
 */
package kd.epm.eb.common.enums;

/**
 * 成员存储类型（成员表 fstoragetype 的取值）
 */
public enum StorageTypeEnum {

    /** 非共享（存储）成员 */
    UNSHARE("1"),
    /** 共享成员 */
    SHARE("3");

    private final String oIndex;

    StorageTypeEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }
}
