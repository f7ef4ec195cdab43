/*
 * Wraps subclass upgrade logic in a new transaction. The interface method creates an empty result
 * and passes it, with null params, to the abstract overload, then returns whatever that overload
 * returns. Any Throwable replaces the result with a failed one carrying the message and marks the
 * transaction for rollback.
 */
package kd.epm.eb.service.upgrade;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public abstract class AbstractUpgradeImpl implements IUpgradeService {
    
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
    	try(TXHandle tx= TX.requiresNew("AbstractUpgradeImpl")){
        	UpgradeResult result = new UpgradeResult();
        	try {
        		result = beforeExecuteSqlWithResult(result,null);
        	} catch(Throwable ex) {
        		 result = new UpgradeResult();
                 result.setSuccess(false);
                 result.setErrorInfo(ex.getMessage());
                 tx.markRollback();
        	}
            return result;
    	}
    }

	public abstract UpgradeResult beforeExecuteSqlWithResult(UpgradeResult result, Object[] params);
        
}
