/*
 * Request body for creating a main-model adjustment bill from a sub-model bill: it carries the sub
 * bill's number and a preview flag. Its only constructor takes both values, so Java generates no
 * no-argument constructor.
 */
package kd.epm.eb.service.openapi.mainsub.adjust.dto;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class MainSubAdjustBillRequestDto implements Serializable {
    @ApiParam("子体系单据编号，必填")
    private String  subBillNumber;

    /**
     * When true, the service still saves the new bill but skips writing adjusted data to the OLAP
     * store.
     */
    @ApiParam("是否是预览，必填")
    private boolean isView;


    public MainSubAdjustBillRequestDto(@ApiParam("单据编号，必填") String subBillNumber,@ApiParam("是否是预览，必填") boolean isView) {
        this.subBillNumber = subBillNumber;
        this.isView = isView;
    }


    public String getSubBillNumber() {
        return subBillNumber;
    }

    public void setSubBillNumber(String subBillNumber) {
        this.subBillNumber = subBillNumber;
    }

    public boolean isView() {
        return isView;
    }

    public void setView(boolean view) {
        isView = view;
    }
}
