/*
 * Hook run before the upgrade SQL. It only builds and returns a new UpgradeResult, with no query
 * or data change.
 */
package kd.epm.eb.service.modelUpgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class BgmdDataPermUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        return result;
    }
}
