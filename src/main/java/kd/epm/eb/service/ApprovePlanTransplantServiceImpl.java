/*
 * Copies the value of column fcentralizedstatus into column fcentrastatus of t_eb_centralappplan,
 * as a step run before the upgrade SQL. beforeExecuteSqlWithResult works in a new transaction: it
 * first checks that the old column still exists, then consults the update record under PLANT_KEY
 * so the copy happens only once, and adds that record after copying. An exception marks the
 * transaction for rollback and returns a failed result with the message as log and the stack trace
 * as error info.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections.CollectionUtils;

public class ApprovePlanTransplantServiceImpl implements IUpgradeService {

    private final static DBRoute DB_EPM = DBRoute.of("epm");

    /**
     * Key under which the finished migration is recorded and checked, so a repeated upgrade skips
     * the copy.
     */
    private final static String PLANT_KEY = "ApprovePlanTransplantService";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("ApplicationScenarioUpgradeService");) {
            try {
                boolean needUpgrade = this.checkNeedUpgrade();
                // Both branches report success; only the log tells whether data was copied or the
                // record showed an earlier run.
                if (needUpgrade) {
                    if (!UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                        this.transplantData();
                        UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);
                        result.setLog("t_eb_centralappplan transplant success.");
                    } else {
                        result.setLog("this script had invoke.");
                    }
                    result.setSuccess(true);
                    return result;
                }
                result.setSuccess(true);
                result.setLog("table t_eb_centralappplan don't need transplant.");
            } catch (Exception e) {
                result.setSuccess(false);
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

    private void transplantData() {
        // 将 fcentralizedstatus 去除首尾空格后迁移到 fcentrastatus
        String sql = "select fid,fcentralizedstatus from t_eb_centralappplan";
        List<Object[]> paramList = new ArrayList<>(10);
        // The callback fills paramList as it reads and its return value is not used; each array
        // holds the status first and the id second, matching the placeholders of plantSql.
        DB.query(DB_EPM, sql, rs -> {
            while (rs.next()) {
                Object[] param = new Object[2];
                param[0] = rs.getString("fcentralizedstatus").trim();
                param[1] = rs.getLong("fid");
                paramList.add(param);
            }
            return paramList;
        });
        String plantSql = "update t_eb_centralappplan set fcentrastatus = ? where fid = ?";
        if (CollectionUtils.isNotEmpty(paramList)) {
            DB.executeBatch(DB_EPM, plantSql, paramList);
        }
    }

    // 只需要是否存在该字段
    private boolean checkNeedUpgrade() {
        List<String> columns = DB.getColumnNames(DB_EPM,"t_eb_centralappplan");
        for(String columnName : columns) {
            if("fcentralizedstatus".equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }
}
