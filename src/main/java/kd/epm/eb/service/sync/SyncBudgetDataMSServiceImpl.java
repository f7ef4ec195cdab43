/*
 * Exposes SyncBudgetDataService as string-in, string-out calls. Sync calls become an MsResult, and
 * dimension lookups become a map under "dimensions". Every exception is caught and returned as a
 * failed MsResult carrying the message, so a caller always gets JSON back.
 */
package kd.epm.eb.service.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.apiservice.SyncBudgetDataService;
import kd.epm.eb.business.apiservice.entity.DimensionResponse;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.service.entity.MsResult;

public class SyncBudgetDataMSServiceImpl implements SyncBudgetDataMSService {
	
	private static final Log log = LogFactory.getLog(SyncBudgetDataMSServiceImpl.class);

	@Override
	public String syncData(String json) {
		try {
			// An empty error list means success and returns the default MsResult; otherwise the
			// errors are returned in a failed result.
			List errList = SyncBudgetDataService.getInstance().syncData(json);
			if (errList.isEmpty()) {
				return JSONUtils.toString(new MsResult());
			}
			return JSONUtils.toString(new MsResult(false, errList));
		} catch (Exception e) {
			// The exception message is the only detail returned; the stack trace is neither logged
			// nor returned.
			return JSONUtils.toString(new MsResult(false, e.getMessage()));
		}
	}
	
	@Override
	public String syncActualData(String json) {
		try {
			List errList = SyncBudgetDataService.getInstance().syncActualData(json);
			if (errList.isEmpty()) {
				return JSONUtils.toString(new MsResult());
			}
			return JSONUtils.toString(new MsResult(false, errList));
		} catch (Exception e) {
			return JSONUtils.toString(new MsResult(false, e.getMessage()));
		}
	}
    
	@Override
	public String getDimensionInfo(String json) {
        try {
            List<DimensionResponse> dimensionInfo = SyncBudgetDataService.getInstance().getDimensionInfo(json);
            // Only the success path uses this plain map; the failure path below returns an
            // MsResult, so callers must handle both shapes.
            Map<String,Object> map = new HashMap<>(16);
            map.put("dimensions",dimensionInfo);
            String respJson = JSONUtils.toString(map);
            log.info("resp:"+respJson);
			return respJson;
		} catch (Exception e) {
			// Logged before being turned into a failure response.
			log.error(e);
			return JSONUtils.toString(new MsResult(false, e.getMessage()));
		}
	}
	
}
