/*
 * Renames members whose number occurs more than once within one model in any of the listed
 * dimension structure tables, adding a numeric suffix to each. beforeExecuteSqlWithResult first
 * checks that t_eb_model exists, then opens a new transaction and calls upgradeMembers.
 * upgradeMembers builds a duplicate-finding query for each table from getEbTableNames and passes
 * it to updateFnumberField, which renames the rows one at a time.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class BgmdRepeatMemberUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String logString = "BgmdRepeatMemberUpgradeServiceImpl";

        try (TXHandle tx = TX.requiresNew(logString)) {
            try {
                // Without t_eb_model there is nothing to upgrade, so the call reports success and
                // changes no data.
                if (!DB.exitsTable( DBRoute.of("epm"), "t_eb_model")) {
                    result.setSuccess(true);
                    result.setLog("table t_eb_model does't exist, so don't need upgrade.");
                } else {
                    upgradeMembers(result);
                    result.setSuccess(true);
                }
            } catch (Exception ex) {
                // Undoes renames already made in earlier tables. The message goes to the log and
                // the stack trace to errorInfo.
                tx.markRollback();
                result.setSuccess(false);

                StackTraceElement[] arr = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }

                result.setErrorInfo(sb.toString());
                result.setLog(ex.getMessage());
            }
        }
        return result;

    }

    //模型内的成员编码重复问题
    private List<String> getEbTableNames() {
        // Tables are processed in this order. Each needs fid, fnumber and FModelID columns for the
        // query built in upgradeMembers.
        List<String> tableNames = new ArrayList<>(16);
        //Dimension
        tableNames.add("t_eb_structofdatetype");
        tableNames.add("t_eb_StructOfVersion");
        tableNames.add("t_eb_StructOfCurrency");
        tableNames.add("t_eb_structofmetric");
        tableNames.add("t_eb_StructOfEnt");
        tableNames.add("t_eb_StructOfAccount");
        tableNames.add("t_eb_StructOfFY");
        tableNames.add("t_eb_StructOfPeriod");
        tableNames.add("t_eb_StructOfAuditTrial");

        tableNames.add("t_eb_structofchangetype");
        tableNames.add("t_eb_structoficentity");
        tableNames.add("t_eb_structofdefined");
        return tableNames;
    }



    private void upgradeMembers(UpgradeResult result) throws Exception {
        DBRoute EPM_ROUTE = DBRoute.of("epm");
        List<String> tableNames = getEbTableNames();
        StringBuilder sqls = new StringBuilder();

        for (String tableName : tableNames) {
            // The builder is reused, so it is cleared before each table's query. The join returns
            // every row of a duplicated number within a model, the first occurrence included, so
            // all of them get renamed.
            sqls.setLength(0);
            sqls.append("select t1.fid,t1.fnumber from ").append(tableName).append(" t1 join (select FModelID,fnumber from ")
                    .append(tableName).append(" group by FModelID,fnumber having count(fid) >1) t2 on t1.FModelID=t2.FModelID and t1.fnumber=t2.fnumber");
            updateFnumberField(EPM_ROUTE, sqls, tableName);
        }
    }

    private void updateFnumberField(DBRoute EPM_ROUTE, StringBuilder sqls, String tableName) {
        try (DataSet ds = DB.queryDataSet("", EPM_ROUTE, sqls.toString(), null)) {
            // Counts are keyed by number only, across all models in this table's result. If models
            // M1 and M2 each have two rows numbered X, those rows become X_1, X_2, X_3 and X_4.
            // The query has no ORDER BY, so which row gets which suffix follows the order the
            // database returns.
            Map<String, Integer> repeatTimes = new HashMap<>(16);
            StringBuilder sb = new StringBuilder();
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // sb holds the new, suffixed member number
                sb.setLength(0);
                sb.append(row.getString("fnumber"));
                if (repeatTimes.get(row.getString("fnumber")) == null) {
                    sb.append("_1");
                    repeatTimes.put(row.getString("fnumber"), 1);
                } else {
                    sb.append("_").append(repeatTimes.get(row.getString("fnumber")) + 1);
                    repeatTimes.put(row.getString("fnumber"), repeatTimes.get(row.getString("fnumber")) + 1);
                }
                // Each rename is a separate update by fid, run inside the caller's transaction.
                DB.update(EPM_ROUTE, "update " + tableName + " set fnumber=? where fid=?",
                        new Object[]{sb.toString(), row.getLong("fid")});
            }
        }
    }
}
