package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * 公共工具
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 按体系编码（number，其次 shownumber）取模型；编码为空或模型不存在时抛出 KDBizException
     */
    public static BizModel getModel(String modelNumber) {
        if (StringUtils.isEmpty(modelNumber)) {
            throw new KDBizException(ResManager.loadKDString("体系编码为空。", "CommonUtils_0", "epm-eb-common"));
        }
        String fields = "id,number,shownumber,reporttype";
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", fields, new QFilter("number", "=", modelNumber).toArray());
        if (model == null) {
            model = QueryServiceHelper.queryOne("epm_model", fields, new QFilter("shownumber", "=", modelNumber).toArray());
        }
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "CommonUtils_1", "epm-eb-common", modelNumber));
        }
        return new BizModel(model);
    }
}
