/*
 * Carries the filter for querying adjustment and transfer bills through the open API: a required
 * system code plus an optional bill number, bill type and application date range.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AdjustBillQueryRequestDto implements Serializable {

    @NotBlank
    @ApiParam("体系编码")
    private String modelNumber;

    @ApiParam("单据编号")
    private String billNumber;

    @ApiParam("单据类型，1-调整单，2-调剂单")
    @Min(1)
    @Max(2)
    private int billType;

    /**
     * Both dates may be null, and no constraint relates their order.
     */
    @ApiParam("申请开始时间")
    private Date startDate;

    @ApiParam("申请结束时间")
    private Date endDate;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public int getBillType() {
        return billType;
    }

    public void setBillType(int billType) {
        this.billType = billType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
