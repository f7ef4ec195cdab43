/*
 * Reads and writes model-level permission rows in t_perm_userperm. A row ties a user id (fuserid)
 * to a model id (forgid) under the DIM_EPM_MODEL dimension type. The class is a stateless
 * singleton whose methods run SQL directly on the epm route. Granting can first clear the users
 * that are not in the list, then inserts only the users that are not yet present.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 模型权限：用户在模型上的权限记录（t_perm_userperm，维度类型 DIM_EPM_MODEL，组织列为模型id）。
 * 模型权限与应用无关，同一条记录供模型所在的各应用（appNum / reportType）使用。
 */
public final class EBPermissionUtils {

    /** 模型权限的维度类型 */
    private static final String DIM_TYPE = "DIM_EPM_MODEL";

    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    private EBPermissionUtils() {
    }

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Delegates with null appNum and reportType.
     */
    public void addPermByUser(Long modelId, List<Long> userIds, boolean hasClearPerm) {
        addPermByUser(modelId, userIds, null, null, hasClearPerm);
    }

    public void addPermByUser(Long modelId, List<Long> userIds, String appNum, boolean hasClearPerm) {
        addPermByUser(modelId, userIds, appNum, null, hasClearPerm);
    }

    /**
     * 为用户授予模型权限，已有权限的用户不重复授予；hasClearPerm 时先清除模型上其他用户的权限，使模型权限用户正好为 userIds
     */
    public void addPermByUser(Long modelId, List<Long> userIds, String appNum, String reportType, boolean hasClearPerm) {
        // Only a null list returns early. An empty list with hasClearPerm deletes every user's
        // permission on the model, because no "not in" clause is added, and then inserts nothing.
        if (modelId == null || modelId == 0L || userIds == null) {
            return;
        }
        // The delete and the insert share one transaction. markRollback on any runtime failure
        // undoes both, so the users are never left cleared but not re-added.
        try (TXHandle tx = TX.required("EBPermissionUtils.addPermByUser")) {
            try {
                if (hasClearPerm) {
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("delete from t_perm_userperm where fdimtype = ? and forgid = ?", DIM_TYPE, modelId);
                    if (!userIds.isEmpty()) {
                        sql.append(" and not");
                        sql.appendIn("fuserid", userIds);
                    }
                    DB.execute(BgBaseConstant.epm, sql);
                }
                // Existing users are read after the optional delete, so they reflect the rows that
                // remain.
                Set<Long> existUsers = new HashSet<>(16);
                try (DataSet ds = DB.queryDataSet("EBPermissionUtils.queryUserPerm", BgBaseConstant.epm,
                        "select fuserid from t_perm_userperm where fdimtype = ? and forgid = ?", new Object[]{DIM_TYPE, modelId})) {
                    for (Row row : ds) {
                        existUsers.add(row.getLong("fuserid"));
                    }
                }
                List<Object[]> params = new ArrayList<>(userIds.size());
                for (Long userId : userIds) {
                    // existUsers.add also drops duplicates inside userIds. Null and 0 ids are
                    // skipped. For example, with userIds [5, 5, 7] and 7 already stored, exactly
                    // one row is inserted, for user 5.
                    if (userId != null && userId != 0L && existUsers.add(userId)) {
                        // Rows are stored with fincludesuborg 0, and each gets a newly generated
                        // string id.
                        params.add(new Object[]{DB.genStringId("t_perm_userperm"), userId, modelId, 0, DIM_TYPE});
                    }
                }
                DB.executeBatch(BgBaseConstant.epm,
                        "insert into t_perm_userperm(fid, fuserid, forgid, fincludesuborg, fdimtype) values (?,?,?,?,?)", params);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** 删除用户的模型权限，返回删除的记录数 */
    public int delPermNyUser(Long modelId, List<Long> userIds) {
        // With no model or no users, no SQL runs and 0 is returned.
        if (modelId == null || userIds == null || userIds.isEmpty()) {
            return 0;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_perm_userperm where fdimtype = ? and forgid = ? and", DIM_TYPE, modelId);
        sql.appendIn("fuserid", userIds);
        return DB.update(BgBaseConstant.epm, sql.getSQL(), sql.getParams());
    }

    /** 用户是否有模型权限 */
    public boolean hasPerm(Long modelId, Long userId) {
        // True as soon as the query returns a row, regardless of how many matching rows exist.
        return DB.query(BgBaseConstant.epm, "select 1 from t_perm_userperm where fdimtype = ? and forgid = ? and fuserid = ?",
                new Object[]{DIM_TYPE, modelId, userId}, rs -> rs.next());
    }
}
