/*
 * Writes the sequence that SysDimensionEnum gives for each system dimension into fdseq of the
 * t_eb_dimension rows with that number, inside one new transaction. When the table is absent it
 * reports failure with a log message and writes nothing. Any exception marks the transaction for
 * rollback, so the earlier updates in the loop are undone.
 */
package kd.epm.eb.service.dimension;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class DimensionUpgradeServiceImpl  implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (final TXHandle tx = TX.requiresNew("dimensionSeqUpdate")) {
            try {
                if (DB.exitsTable(DBRoute.of("epm"), "t_eb_dimension")) {
                    // One update runs per enum constant, so a constant whose number has no row
                    // changes nothing.
                    for (SysDimensionEnum value : SysDimensionEnum.values()) {
                        executeSql(value.getNumber(), value.getDseq());
                    }
                    result.setSuccess(Boolean.TRUE);
                } else {
                    result.setSuccess(Boolean.FALSE);
                    result.setLog("table t_eb_dimension  does't exist, so don't need upgrade.");
                }
            } catch (Exception ex) {
                result.setSuccess(Boolean.FALSE);
                result.setLog(ex.getMessage());
                tx.markRollback();
            }
        }
        return result;
    }

    private void executeSql(String number, int seq) {
        // Matches on number alone, so every model's dimension with that number gets the same
        // fdseq.
        String sql = "update t_eb_dimension set fdseq = " + seq + " where fnumber = '" + number + "'";
        DB.execute(DBRoute.of("epm"), sql);
    }

}
