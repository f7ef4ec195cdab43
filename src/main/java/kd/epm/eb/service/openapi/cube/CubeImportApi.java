/*
 * Serves the model (体系) import web API. The request carries a JSON string under "data", which is
 * parsed into a map holding modelNumber and a nested "data" string. That nested string is the
 * exported model JSON, the same shape CubeExportApi produces. After check verifies the target
 * model and import permission, the source model id is read from the JSON. DataModelImportMain then
 * saves the content into the target model, using the target's datasource.
 */
package kd.epm.eb.service.openapi.cube;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;

import org.jetbrains.annotations.NotNull;

/**
 * description: 体系导入
 *
 */
public class CubeImportApi implements IBillWebApiPlugin, ICubeCheckApi {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Only null is rejected here; an empty map falls through and fails the "data" type check
        // below.
        if (params == null) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }

        try {

            // "data" must be a String; any other type, including a missing key, returns the
            // format-error message.
            Object _dataObj = params.get("data");
            if (_dataObj instanceof String) {

                String dataParam = (String) _dataObj;
                if (StringUtils.isNotEmpty(dataParam)) {
                    // The parsed map, not the outer params, is passed on, so modelNumber must be
                    // inside the JSON string.
                    Map<String, Object> importParams = JSONUtils.parse(dataParam, Map.class);
                    return ApiResult.success(doImportData(importParams));
                }
                return ApiResult.fail(ResManager.loadKDString("数据为空", "CommonApi_2", "epm-eb-mservice"));
            }
            return ApiResult.fail(ResManager.loadKDString("数据格式有误", "CommonApi_1", "epm-eb-mservice"));

        } catch (Exception ex) {
            return ApiResult.ex(ex);
        }
    }

    private String doImportData(@NotNull Map<String, Object> params) {

        // The target model is resolved from the parsed map's modelNumber, using the import
        // permission code.
        DynamicObject model = check(params, "eb_modeltransfer", "4730fc9f000003ae");

        Object _cubeData = params.get("data");
        if (_cubeData instanceof String) {

            String jsonData = (String) _cubeData;

            // OrderedField keeps the JSON keys in document order during parsing.
            JSONObject jsonObject = JSONObject.parseObject(jsonData, Feature.OrderedField);

            JSONObject modelObj = (JSONObject) jsonObject.get("epm_model");
            JSONObject jsonObj = null;
            // With more than one t_eb_model row, the second row (index 1) supplies FID; for
            // example, with 3 rows, row 1 is used. With exactly one row, row 0 is used.
            int count = modelObj.getJSONArray("t_eb_model").size();
            if (count > 1) {
                jsonObj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(1);
            } else {
                jsonObj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(0);
            }
            String fromModelId = jsonObj.getString("FID");
            String importType = "1";
            DataModelImportParam ImportParam = new DataModelImportParam(true, importType, ImportModelTypeEnum.DEFAULT);
            // An empty or missing FID gives a source model id of 0; a non-numeric FID throws
            // NumberFormatException.
            ImportParam.setFromModelID(StringUtils.isEmpty(fromModelId) ? 0 : Long.parseLong(fromModelId));
            ImportParam.setToModelID(model.getLong("id"));
            ImportParam.setDatasourceId(model.getDynamicObject("datasource").getLong("id"));
            ImportParam.setJsonAllObject(jsonObject);
            ImportParam.setSqlBatch(999);
            new DataModelImportMain().doSave(ImportParam);

            // The string "true" is returned after doSave completes without throwing.
            return Boolean.TRUE.toString();
        }
        throw new KDBizException(ResManager.loadKDString("数据为空", "CommonApi_2", "epm-eb-mservice"));
    }
}
