/*
 * Holds the inputs for `MemberQuote.checkQuote`: a model id, a dimension id and the member ids to
 * test. It also holds `checkData`, which defaults to true so data in the cube counts as a
 * reference unless `checkData(false)` is chained after `build`.
 */
package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.Set;

/**
 * 引用检查的条件：体系、维度下的成员；checkData 为 true 时成员（或下级）在立方体中有数据也算被引用
 */
public final class QuoteBuilder {

    private final Long modelId;

    private final Long dimensionId;

    private final Set<Long> memberIds;

    private boolean checkData = true;

    private QuoteBuilder(Long modelId, Long dimensionId, Set<Long> memberIds) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        // A null set becomes an empty one, so `checkQuote` returns early instead of failing. A
        // non-null set is kept by reference, not copied.
        this.memberIds = memberIds == null ? Collections.emptySet() : memberIds;
    }

    public static QuoteBuilder build(Long modelId, Long dimensionId, Set<Long> memberIds) {
        return new QuoteBuilder(modelId, dimensionId, memberIds);
    }

    public QuoteBuilder checkData(boolean checkData) {
        this.checkData = checkData;
        return this;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public boolean isCheckData() {
        return checkData;
    }
}
