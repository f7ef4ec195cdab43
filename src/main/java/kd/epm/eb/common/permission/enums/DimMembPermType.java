/*
 * Defines member permission kinds as single bits inside one byte permission value. It tests and
 * sets those bits.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 维度成员权限类型：每种权限占权限值（byte）的一位
 */
public enum DimMembPermType {

    /** 可读 */
    READ((byte) 1),
    /** 可写 */
    WRITE((byte) 2),
    /** 可授权 */
    GIVE((byte) 4),
    /** 可管理 */
    MANAGER((byte) 8),
    /** 数据权限延伸至下级成员 */
    DATAPERMEXTENDS((byte) 16);

    private final byte bit;

    DimMembPermType(byte bit) {
        this.bit = bit;
    }

    /**
     * 权限值中是否有本权限
     */
    public boolean hasPerm(byte permVal) {
        // For a permVal of 5 (READ plus GIVE), READ.hasPerm gives true and WRITE.hasPerm gives
        // false.
        return (permVal & bit) != 0;
    }

    /**
     * 在权限值中设置（has 为 true）或去掉本权限，返回新权限值
     */
    public byte setPermValue(byte permVal, boolean has) {
        // The input is never changed. WRITE.setPermValue(5, true) returns 7, and
        // READ.setPermValue(5, false) returns 4.
        return (byte) (has ? permVal | bit : permVal & ~bit);
    }
}
