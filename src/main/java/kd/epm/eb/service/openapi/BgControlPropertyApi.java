/*
 * Web API plugin that reads the string under the data key and returns what
 * QueryFieldByBill.queryFieldByDefault builds from it. Null or empty params and an empty data
 * value give a fail result, and any exception from the cast or the query becomes an ApiResult.ex
 * result.
 */
package kd.epm.eb.service.openapi;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.api.QueryFieldByBill;

public class BgControlPropertyApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if(params == null || params.isEmpty()){
            return ApiResult.fail(ResManager.loadKDString("传入参数为空","BgControlPropertyApi_0", "epm-eb-mservice", new Object[0]));
        }
        try {
            String param =  (String)params.get("data");
            if(StringUtils.isNotEmpty(param)){
               return ApiResult.success(QueryFieldByBill.queryFieldByDefault(param));
            }else{
                return ApiResult.fail(ResManager.loadKDString("传入字段为空","BgControlPropertyApi_1", "epm-eb-mservice", new Object[0]));
            }
        }catch (Exception e){
            return ApiResult.ex(e);
        }
    }

}
