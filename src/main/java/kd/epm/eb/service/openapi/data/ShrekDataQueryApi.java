/*
 * Web API entry point that rejects a null or empty parameter map with a localized failure message.
 * Otherwise it passes the whole map to a new ShrekServiceImpl to run a query, and wraps the
 * returned rows in a success result.
 */
package kd.epm.eb.service.openapi.data;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * api : 查询shrek数据
 */
public class ShrekDataQueryApi implements IBillWebApiPlugin {
	
	private final static Log log = LogFactory.getLog(ShrekDataQueryApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		
		if (params == null || params.isEmpty()) {
			return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
		}
		
		// Any exception from the query is logged and returned as an ApiResult.ex result, so the
		// caller gets a result object instead of a thrown exception.
		try {
			return ApiResult.success(queryData(params));
		}catch (Exception e) {
			log.error("ShrekDataQueryApi-error", e);
			return ApiResult.ex(e);
		}
	}
	
	private Object queryData(Map<String, Object> params) {
		
		return ShrekServiceImpl.get().queryData(params);
	}

}
