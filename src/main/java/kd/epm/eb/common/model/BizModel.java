package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 模型（体系）类型判断
 */
public final class BizModel {

    private Long id;

    private String number;

    private String name;

    private String reportType;

    public BizModel(Long id, String number, String name, String reportType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.reportType = reportType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 是否 EB 模型：报表类型为 4 */
    public boolean isEBByModel() {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /** 模型行（epm_model）是否 EB 模型：报表类型为 4；模型为空时为 false */
    public static boolean isEBByModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }
}
