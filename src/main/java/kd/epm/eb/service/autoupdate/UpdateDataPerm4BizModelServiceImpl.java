/*
 * Runs the budget-model data-permission update as a pre-SQL upgrade step inside a required
 * transaction, and reports either success or the failure's message and stack trace through the
 * returned UpgradeResult.
 */
package kd.epm.eb.service.autoupdate;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.permission.BgmdDataPermUpdateUtil;

public class UpdateDataPerm4BizModelServiceImpl implements IUpgradeService {
	@Override
	
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
			  try (TXHandle tx  = TX.required("UpdateDataPerm4BizModelServiceImpl")){
				  try {
			    	  BgmdDataPermUpdateUtil.getInstance().update();
					  result.setSuccess(true);
				  } catch (Exception e) {
					 // Marking the transaction for rollback, rather than rethrowing, lets the
					 // method still return a result that carries the error details.
					 tx.markRollback();
					 result.setSuccess(false);
					 // Each stack frame goes on its own CRLF-terminated line as the error info,
					 // while the log gets only the exception message.
					 StackTraceElement[] arr = e.getStackTrace();
					 StringBuilder sb = new StringBuilder();
					 for (StackTraceElement ele: arr) {
						 sb.append(ele.toString()).append("\r\n");
					 }
					 result.setLog(e.getMessage());
					 result.setErrorInfo(sb.toString());
				  } 
			  }
		return result;
	}
}
