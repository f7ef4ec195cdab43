/*
 * An upgrade step implementing IUpgradeService whose beforeExecuteSqlWithResult does no work and
 * returns a freshly created UpgradeResult with its default settings.
 */
package kd.epm.eb.service.memberQuote;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class MemberTemplateQuoteUpdateServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(MemberTemplateQuoteUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        UpgradeResult result = new UpgradeResult();
        return result;
    }
}
