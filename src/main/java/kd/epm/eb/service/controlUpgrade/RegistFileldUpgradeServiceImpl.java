package kd.epm.eb.service.controlUpgrade;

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

/**
 * Upgrade step that fills fbill in t_eb_conbizregdata with the t_eb_structofbill fid whose number
 * equals the row's FFIELDTABLE.
 */
public class RegistFileldUpgradeServiceImpl implements IUpgradeService {

    public static final String esc = "ESC";
    public static final String exp = "exp";
    public static final String tra = "tra";
    public static final String em = "em";
    public static final String dailyapplybill = "er_dailyapplybill";
    public static final String dailyloanbill = "er_dailyloanbill";
    public static final String dailyreimbursebill = "er_dailyreimbursebill";
    public static final String tripreqbill = "er_tripreqbill";
    public static final String tripreimbursebill = "er_tripreimbursebill";
    public static final String publicreimbursebill = "er_publicreimbursebill";
    public static final String expensesharebill = "er_expensesharebill";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        updateParentId(result);

        return result;
    }

    /**
     * 获取预置编码对应的业务单据结构数据
     * @return 单据编码->单据fid
     */
    private Map<String, Long> getStructOfBill() {
        Map<String, Long> result = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        String fields = "fid,fnumber";
        // One quoted placeholder per constant. A new constant needs both a %s and an argument: a
        // missing argument throws, and an extra one is silently dropped.
        String billTypeStr = String.format("'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'", esc, exp, tra, em,
                dailyapplybill, dailyloanbill, dailyreimbursebill, tripreqbill, tripreimbursebill, publicreimbursebill, expensesharebill);
        String whereStr = " where fnumber in (" + billTypeStr + ") ";
        sb.append("select ").append(fields).append(" from t_eb_structofbill ").append(whereStr);
        try (DataSet ds = DB.queryDataSet("RegistFileldUpgradeServiceImpl_getStructOfBill", DBRoute.of("epm"), sb.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // If a number appears on more than one row, the fid of the last row read is kept.
                result.put(row.getString("fnumber"), row.getLong("fid"));
            }
        }
        return result;
    }

    /**
     * 按单据表名回填业务单据注册数据中的单据fid
     * @param result 升级输出结果
     */
    public void updateParentId(UpgradeResult result) {
        try (TXHandle tx = TX.requiresNew("RegistFileldUpgradeServiceImpl")) {

            try {
                Map<String, Long> structOfBillMap = getStructOfBill();
                List<Object[]> batchParams = new ArrayList<>();

                // A bill is queued only when its parent category (exp or tra) was also found.
                // er_expensesharebill is tied to exp here. A missing entry just skips that bill.
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(dailyapplybill)) {
                    // Element order follows the placeholders: the fid binds to fbill, the table
                    // name to FFIELDTABLE.
                    Object[] param = new Object[]{structOfBillMap.get(dailyapplybill), dailyapplybill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(dailyloanbill)) {
                    Object[] param = new Object[]{structOfBillMap.get(dailyloanbill), dailyloanbill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(dailyreimbursebill)) {
                    Object[] param = new Object[]{structOfBillMap.get(dailyreimbursebill), dailyreimbursebill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(tra) && structOfBillMap.containsKey(tripreqbill)) {
                    Object[] param = new Object[]{structOfBillMap.get(tripreqbill), tripreqbill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(tra) && structOfBillMap.containsKey(tripreimbursebill)) {
                    Object[] param = new Object[]{structOfBillMap.get(tripreimbursebill), tripreimbursebill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(publicreimbursebill)) {
                    Object[] param = new Object[]{structOfBillMap.get(publicreimbursebill), publicreimbursebill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(expensesharebill)) {
                    Object[] param = new Object[]{structOfBillMap.get(expensesharebill), expensesharebill};
                    batchParams.add(param);
                }
                // Rows whose FFIELDTABLE matches none of the queued names are left unchanged.
                // Running the step again writes the same values.
                String baseUpdateSql2 = "update t_eb_conbizregdata set fbill= ? where FFIELDTABLE = ? ";
                DB.executeBatch(DBRoute.of("epm"), baseUpdateSql2, batchParams);

                result.setSuccess(true);
            } catch (Exception e) {
                // Only this requiresNew transaction rolls back. The exception is not rethrown: the
                // caller learns of it only through the result's log and error info, one stack
                // frame per CRLF line.
                tx.markRollback();
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
            }
        }
    }
}
