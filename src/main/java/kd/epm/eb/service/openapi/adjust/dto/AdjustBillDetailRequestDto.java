/*
 * Holds one detail line of an adjustment or transfer bill sent through the open API, and
 * AdjustBillSaveRequestDto keeps a list of these. It pairs the dimension references for
 * organization, account, metric, custom dimensions, period and budget period with the amount to
 * adjust. The field labels say which optional references each budget kind needs.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AdjustBillDetailRequestDto implements Serializable {

    /**
     * Bean validation rejects the line when entity, account or adjustData is null. The other
     * fields carry no constraint, so these annotations do not check the per-budget-kind
     * requirements in their labels.
     */
    @NotNull
    @ApiParam(value = "预算组织", required = true)
    private BaseDataDto entity;
    @NotNull
    @ApiParam(value = "预算科目", required = true)
    private BaseDataDto account;
    @ApiParam("度量，全面预算必填")
    private BaseDataDto metric;
    @ApiParam("自定义维度集合")
    private List<CustomDimDto> customDimList;
    /**
     * BigDecimal keeps the exact decimal amount, and no sign, scale or range constraint applies.
     */
    @NotNull
    @ApiParam(value = "调整数", required = true)
    private BigDecimal adjustData;
    @ApiParam("期间，费用预算必填")
    private BaseDataDto period;
    @ApiParam("预算期间，全面预算必填")
    private BaseDataDto budgetPeriod;
    /**
     * Free text with no blank or length check; its label requires it only on transfer bills.
     */
    @ApiParam("调剂组号，调剂单必填")
    private String groupNum;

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

    public List<CustomDimDto> getCustomDimList() {
        return customDimList;
    }

    public void setCustomDimList(List<CustomDimDto> customDimList) {
        this.customDimList = customDimList;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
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

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }
}
