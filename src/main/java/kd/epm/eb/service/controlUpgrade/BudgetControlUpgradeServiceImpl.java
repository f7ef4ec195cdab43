package kd.epm.eb.service.controlUpgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;

/**
 * Upgrade hook that runs before the SQL scripts. It copies each model's reduce-occupation flags
 * into a parameter setting row under the budget-control parameter tree node.
 */
public class BudgetControlUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(BudgetControlUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(TXHandle tx = TX.requiresNew("BudgetControlUpgradeServiceImpl")){
            try {
                log.info("budget-control-update begin");
                // If no tree row has the budget-control code, nodeId stays 0 and the rows are
                // inserted under node 0. If several rows match, the last one read is used.
                Long nodeId = getNodeId();
                log.info("budget-control-update nodeId=" + nodeId);
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("insert into t_eb_param_setting(fid,fnodeid,fmodelid,fparams,fcreatedate,fmodifydate) values (?,?,?,?,?,?)");

                List<Object[]> sqlParams = new ArrayList<>(16);
                Map<Long, String> paramMap = getReduceOccupation();
                log.info("budget-control-update paramMap size={}", paramMap.size());
                for (Map.Entry<Long, String> entry : paramMap.entrySet()) {
                    Long modelId = entry.getKey();
                    String paramJson = entry.getValue();
                    // Each row gets its own timestamp, and its create and modify dates are equal.
                    Date date = new Date();
                    sqlParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), nodeId, modelId,paramJson, date, date});
                }
                log.info("budget-control-update sqlParams size={}", sqlParams.size());
                // Skips the batch call when every model already has a setting or there is no
                // source row.
                if (!sqlParams.isEmpty()) {
                    DB.executeBatch(BgBaseConstant.epm, insertSql.toString(), sqlParams);
                }
                result.setSuccess(true);
                log.info("budget-control-update end");
            }catch (Throwable e){
                log.error(e);
                // Any failure rolls back the whole insert, so no model is half-migrated. The error
                // is returned in the result instead of being thrown.
                tx.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }

    /**
     * Reads only rows with fbussinessmodelid = 0. A model that already has a budget-control
     * setting is skipped, so running this again adds no duplicates.
     */
    private Map<Long, String> getReduceOccupation () {
        Map<Long, String> paramMap = new HashMap<>(16);
        String sql = "select fmodelid, freduceadjust, freduceredistribute from t_eb_reduce_occupation where fbussinessmodelid = 0";
        try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("fmodelid");
                if (checkParamExist(modelId)) {
                    continue;
                }
                // Only the string "1" counts as true, and null or any other value gives false. For
                // example, flags "1" and "0" give reduce_adjust true and reduce_redistribute
                // false.
                boolean reduceAdjust = "1".equals(row.getString("freduceadjust"));
                boolean reduceRedistribute = "1".equals(row.getString("freduceredistribute"));
                Map<String, Boolean> reduceMap = new HashMap<>(2);
                reduceMap.put("reduce_adjust", reduceAdjust);
                reduceMap.put("reduce_redistribute", reduceRedistribute);
                String paramJson = SerializationUtils.toJsonString(reduceMap);
                // If one model id appears twice, the later row replaces the earlier JSON.
                paramMap.put(modelId, paramJson);
            }
        }
        return paramMap;
    }

    /**
     * True when a setting row for the model hangs under a tree node carrying the budget-control
     * code.
     */
    private boolean checkParamExist(Long modelId) {
        String sql = "select ps.fid from t_eb_param_setting ps, t_eb_param_tree pt where ps.fnodeid=pt.fid and ps.fmodelid = ? and pt.fcode = ?";
        DataSet dataSet = DB.queryDataSet("BudgetControlUpgradeImpl.checkParamExist", DBRoute.of("epm"), sql, new Object[]{modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode()});
        return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
    }

    private Long getNodeId() {
        Long nodeId = 0L;
        String sql = "select fid from t_eb_param_tree where fcode = ?";
        try (DataSet ds = DB.queryDataSet("BudgetControlUpgradeImpl.getNodeId", BgBaseConstant.epm, sql, new Object[]{ParamTreeTypeEnum.BUDGET_CONTROL.getCode()})) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                nodeId = row.getLong("fid");
            }
        }
        return nodeId;
    }
}
