/*
 * Records a new member permission version per model, dimension and view in t_eb_membpermver. It
 * updates the existing row and inserts one when none was updated, then logs the change.
 */
package kd.epm.eb.common.cache;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 维度成员权限版本：维度（视图）成员变化后升级版本（t_eb_membpermver），按版本判断成员权限缓存是否过期
 */
public final class DimMembPermVerHelper {

    private static final Log log = LogFactory.getLog(DimMembPermVerHelper.class);

    private DimMembPermVerHelper() {
    }

    /**
     * 成员变化后升级维度的成员权限版本（新版本取新的全局 id，只增不减）
     *
     * @param viewId      成员变化的视图；为空或 0 表示维度成员本身变化
     * @param modelId     模型 id
     * @param dimensionId 维度 id
     * @param source      变化来源，记入版本记录与日志
     * @return 新版本号
     */
    public static long updateVer4MembChanged(Long viewId, Long modelId, Long dimensionId, String source) {
        // A null view is stored as 0, the key for changes to the dimension's own members.
        long view = viewId == null ? 0L : viewId;
        // The version is a fresh global id, and an inserted row gets a separate global id as its
        // fid.
        long version = GlobalIdUtil.genGlobalLongId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int count = DB.update(BgBaseConstant.epm, "update t_eb_membpermver set fversion = ?, fsource = ?, fmodifytime = ?"
                + " where fmodelid = ? and fdimensionid = ? and fviewid = ?", new Object[]{version, source, now, modelId, dimensionId, view});
        // No row was updated, so this model, dimension and view get their first version row.
        if (count == 0) {
            DB.execute(BgBaseConstant.epm, "insert into t_eb_membpermver (fid, fmodelid, fdimensionid, fviewid, fversion, fsource, fmodifytime)"
                    + " values (?,?,?,?,?,?,?)", new Object[]{GlobalIdUtil.genGlobalLongId(), modelId, dimensionId, view, version, source, now});
        }
        log.info("DimMembPermVerHelper-updateVer4MembChanged: model=" + modelId + ", dimension=" + dimensionId + ", view=" + view
                + ", version=" + version + ", source=" + source);
        return version;
    }
}
