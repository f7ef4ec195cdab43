package kd.epm.eb.common.cache;

import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员权限帮助类
 */
public final class DimMembPermHelper {

    private DimMembPermHelper() {
    }

    /**
     * 旧权限类型转为新权限类型；无权限对应可读（升级时记为无可读权限）
     */
    public static DimMembPermType switchOldPermType(DataPermTypeEnum oldType) {
        switch (oldType) {
            case WRITE:
                return DimMembPermType.WRITE;
            case MANAGER:
                return DimMembPermType.MANAGER;
            default:
                return DimMembPermType.READ;
        }
    }
}
