/*
 * Returns one detail line of a queried bill, and AdjustBillQueryResponseDto keeps a list of these.
 * Besides the same dimension references and transfer group number as the request line, it reports
 * three amounts: the budget figure, the adjustment and the figure after adjustment. No field
 * carries a validation constraint, so nothing in the class guarantees that any field is set.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AdjustBillDetailResponseDto implements Serializable {

    @ApiParam(value = "预算组织")
    private BaseDataDto entity;
    @ApiParam(value = "预算科目")
    private BaseDataDto account;
    /**
     * The label keeps the request's wording that metric is required for comprehensive budgets, but
     * nothing on this output type enforces it.
     */
    @ApiParam(value = "度量，全面预算必填")
    private BaseDataDto metric;
    @ApiParam(value = "调剂组号，调剂单必填")
    private String groupNum;
    @ApiParam(value = "自定义维度集合")
    private List<CustomDimDto> customDimList;
    /**
     * The three amounts are stored separately and none is derived from the others. Setting
     * budgetData to 100 and adjustData to 20 leaves finalData null until it is set to 120 or any
     * other value.
     */
    @ApiParam(value = "预算数")
    private BigDecimal budgetData;
    @ApiParam(value = "调整数")
    private BigDecimal adjustData;
    @ApiParam(value = "调整后数")
    private BigDecimal finalData;
    /**
     * Each budget kind is labelled with one of the two period fields: period for expense budgets,
     * budgetPeriod for comprehensive ones.
     */
    @ApiParam(value = "期间，费用预算")
    private BaseDataDto period;
    @ApiParam(value = "预算期间，全面预算")
    private BaseDataDto budgetPeriod;

    public BaseDataDto getEntity() {
        return entity;
    }

    public void setEntity(BaseDataDto entity) {
        this.entity = entity;
    }

    public BaseDataDto getAccount() {
        return account;
    }

    public void setAccount(BaseDataDto account) {
        this.account = account;
    }

    public BaseDataDto getMetric() {
        return metric;
    }

    public void setMetric(BaseDataDto metric) {
        this.metric = metric;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public List<CustomDimDto> getCustomDimList() {
        return customDimList;
    }

    public void setCustomDimList(List<CustomDimDto> customDimList) {
        this.customDimList = customDimList;
    }

    public BigDecimal getBudgetData() {
        return budgetData;
    }

    public void setBudgetData(BigDecimal budgetData) {
        this.budgetData = budgetData;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
    }

    public BigDecimal getFinalData() {
        return finalData;
    }

    public void setFinalData(BigDecimal finalData) {
        this.finalData = finalData;
    }

    public BaseDataDto getPeriod() {
        return period;
    }

    public void setPeriod(BaseDataDto period) {
        this.period = period;
    }

    public BaseDataDto getBudgetPeriod() {
        return budgetPeriod;
    }

    public void setBudgetPeriod(BaseDataDto budgetPeriod) {
        this.budgetPeriod = budgetPeriod;
    }
}
