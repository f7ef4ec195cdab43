/*
 * Serializable open-API response that carries a main-system bill's id, number and status through
 * plain getters and setters.
 */
package kd.epm.eb.service.openapi.mainsub.adjust.dto;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MainSubAdjustBillResponseDto implements Serializable {
    @ApiParam("主体系单据id")
    private Long id;

    @ApiParam("主体系单据编号")
    private String billNumber;

    /**
     * Holds whatever status string the caller sets; nothing in this class checks it.
     */
    @ApiParam("主体系单据状态")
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
