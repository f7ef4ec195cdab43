/*
 * Runs the permission update as a pre-SQL upgrade step and stores its text report as the result
 * log; success is false whenever that report contains the word "failed".
 */
package kd.epm.eb.service.autoupdate;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.permission.PermUpdateUtil;

public class updateOldMPermService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String info = PermUpdateUtil.getInstance().update();
        if (info.contains("failed")) {
            result.setSuccess(false);
        } else {
            result.setSuccess(true);
        }
        result.setLog(info);
        return result;
    }

}
