/*
 * Runs a data query from a JSON request and returns the resulting cells, each a string map, in a
 * successful MsResult, or a failed one carrying the exception message.
 */
package kd.epm.eb.service.sync;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.apiservice.SyncQueryDataService;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.service.entity.MsResult;

public class SyncQueryDataMSServiceImpl implements SyncQueryDataMSService {
	
	@Override
	public String query(String json) {
		try {
			List<Map<String, String>> cells = SyncQueryDataService.getInstance().query(json);
			return JSONUtils.toString(new MsResult(true, cells));
		} catch (Exception e) {
			return JSONUtils.toString(new MsResult(false, e.getMessage()));
		}
	}

}
