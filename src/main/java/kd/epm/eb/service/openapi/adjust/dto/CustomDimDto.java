/*
 * Names one custom dimension member by dimension code and member code, with optional display
 * names. The detail request and response lines each hold a list of these.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CustomDimDto implements Serializable {
    @NotBlank
    @ApiParam(value = "维度编码", required = true)
    private String dimNumber;
    @ApiParam(value = "维度名称")
    private String dimName;
    @NotBlank
    @ApiParam(value = "维度成员编码", required = true)
    private String memberNumber;
    @ApiParam(value = "维度成员名称")
    private String memberName;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
