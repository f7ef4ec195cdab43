/*
 * All three Long ids are final and set only by the constructor, so an instance never changes after
 * creation; any of them may be null as passed.
 */
package kd.epm.eb.service.dataset;

/**
 * 变动类型成员的简要信息：成员id、所属视图、所属模型
 */
public class SimpleChangeType {

    private final Long id;

    private final Long viewid;

    private final Long modelId;

    public SimpleChangeType(Long id, Long viewid, Long modelId) {
        this.id = id;
        this.viewid = viewid;
        this.modelId = modelId;
    }

    public Long getId() {
        return id;
    }

    public Long getViewid() {
        return viewid;
    }

    public Long getModelId() {
        return modelId;
    }
}
