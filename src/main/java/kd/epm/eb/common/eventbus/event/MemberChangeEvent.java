/*
 * Immutable carrier of a model id, a dimension id and the changed member ids, with a toString that
 * prints all three for logging.
 */
package kd.epm.eb.common.eventbus.event;

import java.util.Collection;

/**
 * 维度成员变化（新增、修改、移动、删除）事件：监听者据此刷新该维度相关的缓存
 */
public class MemberChangeEvent {

    private final Long modelId;

    private final Long dimensionId;

    /** 变化的成员 id，为 null 时表示维度的成员整体变化 */
    private final Collection<Long> memberIds;

    /**
     * The member collection is stored as given and not copied, so later changes to the caller's
     * collection show through getMemberIds.
     */
    public MemberChangeEvent(Long modelId, Long dimensionId, Collection<Long> memberIds) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.memberIds = memberIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Collection<Long> getMemberIds() {
        return memberIds;
    }

    @Override
    public String toString() {
        return "MemberChangeEvent{model=" + modelId + ", dimension=" + dimensionId + ", members=" + memberIds + "}";
    }
}
