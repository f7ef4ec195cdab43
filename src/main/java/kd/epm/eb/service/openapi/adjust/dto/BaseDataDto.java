/*
 * Serializable API model of a number and name pair. Under bean validation the number is required
 * and must not be blank, while the name is optional. The no-arg constructor leaves both null until
 * the setters run; the two-argument constructor sets both at once.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 基础资料（维度成员、体系、业务模型等）：编码与名称，请求中按编码匹配
 */
@ApiModel
public class BaseDataDto implements Serializable {

    @NotBlank
    @ApiParam(value = "编码", required = true)
    private String number;

    @ApiParam("名称")
    private String name;

    public BaseDataDto() {
    }

    public BaseDataDto(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
