/*
 * Maps the integer permission values stored per record to constants and back.
 */
package kd.epm.eb.common.enums;

/**
 * 旧数据权限类型：t_eb_dataperm.fpermission 的取值
 */
public enum DataPermTypeEnum {

    /** 无权限 */
    NONE(0),
    /** 可读 */
    READ(1),
    /** 可写 */
    WRITE(2),
    /** 可管理 */
    MANAGER(3);

    private final int permNum;

    DataPermTypeEnum(int permNum) {
        this.permNum = permNum;
    }

    /**
     * 按权限值取类型，未知值返回 null
     */
    public static DataPermTypeEnum getPermTypeEnumByPermNum(int permNum) {
        // Checks each constant in order; for example, 2 gives WRITE and 5 gives null.
        for (DataPermTypeEnum type : values()) {
            if (type.permNum == permNum) {
                return type;
            }
        }
        return null;
    }
}
