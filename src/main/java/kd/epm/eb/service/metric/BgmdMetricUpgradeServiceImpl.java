/*
 * Fills the usage column of t_eb_structofmetric: rows whose fuse holds a single space get the
 * Prepare usage index. It runs in its own new transaction on the epm route and succeeds without
 * change when the table is absent. On error it marks rollback and returns only the exception
 * message.
 */
package kd.epm.eb.service.metric;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;

public class BgmdMetricUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        TXHandle h = TX.requiresNew("BgmdMetricUpgradeServiceImpl");
        try {
            // 数据库配置route
            DBRoute EPM_ROUTE = DBRoute.of("epm");
            boolean existTable = DB.exitsTable(EPM_ROUTE, "t_eb_structofmetric");
            if (!existTable) {
                result.setSuccess(true);
                result.setLog("table t_eb_structofmetric does't exist, so don't need upgrade.");
                return result;
            }

            StringBuilder sb = new StringBuilder();
            // The enum index is written as a quoted string value. Only rows equal to one blank are
            // touched, so a rerun leaves rows already set unchanged.
            sb.append("update t_eb_structofmetric set fuse='").append(MetricUseEnum.Prepare.getIndex()).append("'");
            sb.append(" where fuse=' '");
            DB.update(EPM_ROUTE, sb.toString());

            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            h.markRollback();
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            return result;
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

}
