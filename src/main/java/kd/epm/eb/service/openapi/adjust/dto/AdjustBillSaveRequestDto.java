/*
 * Carries a create-or-modify request for an adjustment or transfer bill sent through the open API.
 * It holds the header references that place the bill (system, business model, data type, change
 * type, fiscal year, version, currency), a reason and the detail lines. Bean validation enforces
 * only the parts required for every bill. Which of bizModel, dataType, changeType and year are
 * needed depends on the budget kind named in their labels, and these annotations do not check
 * that.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

import org.hibernate.validator.constraints.Length;

@ApiModel
public class AdjustBillSaveRequestDto implements Serializable {

    /**
     * No constraint applies, and its label requires it only when modifying a bill, so null passes
     * here.
     */
    @ApiParam("单据id，修改单据必填")
    private Long billId;
    @Min(1)
    @Max(2)
    @ApiParam(value = "单据类型，1-调整单，2-调剂单", required = true)
    private int billType;
    /**
     * A null model, version or currency fails validation, while the labelled-optional header
     * references above and below may stay null.
     */
    @NotNull
    @ApiParam(value = "体系", required = true)
    private BaseDataDto model;
    @ApiParam(value = "业务模型，全面预算必填")
    private BaseDataDto bizModel;
    @ApiParam(value = "数据类型，全面预算必填")
    private BaseDataDto dataType;
    @ApiParam(value = "变动类型，全面预算必填")
    private BaseDataDto changeType;
    @ApiParam(value = "财年，费用预算必填")
    private BaseDataDto year;
    @NotNull
    @ApiParam(value = "版本", required = true)
    private BaseDataDto version;
    @NotNull
    @ApiParam(value = "币种", required = true)
    private BaseDataDto currency;
    @NotBlank
    @Length(max = 255)
    @ApiParam(value = "调整原因", required = true)
    private String adjustReason;
    @NotNull
    @ApiParam(value = "调整明细", required = true)
    private List<AdjustBillDetailRequestDto> detailList;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    /**
     * The getter boxes the int and never returns null. The setter unboxes its argument, so passing
     * null throws NullPointerException.
     */
    public Integer getBillType() {
        return billType;
    }

    public void setBillType(Integer billType) {
        this.billType = billType;
    }

    public BaseDataDto getModel() {
        return model;
    }

    public void setModel(BaseDataDto model) {
        this.model = model;
    }

    public BaseDataDto getBizModel() {
        return bizModel;
    }

    public void setBizModel(BaseDataDto bizModel) {
        this.bizModel = bizModel;
    }

    public BaseDataDto getDataType() {
        return dataType;
    }

    public void setDataType(BaseDataDto dataType) {
        this.dataType = dataType;
    }

    public BaseDataDto getChangeType() {
        return changeType;
    }

    public void setChangeType(BaseDataDto changeType) {
        this.changeType = changeType;
    }

    public BaseDataDto getYear() {
        return year;
    }

    public void setYear(BaseDataDto year) {
        this.year = year;
    }

    public BaseDataDto getVersion() {
        return version;
    }

    public void setVersion(BaseDataDto version) {
        this.version = version;
    }

    public BaseDataDto getCurrency() {
        return currency;
    }

    public void setCurrency(BaseDataDto currency) {
        this.currency = currency;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public List<AdjustBillDetailRequestDto> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<AdjustBillDetailRequestDto> detailList) {
        this.detailList = detailList;
    }
}
