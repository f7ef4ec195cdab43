/*
 * Looks up a budget model by modelNumber and returns its show number and name as a single map in a
 * list. When both dataSetNumber and dataSetName are Strings, it also looks up the matching dataset
 * in that model and adds its number and name to the same map. A missing model, a non-String model
 * number or any exception is reported through the result message rather than thrown.
 */
package kd.epm.eb.service.openapi.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.openapi.BcmQueryService;

/**
 * 体系查询
 */
public class ModelQueryApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(ModelQueryApi.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        try {
            Object model = params.get("modelNumber");
            Object dataSetNumber = params.get("dataSetNumber");
            Object dataSetName = params.get("dataSetName");
            // The model number is logged before its type is checked, so non-String values are
            // logged too.
            log.info("modelNumber:" + model);
            if (model instanceof String) {
                //体系查询
                List<Map<String, String>> data = new ArrayList<>(2);
                Map<String, String> retMap = new HashMap<>(4);
                DynamicObject queryModel = BcmQueryService.getInstance().queryModel((String) model);
                if (queryModel != null) {
                    retMap.put("modelNumber", queryModel.getString("shownumber"));
                    retMap.put("modelName", queryModel.getString("name"));
                    // Both dataset fields must be Strings; if only one is given, the dataset
                    // lookup is skipped and no message is set.
                    if (dataSetNumber instanceof String && dataSetName instanceof String) {
                        //数据集查询
                        DynamicObject dataSet = BcmQueryService.getInstance().queryDataSet((String) dataSetNumber, (String) dataSetName, queryModel.getLong("id"));
                        if (dataSet != null) {
                            retMap.put("dataSetNumber", dataSet.getString("number"));
                            retMap.put("dataSetName", dataSet.getString("name"));

                        } else {
                            // When the dataset is not found, this message is set, but the model
                            // fields are still returned below.
                            result.setMessage(ResManager.loadKDString("数据集不存在,请检查", "ModelMemberQueryApi_0", "epm-eb-mservice"));
                        }
                    }
                    // At most one map is returned; for example, a found model with a found dataset
                    // gives one map with four keys.
                    data.add(retMap);
                    result.setData(data);
                } else {
                    result.setMessage(ResManager.loadKDString("体系不存在,请检查", "ModelMemberQueryApi_0", "epm-eb-mservice"));
                }
            } else {
                result.setMessage(ResManager.loadKDString("参数类型不正确,请检查", "ModelQueryApi_1", "epm-eb-mservice"));
            }

        } catch (Exception e) {
            // Any exception is logged with its stack trace, and only its message is returned to
            // the caller.
            log.error("ModelQueryApi:error", e);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
