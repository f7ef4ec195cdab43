/*
 * Web API plugin that queries budget control records. The JSON string under data is parsed into a
 * map, from which ControlRecordUtils finds the model cache, the business model id and the SQL. The
 * model's user-defined dimension numbers and names are loaded in between and passed both to the
 * SQL builder and to the row mapper. Every row of the query is turned into entries of recordList,
 * which becomes the success payload.
 */
package kd.epm.eb.service.openapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.bgControlRecord.ControlRecordUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;

public class BgControlRecordApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult result = null;
        try{
            // params itself is not checked for null here; a null map or a non-string data value
            // throws, and the outer catch turns that into ApiResult.ex.
            String param =  (String)params.get("data");

            if(param == null ||StringUtils.isBlank(param)){
                result = ApiResult.fail(ResManager.loadKDString("查询失败,参数为空","BgControlRecordApi_1", "epm-eb-mservice", new Object[0]));
                return result;
            }

            Map<String, Object> valueMap = (Map<String, Object>)SerializationUtils.fromJsonString(param, Map.class);

            IModelCacheHelper modelCache = ControlRecordUtils.getModelCache(valueMap);
            //如果模型编码不正确
            if(modelCache == null){
                result = ApiResult.fail(ResManager.loadKDString("查询体系为空,请检查。", "BgControlRecordApi_0", "epm-eb-mservice", new Object[0]));
                return  result;
            }

            long businessModelId = ControlRecordUtils.getBusinessModelId(valueMap, modelCache);

            // getSqlAppend reports problems by appending to this builder instead of throwing; any
            // text here skips the query and becomes the failure message.
            StringBuilder message = new StringBuilder();

            Map<String, String> byModel = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelCache.getModelobj().getId(), true);

            SqlBuilder sql = ControlRecordUtils.getSqlAppend(valueMap, modelCache, byModel, message, businessModelId);

            // The double negation means the query runs only while message is still empty.
            if(!StringUtils.isNotEmpty(message.toString())){
                List<Map<String, Object>> recordList = new ArrayList(16);
                // try-with-resources closes the DataSet even when mapping a row throws, and the
                // exception then reaches the outer catch.
                try(DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)){

                    for (Row row : ds) {
                        // Results are collected through the passed-in recordList rather than a
                        // return value.
                        ControlRecordUtils.returnDataDimList(modelCache, byModel, recordList, row);
                    }
                }
                // A query with no rows still succeeds, with an empty list.
                result = ApiResult.success(recordList);
                return result;
            }else{
                ApiResult fail = ApiResult.fail(message.toString());
                return fail;
            }

        }catch (Exception e){
            result = ApiResult.ex(e);
            return result;
        }

    }



}
