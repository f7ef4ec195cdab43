/*
 * Describes one model by id, number, name and report type, and answers questions about it: whether
 * it is an EB model, which business model drives control, and which dimension row matches a code.
 * The control and dimension lookups query the database on each call and keep nothing in the
 * object; the model cache is fetched from ModelCacheContext by id.
 */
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
        // The name is not read from the row, so getName returns null for models built this way.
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
        // Calling equals on the index string rather than on reportType means a null report type
        // simply gives false.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /** 模型行（epm_model）是否 EB 模型：报表类型为 4；模型为空时为 false */
    public static boolean isEBByModel(DynamicObject model) {
        return model != null && ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }

    /** 模型立方体编码：模型编码 */
    public String getCubeNumber() {
        return number;
    }

    /**
     * 控制用的业务模型：EB 模型为 0；其他模型为预算控制过程登记的业务模型，没有时为模型的第一个业务模型
     */
    public Long getControlBusModelId() {
        // EB models return 0 at once, without any query.
        if (isEBByModel()) {
            return 0L;
        }
        // Takes the control process row with the lowest fid and a non-zero business model; the
        // lambda returns null when no row exists.
        Long bizModelId = kd.bos.db.DB.query(kd.epm.eb.common.constant.BgBaseConstant.epm,
                "select fbussmodelid from t_eb_bgcontrolprocess where fmodelid = ? and fbussmodelid <> 0 order by fid",
                new Object[]{id}, rs -> rs.next() ? rs.getLong(1) : null);
        // Falls back to the model's business model with the lowest fid.
        if (bizModelId == null) {
            bizModelId = kd.bos.db.DB.query(kd.epm.eb.common.constant.BgBaseConstant.epm,
                    "select fid from t_eb_businessmodel where fmodelid = ? order by fid",
                    new Object[]{id}, rs -> rs.next() ? rs.getLong(1) : null);
        }
        // A model with neither a control process nor a business model yields 0, the same value as
        // an EB model.
        return bizModelId == null ? 0L : bizModelId;
    }

    /** 按维度编码取模型的维度（epm_dimension），不存在返回 null */
    public Dimension getDimension(String dimNumber) {
        DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("epm_dimension",
                "id,name,number,shortnumber,dseq,membermodel",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", id),
                        new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return null;
        }
        // loadFromDynamicobject does not set the model id, so this model's id is filled in here.
        Dimension dimension = Dimension.loadFromDynamicobject(dim);
        dimension.setModelId(id);
        return dimension;
    }
}
