/*
 * Holds one user's permissions on a model, dimension and business model within one permission
 * group. Identifying fields are fixed at construction, and the two detail maps are filled by
 * callers through their getters.
 */
package kd.epm.eb.common.permission.pojo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 维度成员权限主记录（t_eb_membpermrecord 的一行）：某用户在模型、维度、业务模型上的一组权限
 */
public class DimMembPermRecord {

    private final Long id;

    private final Long modelId;

    private final Long dimensionId;

    private final Long userId;

    /** 业务模型id，0 为模型级 */
    private final Long bizCtrlRangeId;

    private final PermGroupEnum permGroup;

    private final Long modifierId;

    private final Timestamp modifyTime;

    /** 维度简码串 */
    private String dimShortNumStr;

    /** 成员id -> 明细 */
    private final Map<Long, DimMembPermDetailRecord> detailRecords = new HashMap<>(16);

    /** 序号 -> 明细，保存的即此处的明细 */
    private final Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new TreeMap<>();

    public DimMembPermRecord(Long id, Long modelId, Long dimensionId, Long userId, Long bizCtrlRangeId,
                             PermGroupEnum permGroup, Long modifierId, Timestamp modifyTime) {
        this.id = id;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.userId = userId;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.permGroup = permGroup;
        this.modifierId = modifierId;
        this.modifyTime = modifyTime;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public PermGroupEnum getPermGrop() {
        return permGroup;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public void setDimShortNumStr(String dimShortNumStr) {
        this.dimShortNumStr = dimShortNumStr;
    }

    /**
     * Returns the live map, so callers can fill it in place.
     */
    public Map<Long, DimMembPermDetailRecord> getDetailRecords() {
        return detailRecords;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }
}
