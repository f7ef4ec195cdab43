/*
 * Cleans up t_eb_membpermrecord in one transaction. It first deletes main rows that have no detail
 * rows. It then keeps one main row per model, dimension, user, business-model and permission-group
 * key and deletes the others along with their details. Failures are returned as text instead of
 * being thrown.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * 整理旧的成员权限记录：
 * 1. 没有明细的主记录删除；
 * 2. 同一用户在同一模型、维度、业务模型、权限分组上有多条主记录的，保留最近修改的一条，其余连同明细删除。
 */
public final class PermUpdateUtil {

    private static final PermUpdateUtil INSTANCE = new PermUpdateUtil();

    private PermUpdateUtil() {
    }

    public static PermUpdateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 返回执行信息，失败时含 "failed"
     */
    public String update() {
        try (TXHandle tx = TX.required("PermUpdateUtil")) {
            try {
                // This runs first, so records without details never count toward the duplicate
                // step.
                int emptyCount = DB.update(BgFormConstant.DBROUTE, "delete from t_eb_membpermrecord where not exists"
                        + " (select 1 from t_eb_membpermrecorddetail d where d.fid = t_eb_membpermrecord.fid)");

                Set<String> keys = new HashSet<>(16);
                List<Object[]> toDel = new ArrayList<>(16);
                // Newest first, with ties broken by the larger fid. The first row seen for a key
                // is therefore the one that is kept.
                String sql = "select fid,fmodelid,fdimensionid,fuserid,fbizctrlrangeid,fpermgroup from t_eb_membpermrecord"
                        + " order by fmodifytime desc,fid desc";
                try (DataSet dataSet = DB.queryDataSet("getOldPermRecords", BgFormConstant.DBROUTE, sql)) {
                    for (Row row : dataSet) {
                        String key = row.getLong("fmodelid") + "_" + row.getLong("fdimensionid") + "_" + row.getLong("fuserid")
                                + "_" + row.getLong("fbizctrlrangeid") + "_" + row.getString("fpermgroup");
                        // add returns false for a key seen before. For example, rows with fid 9
                        // and fid 4 share a key and fid 9 was modified later. Fid 9 is kept and
                        // fid 4 is queued for deletion.
                        if (!keys.add(key)) {
                            toDel.add(new Object[]{row.getLong("fid")});
                        }
                    }
                }
                // Details are removed before their main rows, using the same fid list.
                DB.executeBatch(BgFormConstant.DBROUTE, "delete from t_eb_membpermrecorddetail where fid = ?", toDel);
                DB.executeBatch(BgFormConstant.DBROUTE, "delete from t_eb_membpermrecord where fid = ?", toDel);
                return "update old member perm success: " + emptyCount + " empty records, " + toDel.size() + " repeated records deleted";
            } catch (Exception e) {
                tx.markRollback();
                return "update old member perm failed: " + CommonServiceHelper.getStackTraceStr(e);
            }
        }
    }
}
