/*
 * An immutable record of one quote, built by either constructor and read only through getters. The
 * single-member constructor wraps the id in a singleton set and fixes the type to MEMBER, so both
 * forms expose the same shape. The member set is stored as passed, not copied.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.util.Collections;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 一条引用：来源对象（resource, resourceId）引用了模型、维度下的成员（或维度组合等对象）
 */
public class MemberQuoteDao {

    private final Long modelId;

    private final Long bizModelId;

    private final Long dimensionId;

    private final Set<Long> memberIds;

    private final MemberTypeEnum memberType;

    private final MemberQuoteResourceEnum resource;

    private final Long resourceId;

    /** 引用一个维度成员 */
    public MemberQuoteDao(Long modelId, Long bizModelId, Long dimensionId, Long memberId,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        // Collections.singleton gives an immutable one-element set; a null member id yields a set
        // holding null.
        this(modelId, bizModelId, dimensionId, Collections.singleton(memberId), MemberTypeEnum.MEMBER, resource, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long bizModelId, Long dimensionId, Set<Long> memberIds, MemberTypeEnum memberType,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimensionId = dimensionId;
        // The caller's set is kept by reference, so later changes to it show through getMemberIds.
        this.memberIds = memberIds;
        this.memberType = memberType;
        this.resource = resource;
        this.resourceId = resourceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public MemberQuoteResourceEnum getResource() {
        return resource;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
