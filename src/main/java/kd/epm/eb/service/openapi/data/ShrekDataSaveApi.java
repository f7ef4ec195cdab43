/*
 * Web API entry point for writing data. It rejects a null or empty parameter map, chooses between
 * a full save and an incremental save, and turns any exception into a logged ApiResult.ex result.
 */
package kd.epm.eb.service.openapi.data;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

/**
 * api : 保存shrek数据
 */
public class ShrekDataSaveApi implements IBillWebApiPlugin {
	
	private final static Log log = LogFactory.getLog(ShrekDataSaveApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		
		if (params == null || params.isEmpty()) {
			return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
		}
		
		try {
			return ApiResult.success(saveData(params));
		}catch (Exception e) {
			log.error("ShrekDataSaveApi-error", e);
			return ApiResult.ex(e);
		}
	}
	
	private boolean saveData(@NotNull Map<String, Object> params) {
		
		// The increment flag may be a Boolean or a String parsed case-insensitively, so "TRUE"
		// selects the incremental save. A missing key, or a value of any other type, falls back to
		// the full save.
		Object value = params.get("increment");
		boolean hasIncrement = false;
		if(value instanceof Boolean){
			hasIncrement = (boolean) value;
		}else if(value instanceof String){
			hasIncrement = Boolean.parseBoolean((String) value);
		}
		if(hasIncrement){
			ShrekServiceImpl.get().saveIncrementData(params);
		}else {
			ShrekServiceImpl.get().saveData(params);
		}
		// Returns true whenever the service call finishes without throwing; failures reach
		// doCustomService as exceptions.
		return true;
	}


}
