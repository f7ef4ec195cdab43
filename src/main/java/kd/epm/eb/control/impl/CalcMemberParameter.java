/*
 * Holds a balance query by member combination: the model id, a list of dimension-to-member maps,
 * the allowed control group types, and optionally a business model id or a query-rule flag. Every
 * constructor chains to the first, which replaces a null list or collection with an empty
 * ArrayList, so getMembers and getTypes never return null.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 按成员组合查询余额的参数：模型、成员组合（维度编码 -> 成员编码）、允许的控制组类型、业务模型
 */
public class CalcMemberParameter {

    private final Long modelId;

    private final List<Map<String, String>> members;

    private final Collection<String> types;

    private Long bizModelId = 0L;

    /**
     * False unless the boolean constructor sets it; no constructor sets both this and bizModelId.
     */
    private boolean setQueryRule;

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types) {
        this.modelId = modelId;
        this.members = members == null ? new ArrayList<>() : members;
        this.types = types == null ? new ArrayList<>() : types;
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bizModelId) {
        this(modelId, members, types);
        // Null becomes 0, so getBizModelId never returns null.
        this.bizModelId = bizModelId == null ? 0L : bizModelId;
    }

    /** @param setQueryRule 是否已按查询规则填好成员（填好时不再补默认成员） */
    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean setQueryRule) {
        this(modelId, members, types);
        this.setQueryRule = setQueryRule;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public Collection<String> getTypes() {
        return types;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public boolean isSetQueryRule() {
        return setQueryRule;
    }
}
