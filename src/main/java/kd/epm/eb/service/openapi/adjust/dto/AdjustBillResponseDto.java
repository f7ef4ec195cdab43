/*
 * Mutable, serializable API model whose three annotated fields are filled through setters after an
 * operation. deleteBill in the operate service sets billStatus to null, so its response carries
 * only the id and the number.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 调整调剂单操作（保存、提交、撤销、审核、反审核、删除）的结果：单据id、编号及操作后的单据状态
 */
@ApiModel
public class AdjustBillResponseDto implements Serializable {

    @ApiParam("单据id")
    private Long id;

    @ApiParam("单据编号")
    private String billNumber;

    @ApiParam("单据状态")
    private String billStatus;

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

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
