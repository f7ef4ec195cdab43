/*
 * A mutable holder for one report process row: model, template, organization entity and status.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

/**
 * 报表流程：组织在一个模板下的编报流程（t_eb_reportprocess 一行）
 */
public class ReportProcess {

    private Long id;

    private Long modelId;

    private Long templateId;

    private Long entityId;

    /**
     * Filled from the joined structure table. It is null when no matching entity row exists.
     */
    private String entityNumber;

    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
