/*
 * Upgrade step that adds a first-level root row to every source-0 view of each report-type-'7'
 * model's Entity dimension that has none yet, all inside one new transaction.
 * beforeExecuteSqlWithResult checks the three tables, loads model ids, and calls insertEntityRoot.
 * insertEntityRoot maps models to Entity dimension ids with getDimensionId, groups the dimensions'
 * views by model with queryViewId, and calls beginInsert once per model. beginInsert drops views
 * that already have a level-1 row, looks up the model's entity root with getEntityRootId, and
 * batch-inserts the rest. Any exception marks the transaction for rollback and reports failure.
 */
package kd.epm.eb.service.viewmember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 为根节点为空的存量视图添加根节点数据
 */
public class ViewRootMemberServiceImpl implements IUpgradeService {
    /**
     * 获取维度id
     */
    private Map<Long, Long> getDimensionId(List<Long> modelIds) {
        // Ids are joined into a comma list that is inlined into the SQL, e.g. [101, 102] gives
        // "101,102"; an empty list returns an empty map so no "in ()" is ever built.
        StringBuilder modelStr = new StringBuilder();
        for (Long aLong : modelIds) {
            modelStr.append(aLong).append(',');
        }
        if (modelStr.length() < 1) {
            return new HashMap<>(16);
        }
        modelStr.deleteCharAt(modelStr.length() - 1);
        StringBuilder sql = new StringBuilder();
        Map<Long, Long> dimensionIds = new HashMap<>(16);
        sql.append(" select fid,fmodelid from t_eb_dimension where fnumber='Entity' and fmodelid ").append(" in (").append(modelStr).append(')');
        try (DataSet ds = DB.queryDataSet("queryEntity", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long dimId = row.getLong("fid");
                Long modelId = row.getLong("fmodelid");
                // Keyed by model, so each model keeps one Entity dimension id; a later row for the
                // same model overwrites an earlier one.
                dimensionIds.put(modelId, dimId);
            }
        }
        return dimensionIds;
    }

    /**
     * 模型id和实体维度id进行数据插入
     */
    private void insertEntityRoot(List<Long> modelIds) {
        Map<Long, Long> dimIds = getDimensionId(modelIds);
        if (dimIds == null || dimIds.size() == 0) {
            return;
        }
        // The map values are dimension ids, which is what queryViewId filters on.
        List<Long> viewIds = new ArrayList<>(dimIds.values());
        Map<Long, Set<Long>> viewIdMap = queryViewId(viewIds);
        if (viewIdMap == null || viewIdMap.size() == 0) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> entry : viewIdMap.entrySet()) {
            Long modelId = entry.getKey();
            Set<Long> views = entry.getValue();
            // The views come grouped by the view row's model id, and that key picks this model's
            // Entity dimension id from the first query.
            Long dimId = dimIds.get(modelId);
            beginInsert(modelId, views, dimId);
        }
    }

    private void beginInsert(Long modelId, Set<Long> viewIds, Long dimensionId) {
        StringBuilder viewstr = new StringBuilder();
        for (Long aLong : viewIds) {
            viewstr.append(aLong).append(',');
        }
        if (viewstr.length() < 1) {
            return;
        }
        viewstr.deleteCharAt(viewstr.length() - 1);
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct fviewid from t_eb_membersaveselect where fcurlevel=1 and fviewid in ( ")
                .append(viewstr).append(')');
        try (DataSet ds = DB.queryDataSet("querySaveSelect", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // Removing views that already have a level-1 row mutates the set held in
                // viewIdMap, so only views lacking a root row are left.
                Long hasFirstLevelView = row.getLong("fviewid");
                viewIds.remove(hasFirstLevelView);
            }
        }
        if (viewIds.size() == 0) {
            // 所有视图都已经有第一层数据
            return;
        }
        //模型实体维度的根节点id
        Long entityId = getEntityRootId(modelId);
        if (entityId == null) {
            return;
        }
        List<Object[]> objs = new ArrayList<>(16);
        // range为0,层级为1,source为1
        long[] longIds = GlobalIdUtil.genGlobalLongIds(viewIds.size());
        int i = 0;
        for (Long viewId : viewIds) {
            // Values follow the insert column order: fid, frange, fcurlevel, fsource, fviewid,
            // fmemberid (the entity root), fdimensionid.
            Object[] obj = new Object[]{longIds[i], 0, 1, 1, viewId, entityId, dimensionId};
            objs.add(obj);
            i++;
        }
        if (objs.size() == 0) {
            return;
        }
        String insertSql = "insert into t_eb_membersaveselect(fid,frange,fcurlevel,fsource,fviewid,fmemberid,fdimensionid) values(?,?,?,?,?,?,?)";
        try {
            DB.executeBatch(DBRoute.of("epm"), insertSql, objs);
        } catch (Exception e) {
            // 插入失败时抛出,由外层回滚
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 给定模型id获取实体维度的根节点id
     */
    private Long getEntityRootId(Long modelId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select fid from t_eb_structofent where fnumber='Entity' and fmodelid =").append(modelId);
        try (DataSet ds = DB.queryDataSet("queryEntityRoot", DBRoute.of("epm"), sql.toString(), null)) {
            if (ds == null) {
                return null;
            }
            while (ds.hasNext()) {
                Row row = ds.next();
                // Only the first matching row is used; returning inside the loop ends the query.
                return row.getLong("fid");
            }
        }
        return null;
    }

    /**
     * 给定实体维度id查询视图id
     */
    private Map<Long, Set<Long>> queryViewId(List<Long> dimIdList) {
        StringBuilder dimensionStr = new StringBuilder();
        for (Long aLong : dimIdList) {
            dimensionStr.append(aLong).append(',');
        }
        if (dimensionStr.length() < 1) {
            return new HashMap<>(16);
        }
        dimensionStr.deleteCharAt(dimensionStr.length() - 1);
        StringBuilder sql = new StringBuilder();
        Map<Long, Set<Long>> viewIdMap = new HashMap<>(16);
        // Only views with fsource=0 are collected, grouped into one id set per model.
        sql.append("select fid,fmodelid from t_eb_dimensionview where fsource=0").append(" and fdimensionid in (")
                .append(dimensionStr).append(')');
        try (DataSet ds = DB.queryDataSet("queryEntity", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                Long viewId = row.getLong("fid");
                if (viewIdMap.containsKey(modelId)) {
                    viewIdMap.get(modelId).add(viewId);
                } else {
                    Set<Long> viewSet = new HashSet<>(16);
                    viewSet.add(viewId);
                    viewIdMap.put(modelId, viewSet);
                }
            }
        }
        return viewIdMap;
    }

    /**
     * 获取存量业务模型
     */
    private List<Long> queryModelIds() {
        List<Long> modelIds = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("queryModel", DBRoute.of("epm"),
                "select fid from t_eb_model where freporttype='7'", null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                modelIds.add(row.getLong("fid"));
            }
        }
        return modelIds;
    }

    /**
     * Returns the first missing table name in the order checked, or an empty string when all three
     * exist.
     */
    private String checkTableExist() {
        // 检查对应的表是否存在
        if (!DB.exitsTable(DBRoute.of("epm"), "T_EB_VIEWMEMBER")) {
            return "T_EB_VIEWMEMBER";
        }
        if (!DB.exitsTable(DBRoute.of("epm"), "T_EB_STRUCTOFENT")) {
            return "T_EB_STRUCTOFENT";
        }
        if (!DB.exitsTable(DBRoute.of("epm"), "T_EB_MEMBERSAVESELECT")) {
            return "T_EB_MEMBERSAVESELECT";
        }
        return "";
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives the upgrade its own transaction, so inserts from several models commit
        // or roll back together.
        try (TXHandle tx = TX.requiresNew("BgmdViewMemberUpgrade")) {
            try {
                // 表检查
                String msg = checkTableExist();
                // A missing table is reported as a failed result with a log message, and no query
                // or insert runs.
                if (!StringUtils.isEmpty(msg)) {
                    result.setSuccess(false);
                    result.setLog("table " + msg + " does't exist, so don't need upgrade.");
                    return result;
                }
                // 获取业务模型
                List<Long> modelIds = queryModelIds();
                if (modelIds == null || modelIds.size() == 0) {
                    // 从未有过业务模型,则不需要插入数据
                    result.setSuccess(true);
                    return result;
                }
                insertEntityRoot(modelIds);
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                // The stack trace is joined line by line with CRLF into errorInfo, while the log
                // holds only the exception message.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

}
