/*
 * Bumps a dimension's version number in the database after its members change.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 立方体（模型）相关操作
 */
public final class CubeUtils {

    private CubeUtils() {
    }

    /**
     * 维度成员变化后更新维度版本（t_eb_dimension.fversion 取新的全局 id，只增不减）
     *
     * @return 新版本号；维度不存在时为 0
     */
    public static long updateDimensionVersion(Long modelId, Long dimensionId) {
        // A fresh global id is taken before the update, so every call uses a new value even when
        // no row matches.
        long version = GlobalIdUtil.genGlobalLongId();
        int count = DB.update(BgBaseConstant.epm, "update t_eb_dimension set fversion = ? where fid = ? and fmodelid = ?",
                new Object[]{version, dimensionId, modelId});
        // Filtering on both ids means a dimension id paired with another model's id matches no row
        // and gives 0.
        return count > 0 ? version : 0L;
    }
}
