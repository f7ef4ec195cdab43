/*
 * Checks how many models getAllBgmModelIdSet returns and, when there are more than 50, logs a
 * message asking for a manual upgrade; it never performs the upgrade itself. Every path without an
 * exception reports success, and an exception reports failure with the throwable text.
 */
package kd.epm.eb.service.newreport;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessUpgradeService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表流程升级
 *
 */
public class ReportProcessNewServiceImpl implements IUpgradeService {

	private static final Log log = LogFactory.getLog(ReportProcessNewServiceImpl.class);

	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Set before the checks so that each early return reports success.
		result.setSuccess(true);
		try {
			/*
			 * 体系数量超过50时提示手动升级
			 */
			Set<Long> allBgmModelIdSet = ReportProcessUpgradeService.getInstance().getAllBgmModelIdSet();
			if (CollectionUtils.isEmpty(allBgmModelIdSet)) {
				return result;
			} else {
				// For example, 50 models return silently, while 51 add the manual-upgrade message
				// and still report success.
				if (allBgmModelIdSet.size() <= 50) {
					return result;
				} else {
					result.setLog(
							ResManager.loadKDString("超过50个体系的环境请执行手动升级。", "", "", new Object[0]));
					return result;
				}
			}
		} catch (Exception exception) {
			result.setSuccess(false);
			result.setErrorInfo(ThrowableHelper.toString(exception));
			log.error(exception);
			return result;
		}
	}

}
