/*
 * Records upgrade runs in t_eb_updaterecord and tells whether a given upgrade has already
 * succeeded.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 升级记录：记录某个升级已执行，并判断是否已执行过
 */
public final class UpdateRecordHelper {

    private UpdateRecordHelper() {
    }

    public static boolean isUpdated(String key) {
        // Only rows marked as success count, so a key whose runs all failed still reports false
        // and can run again.
        return DB.query(BgBaseConstant.epm, "select 1 from t_eb_updaterecord where fkey = ? and fsuccess = '1'",
                new Object[]{key}, rs -> rs.next());
    }

    /** 在独立事务中写入，外层回滚不影响记录 */
    public static void addRecord(String key, String log, String errorInfo, boolean success) {
        try (TXHandle tx = TX.requiresNew("UpdateRecordHelper")) {
            // Each call inserts a new row with a fresh id, so repeated runs of the same key leave
            // several rows.
            DB.execute(BgBaseConstant.epm,
                    "insert into t_eb_updaterecord(fid, fkey, flog, ferrorinfo, fsuccess, fcreatetime) values (?,?,?,?,?,?)",
                    new Object[]{GlobalIdUtil.genGlobalLongId(), key, log, errorInfo, success ? "1" : "0",
                            new java.sql.Timestamp(System.currentTimeMillis())});
        }
    }
}
