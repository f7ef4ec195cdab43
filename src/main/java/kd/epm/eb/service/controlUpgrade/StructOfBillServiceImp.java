/*
 * Presets bill-structure records during an upgrade when none of six fixed expense bill numbers
 * exist yet. beforeExecuteSqlWithResult creates an UpgradeResult and hands it to updateParentId.
 * updateParentId opens a new transaction and queries t_eb_structofbill for those numbers through
 * getStructOfBill. If nothing comes back, it calls BillListUtil.presetField and queries again. Any
 * exception marks the transaction for rollback and writes the message and stack trace onto the
 * result.
 */
package kd.epm.eb.service.controlUpgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.business.billlist.BillListUtil;

public class StructOfBillServiceImp implements IUpgradeService {

    /**
     * These six constants are the fnumber values that getStructOfBill looks for.
     */
    public static final String dailyapplybill = "er_dailyapplybill";
    public static final String dailyloanbill = "er_dailyloanbill";
    public static final String dailyreimbursebill = "er_dailyreimbursebill";
    public static final String tripreqbill = "er_tripreqbill";
    public static final String tripreimbursebill = "er_tripreimbursebill";
    public static final String publicreimbursebill = "er_publicreimbursebill";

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
        // Each number is quoted and comma-joined so the six form one SQL IN list, e.g.
        // 'er_dailyapplybill','er_dailyloanbill',... up to 'er_publicreimbursebill'.
        String billTypeStr = String.format("'%s','%s','%s','%s','%s','%s'",
                dailyapplybill, dailyloanbill, dailyreimbursebill, tripreqbill, tripreimbursebill, publicreimbursebill);
        String whereStr = " where fnumber in (" + billTypeStr + ") ";
        sb.append("select ").append(fields).append(" from t_eb_structofbill ").append(whereStr);
        try (DataSet ds = DB.queryDataSet("StructOfBillServiceImp_getStructOfBill", DBRoute.of("epm"), sb.toString(), null)) {
            // Rows are keyed by fnumber, so if two rows share a number, the one read later
            // replaces the earlier fid in the map.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                result.put(row.getString("fnumber"), row.getLong("fid"));
            }
        }
        return result;
    }

    /**
     * 预置单据结构不存在时执行预置
     * @param result 升级输出结果
     */
    public void updateParentId(UpgradeResult result) {
        // requiresNew gives the check and the preset their own transaction, apart from any
        // caller's, and the handle is closed when the block ends.
        try (TXHandle tx = TX.requiresNew("StructOfBillServiceImp")) {

            try {
                Map<String, Long> structOfBillMap = getStructOfBill();
                // Presetting runs only when none of the six numbers is found; if even one exists,
                // presetField is not called.
                if (structOfBillMap.isEmpty()) {
                    // 预置单据结构后重新查询
                    BillListUtil.presetField();
                    structOfBillMap = getStructOfBill();
                }

                result.setSuccess(true);
            } catch (Exception e) {
                // Marking rollback here keeps a preset that failed part way from being kept
                // together with the failure result.
                tx.markRollback();
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                // The stack frames are joined with CRLF into errorInfo, while only the exception
                // message goes into the log.
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
            }
        }
    }
}
