package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 模型（体系）：id、编码、报表类型及其缓存；并做模型类型判断
 */
public final class BizModel {

    private Long id;

    private String number;

    private String name;

    private String reportType;

    /** 按模型行（epm_model）建立，模型行须含 id、number、reporttype */
    public BizModel(DynamicObject model) {
        this.id = model.getLong("id");
        this.number = model.getString("number");
        this.reportType = model.getString("reporttype");
    }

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

    /** 报表类型，见 ApplicationTypeEnum */
    public String getReportType() {
        return reportType;
    }

    /** 模型缓存 */
    public IModelCacheHelper getModelCache() {
        return ModelCacheContext.getOrCreate(id);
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
