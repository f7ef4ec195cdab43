/*
 * Resolves a model record from the caller's modelNumber parameter and checks that the current user
 * holds the given permission code on it for the given entity, throwing a business exception at the
 * first failed step and otherwise returning the loaded model.
 */
package kd.epm.eb.service.openapi.cube;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public interface ICubeCheckApi {

    /**
     * 检验体系
     *
     * @param params         参数
     * @param entityNumber   实体
     * @param permissionCode 权限码
     * @return 体系
     */
    default DynamicObject check(@NotNull Map<String, Object> params, @NotNull String entityNumber, @NotNull String permissionCode) {

        Object _modelNum = params.get("modelNumber");
        // A missing key or a value of any non-String type skips straight to the final exception.
        if (_modelNum instanceof String) {
            // The model is matched on shownumber, not number, and the result carries only these
            // four fields.
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
                    "id, number, shownumber, datasource", new QFilter[]{new QFilter("shownumber", "=", _modelNum)});

            if (model == null) {
                throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "CommonApi_5", "epm-eb-mservice", _modelNum));
            }

            // 校验操作权限
            Long modelId = model.getLong("id");

            // The app id of bgmd is the scope the permission check runs in.
            AppInfo app = AppMetadataCache.getAppInfo("bgmd");
            if (app == null) {
                throw new KDBizException(ResManager.loadResFormat("您没有'%1'的应用操作权限。", "EBPermission_2", "epm-eb-common", "bgmd"));
            }

            int re = PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model", modelId, app.getAppId(), entityNumber, permissionCode);
            // Only a zero result counts as denied; any other value lets the model through.
            if (re == 0) {
                throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限", "ICubeCheckApi_0", "epm-eb-mservice"));
            }
            return model;
        }
        throw new KDBizException(ResManager.loadKDString("体系编码为空或者数据格式有误", "CommonApi_3", "epm-eb-mservice"));
    }
}
