/*
 * Holds one budget cell for adjustment comparison: a fixed key and member map, plus budget and
 * adjust amounts whose sum is the final value. Amounts start at zero and the setters turn null
 * into zero, so getFinalData never meets a null operand.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 调整比对数据：一个预算单元格（维度编码 -> 成员编码）、调整前的预算数、调整数与调整后的数
 */
public class CompareDataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单元格的键：成员编码按维度顺序以 ! 相连 */
    private final String key;

    private final Map<String, String> dimMembers;

    private BigDecimal budgetData = BigDecimal.ZERO;

    private BigDecimal adjustData = BigDecimal.ZERO;

    private Long datasetId;

    public CompareDataPojo(String key, Map<String, String> dimMembers) {
        this.key = key;
        // Copied into a LinkedHashMap, so later changes to the caller's map do not reach this
        // cell, and the source's iteration order is kept.
        this.dimMembers = new LinkedHashMap<>(dimMembers);
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getDimMembers() {
        // Returns the internal map itself, so a caller that changes it alters this cell.
        return dimMembers;
    }

    public BigDecimal getBudgetData() {
        return budgetData;
    }

    public void setBudgetData(BigDecimal budgetData) {
        this.budgetData = budgetData == null ? BigDecimal.ZERO : budgetData;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData == null ? BigDecimal.ZERO : adjustData;
    }

    /** 调整后的数：预算数 + 调整数 */
    public BigDecimal getFinalData() {
        // Example: a budget of 100 with an adjustment of -30 gives 70.
        return budgetData.add(adjustData);
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public String toString() {
        return key + " budget=" + budgetData + " adjust=" + adjustData;
    }
}
