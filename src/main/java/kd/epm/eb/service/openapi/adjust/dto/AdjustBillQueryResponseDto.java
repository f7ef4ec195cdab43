/*
 * Returns one bill from a query: its id, number, type and status, and the header references that
 * give its context (system, business model, data type, change type, fiscal year, version,
 * currency). It also carries the adjustment reason and its lines as AdjustBillDetailResponseDto
 * entries. The header mirrors AdjustBillSaveRequestDto with id and status added, but every field
 * is an object type. So billType can be null here, while the save request's int always holds a
 * number.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class AdjustBillQueryResponseDto implements Serializable {

    /**
     * Boxed, so it stays null until set rather than defaulting to 0.
     */
    @ApiParam("单据id")
    private Long id;

    @ApiParam("单据编号")
    private String billNumber;

    /**
     * Uses the same codes as the request DTOs, 1 for adjustment bill and 2 for transfer bill. It
     * is boxed and has no range check, so it can hold null or other numbers.
     */
    @ApiParam("单据类型，1-调整单，2-调剂单")
    private Integer billType;

    /**
     * One-letter code per its label: A draft, B submitted, E approved. The field accepts any
     * string.
     */
    @ApiParam("单据状态，A-暂存，B-提交，E-审核通过")
    private String billStatus;

    @ApiParam("体系")
    private BaseDataDto model;

    @ApiParam("业务模型")
    private BaseDataDto bizModel;

    @ApiParam("数据类型")
    private BaseDataDto dataType;

    @ApiParam("变动类型")
    private BaseDataDto changeType;

    @ApiParam("财年")
    private BaseDataDto year;

    @ApiParam("版本")
    private BaseDataDto version;

    @ApiParam("币种")
    private BaseDataDto currency;

    @ApiParam("调整原因")
    private String adjustReason;

    /**
     * The setter stores the given list reference and the getter returns it, so changes made to
     * that list show in this object.
     */
    @ApiParam("调整明细")
    private List<AdjustBillDetailResponseDto> detailList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Integer getBillType() {
        return billType;
    }

    public void setBillType(Integer billType) {
        this.billType = billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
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

    public List<AdjustBillDetailResponseDto> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<AdjustBillDetailResponseDto> detailList) {
        this.detailList = detailList;
    }
}
