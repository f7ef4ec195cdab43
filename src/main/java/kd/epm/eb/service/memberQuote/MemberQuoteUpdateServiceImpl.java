/*
 * An upgrade step implementing IUpgradeService that rebuilds member references through
 * QuoteUpgradeService. It records begin and end markers in a LogStats object, which the upgrade
 * call receives and can also write to. Any exception is logged and turned into a failed
 * UpgradeResult carrying the stack trace, so the error is reported to the caller instead of
 * thrown.
 */
package kd.epm.eb.service.memberQuote;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.business.quote.QuoteUpgradeService;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogStats;

public class MemberQuoteUpdateServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(MemberQuoteUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        UpgradeResult result = new UpgradeResult();
        LogStats stats = new LogStats("budget-upgrade-log:");
        stats.addInfo("begin-upgrade-member-quote.");

        try
        {
            //更新成员引用
            QuoteUpgradeService.get().updateMemberQuote(stats);

            stats.addInfo("end-upgrade-member-quote.");
            // On success only the log text is set; setSuccess is called only in the failure
            // branch.
            result.setLog("member-quote-upgrade-success.");
        }
        catch (Exception ex)
        {
            log.error("MemberQuoteUpdateServiceImpl-error:",ex);
            result.setSuccess(false);
            result.setErrorInfo(CommonServiceHelper.getStackTraceStr(ex));
        }
        return result;
    }
}
