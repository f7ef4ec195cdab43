/*
 * Runs the dimension-matching rule bill upgrade once per environment inside a new transaction,
 * using a record stored under the dimmateruleupgradeflag key to tell whether it has already run.
 */
package kd.epm.eb.service.upgrade;

import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.control.dimmaterule.DimmateruleUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 升级维度匹配规则单据，每个环境只执行一次
 */
public class DimmateRuleUpgradeImpl  implements IUpgradeService {
    private final static Log log = LogFactory.getLog(DimmateRuleUpgradeImpl.class);
    private static final String EXCUTEFLAG = "dimmateruleupgradeflag";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew puts the rule upgrade and the flag record in one transaction, separate from
        // any caller's transaction, so a failure rolls back both together.
        try (TXHandle tx = TX.requiresNew("ControlTypeUserDefinedDimUpgrade")){
            try {
                // 检查当前环境是否已经执行这个升级服务
                if (!UpdateRecordHelper.isUpdated(EXCUTEFLAG)) {
                    // 升级规则单据
                    DimmateruleUtils.getInstance().ruleBillUpgrade(null);

                    //标记当前环境已经升级
                    UpdateRecordHelper.addRecord(EXCUTEFLAG, null, null, true);
                }
                // Success is also reported when the flag shows the upgrade has already run.
                result.setSuccess(true);
                result.setLog("dimmaterule-upgrade-success");
            } catch (Throwable ex) {
                log.info("dimmaterule-upgrade-error:", ex);
                log.info("dimmaterule-upgrade-error:", Arrays.toString(ex.getStackTrace()));
                result.setLog("dimmaterule-upgrade-error");
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                tx.markRollback();
            }
        }
        return result;
    }
}
