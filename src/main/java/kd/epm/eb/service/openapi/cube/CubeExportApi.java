/*
 * Serves the model (体系) export web API. It rejects null or empty parameters with a localized
 * failure. Otherwise, ICubeCheckApi.check resolves modelNumber to a model and verifies the user's
 * export permission on eb_modeltransfer. The model's id and number are then given to
 * DataModelExportMain, which produces a JSON string that is returned as the success payload.
 * Exceptions from the check or the export are wrapped with ApiResult.ex.
 */
package kd.epm.eb.service.openapi.cube;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportMain;

import org.jetbrains.annotations.NotNull;

/**
 * description: 体系导出
 *
 */
public class CubeExportApi implements IBillWebApiPlugin, ICubeCheckApi {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }

        try {
            return ApiResult.success(getExportData(params));
        } catch (Exception ex) {
            return ApiResult.ex(ex);
        }
    }

    private String getExportData(@NotNull Map<String, Object> params) {

        // check throws a KDBizException if the model is missing or the permission is denied, and
        // the caller turns that into ApiResult.ex.
        DynamicObject model = check(params, "eb_modeltransfer", "4730fc9f000004ae");

        DataModelExportParam dmParam = new DataModelExportParam();
        dmParam.setModelid(model.getLong("id"));
        dmParam.setModelNumber(model.getString("number"));
        // The default output type is used, so the API cannot choose another export format.
        dmParam.setExportType(OutputTypeEnum.DEFAULT);
        DataModelExportMain export = new DataModelExportMain();
        return export.dataModelJsonForAPI(dmParam);
    }
}
