/*
 * Adds a system preset application scenario numbered Target_sys to each model of report type 7
 * that lacks one, as a step run before the upgrade SQL. beforeExecuteSqlWithResult opens its own
 * new transaction, asks checkNeedPreSet for the model ids still missing the scenario, and passes
 * them to perSetApplicationScenario for one batch insert. Any exception marks the transaction for
 * rollback so none of the inserts stay, and returns a failed result with the message as log and
 * the stack trace as error info.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;

public class ApplicationScenarioUpgradeServiceImpl implements IUpgradeService {

    private final static DBRoute DB_EPM = DBRoute.of("epm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("ApplicationScenarioUpgradeService");) {
            try {
                // The query already leaves out models that have a Target_sys row, so running this
                // step again inserts only for models still missing it.
                List<Long> needPreSetModeIds = this.checkNeedPreSet();
                if (!CollectionUtils.isEmpty(needPreSetModeIds)) {
                    this.perSetApplicationScenario(needPreSetModeIds);
                    result.setSuccess(true);
                    return result;
                }
                // The explanatory log is set only when nothing had to be inserted; the insert path
                // above returns success with no log.
                result.setSuccess(true);
                result.setLog("all model has Target_sys application scenario, so don't need preset.");
            } catch (Exception e) {
                result.setSuccess(false);
                // Each stack frame goes on its own CRLF-ended line, so the full trace is kept in
                // the error info apart from the message in the log.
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

    private void perSetApplicationScenario(List<Long> needPreSetModeIds) {
        if (CollectionUtils.isEmpty(needPreSetModeIds)) {
            return;
        }
        // Seven placeholders carry id, modifier, creator, both timestamps, model and name; number,
        // preset flag and description are fixed literals, so every inserted row is a system preset
        // Target_sys scenario.
        StringBuilder sql = new StringBuilder("insert into t_eb_applicationscenario (fid,fmodifierid,fcreatorid,fcreatetime,fmodifytime,fmodelid,fname,fnumber,fissyspreset,fdescription)")
                .append(" values ").append("(?,?,?,?,?,?,?,'Target_sys','1','sys')");
        String name = ResManager.loadKDString("目标测算", "ApplicationScenarioUpgradeServiceImpl_0", "epm-eb-mservice");
        List<Object[]> paramList = new ArrayList<>(needPreSetModeIds.size());
        // For example, two missing models give two parameter arrays, each with its own new global
        // id and the same localized name, sent in a single batch.
        for (Long modelId : needPreSetModeIds) {
            Object[] param = new Object[7];
            long id = GlobalIdUtil.genGlobalLongId();
            param[0] = id;
            param[1] = UserUtils.getUserId();
            param[2] = UserUtils.getUserId();
            param[3] = TimeServiceHelper.now();
            param[4] = TimeServiceHelper.now();
            param[5] = modelId;
            param[6] = name;
            paramList.add(param);
        }
        if (CollectionUtils.isNotEmpty(paramList)) {
            DB.executeBatch(DB_EPM, sql.toString(), paramList);
        }
    }

    private List<Long> checkNeedPreSet() {
        String sql = "select distinct fid from t_eb_model  where freporttype = '7' " +
                " and fid not in (select distinct fmodelid from t_eb_applicationscenario where fnumber = 'Target_sys')";
        List<Long> modelIds = new ArrayList<>(10);
        try (DataSet ds = DB.queryDataSet("queryId", DB_EPM, sql);) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long fid = row.getLong("fid");
                modelIds.add(fid);
            }
        }
        return modelIds;
    }
}
