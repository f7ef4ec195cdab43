/*
 * In a new transaction, saves the write-off columns for WriteoffSchemePlugin.BILLUPDAGRADESCHEME
 * and then the preset write-off schemes. Any Throwable rolls both back and reports its message as
 * error info with success false.
 */
package kd.epm.eb.service.controlUpgrade;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.formplugin.control.controlprocess.replace.WriteoffSchemePlugin;

/**
 * 冲销方案升级
 */
public class WriteOffSchemeUpgradeImpl  implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 保存预置的冲销方案
        try(TXHandle tx = TX.requiresNew("writeOffscheme")){
            try {
                WriteoffSchemePlugin.saveWriteOffCol(WriteoffSchemePlugin.BILLUPDAGRADESCHEME);
                WriteoffSchemePlugin.savePresetScheme();
                result.setSuccess(true);
            } catch (Throwable ex) {
                tx.markRollback();
                result.setErrorInfo(ex.getMessage());
                result.setSuccess(false);
            }
        }

        return result;
    }
}
