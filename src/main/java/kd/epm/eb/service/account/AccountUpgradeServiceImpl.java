/*
 * Upgrade step that, inside a required transaction, rewrites the aggregation operator faggoprt of
 * every t_eb_structofaccount row from '3' to '1'.
 */
package kd.epm.eb.service.account;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 升级科目数据：汇总符由3更新为1
 */
public class AccountUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.required("AccountUpgradeServiceImpl")) {
            try {
                update();
                result.setSuccess(true);
            } catch (Exception e) {
                // Any failure marks the transaction for rollback so the update is not committed,
                // and reports the exception message as the log and its stack frames, one per
                // CRLF-terminated line, as the error info.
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
        return result;
    }

    private void update() {
        String updateSql = "update t_eb_structofaccount set faggoprt = '1' where faggoprt = '3'";
        // Rows already at '1' or holding other values are untouched, so running the step again
        // changes nothing.
        DB.execute(BgBaseConstant.epm, updateSql);
    }
}
