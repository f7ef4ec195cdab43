package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 模型（体系）类型判断
 */
public final class BizModel {

    private BizModel() {
    }

    /** 模型行（epm_model）是否 EB 模型：报表类型为 4；模型为空时为 false */
    public static boolean isEBByModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }
}
