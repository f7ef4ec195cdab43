package kd.epm.eb.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 一条预算数据的维度成员：维度编码 -> 成员编码
 */
public class BgData {

    /** 数据所属的体系 */
    private final Long modelId;

    private final Map<String, String> members;

    /**
     * @param modelId 体系id
     * @param members 维度编码 -> 成员编码（可含度量等其他键，不作为维度使用）
     */
    public BgData(Long modelId, Map<String, String> members) {
        this.modelId = modelId;
        // Copies the map so later changes to the caller's map do not alter this data. A null map
        // becomes an empty one.
        this.members = members == null ? new HashMap<>(0) : new HashMap<>(members);
    }

    /** 维度的成员编码，没有时返回 null */
    public String getMemberNumber(String dimNumber) {
        return members.get(dimNumber);
    }
}
