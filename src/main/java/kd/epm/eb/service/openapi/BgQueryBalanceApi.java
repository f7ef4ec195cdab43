/*
 * Web API plugin that looks up budget balances for a list of maps under the data key. data may
 * already be a List, which is cast without checking its elements, or a JSON string, parsed into a
 * List of Maps; any other type leaves the list null. The list goes to
 * BgControlCallerImpl.queryBalance, and each returned IBudgetBalance is turned into a map with
 * toMap for the success payload. Exceptions are logged and returned as ApiResult.ex.
 */
package kd.epm.eb.service.openapi;

import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 根据预算数据查询余额
 */
public class BgQueryBalanceApi implements IBillWebApiPlugin {
	private static final Log log = LogFactory.getLog(BgQueryBalanceApi.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(params == null || params.isEmpty()){
            // Reuses the BgControlPropertyApi_0 resource key, so this message text is shared with
            // that class.
            return ApiResult.fail(ResManager.loadKDString("传入参数为空","BgControlPropertyApi_0", "epm-eb-mservice", new Object[0]));
        }
        ApiResult result = null;
        List<Map<String, Object>> valueMap = null ;
        try {
        	Object _data = params.get("data");
        	if ( _data instanceof List ) {
        		valueMap = (List<Map<String, Object>>)_data ;
        	}else if ( _data instanceof String ) {
        	    String param =  (String)params.get("data");
		        if( !StringUtils.isBlank(param)){
		        	// Building a List-of-Map JavaType makes Jackson return a list of maps rather
		        	// than one untyped value.
		        	JavaType  javaType  = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class, Map.class);
		        	valueMap = JSONUtils.parse(param,  javaType) ;
		        }
        	}
	        if(valueMap != null){
	            BgControlCallerImpl bc = new BgControlCallerImpl();
	            Collection<IBudgetBalance> iBudgetBalances = bc.queryBalance(valueMap);
	            // Presized to the balance count; entries follow the iteration order of the
	            // returned collection.
	            Collection<Map<String,Object>> tmpColls = new ArrayList<>(iBudgetBalances.size()) ;
	            for (IBudgetBalance balance : iBudgetBalances) {
	            	tmpColls.add(balance.toMap()) ;
				}
	            result = ApiResult.success(tmpColls);
	        }else{
	            // A blank string, a missing data value or an unsupported type all end here.
	            result = ApiResult.fail(ResManager.loadKDString("查询失败,参数为空","BgQueryBalanceApi_0", "epm-eb-mservice", new Object[0]));
	        }

        } catch (Exception ex){
        	log.error(ex) ;
            result = ApiResult.ex(ex);
        }
        return result;
    }


}
