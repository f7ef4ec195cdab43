/*
 * Implements ShrekService by giving each call its own LogStats and a new query or save worker. In
 * a finally block it then writes the collected stats to the info log, so the log entry appears
 * whether or not the call throws.
 */
package kd.epm.eb.service.openapi.data;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.olap.ShrekService;

public class ShrekServiceImpl implements ShrekService {
	
	private final static Log log = LogFactory.getLog(ShrekServiceImpl.class);

	/**
	 * Returns a new instance on every call; the only field is the static logger.
	 */
	public static ShrekServiceImpl get() {
    	
        return new ShrekServiceImpl();
    }
    
   
	@Override
	public List<Object[]> queryData(Map<String, Object> params) {
		
		LogStats stats = new LogStats("budget-api-log:");
		stats.addInfo("begin-saveData.");
		 
		List<Object[]> result;
		try {
			result = ShrekQueryImpl.get(stats).query(params);
		} finally {
			stats.addInfo("begin-saveData.");
			log.info(stats.toString());
		}
		
		return result;
	}
	
	@Override
	public void saveData(Map<String, Object> params) {
		
		LogStats stats = new LogStats("budget-api-log:");
		stats.addInfo("begin-saveData.");
		 
		try {
			ShrekSaveImpl.get(stats).save(params);
		} finally {
			stats.addInfo("begin-saveData.");
			log.info(stats.toString());
		}
	}


	/**
	 * 增量保存
	 */
	@Override
	public void saveIncrementData(Map<String, Object> params) {

		LogStats stats = new LogStats("budget-api-log:");
		stats.addInfo("begin-saveData.");

		try {
			// Same flow as saveData, except that the worker is switched to incremental mode before
			// save runs.
			ShrekSaveImpl.get(stats).setIncrement(true).save(params);
		} finally {
			stats.addInfo("begin-saveData.");
			log.info(stats.toString());
		}
	}


}
