/*
 * Publishes adjustment bill operations as POST endpoints under the adjust mapping: save, submit,
 * unsubmit, delete, audit, unaudit and query. Each endpoint creates a new service object per
 * request, hands the work to it, and wraps the returned DTO or list in CustomApiResult.success. A
 * KDException from the service becomes CustomApiResult.fail carrying its error code and message,
 * while other exceptions go on to the framework. Save and query take request DTOs; the other five
 * take only a bill number and go through AdjustBillOperateService backed by
 * AdjustBillOperateServiceImpl.
 */
package kd.epm.eb.service.openapi.adjust.controller;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.exception.KDException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillQueryResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillSaveRequestDto;
import kd.epm.eb.service.openapi.adjust.service.AdjustBillOperateService;
import kd.epm.eb.service.openapi.adjust.service.AdjustBillOperateServiceImpl;
import kd.epm.eb.service.openapi.adjust.service.AdjustBillQueryService;
import kd.epm.eb.service.openapi.adjust.service.AdjustBillSaveService;

/**
 * The controller has no fields, so each request works only with the objects it creates.
 */
@ApiController(value = "AdjustBill", desc = "调整调剂单")
@ApiMapping("adjust")
public class AdjustBillController implements Serializable {

    @ApiPostMapping(value = "/save", desc = "保存")
    public CustomApiResult<AdjustBillResponseDto> save(@NotNull
                                                       @Valid @ApiParam("保存请求参数") AdjustBillSaveRequestDto requestDto) {
        try {
            AdjustBillSaveService adjustBillSaveService = new AdjustBillSaveService();
            AdjustBillResponseDto responseDto = adjustBillSaveService.saveBill(requestDto);
            return CustomApiResult.success(responseDto);
        } catch (KDException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }

    @ApiPostMapping(value = "/submit", desc = "提交")
    public CustomApiResult<AdjustBillResponseDto> submit(@NotBlank @ApiParam("单据编号") String billNumber) {
        try {
            AdjustBillOperateService adjustBillOperateService = new AdjustBillOperateServiceImpl();
            AdjustBillResponseDto responseDto = adjustBillOperateService.submitBill(billNumber);
            return CustomApiResult.success(responseDto);
        } catch (KDException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }

    /**
     * Calls unsubmitBill with the same kind of bill-number input as submit, undoing that step
     * through the same service type.
     */
    @ApiPostMapping(value = "/unsubmit", desc = "撤销")
    public CustomApiResult<AdjustBillResponseDto> unsubmit(@NotBlank @ApiParam("单据编号") String billNumber) {
        try {
            AdjustBillOperateService adjustBillOperateService = new AdjustBillOperateServiceImpl();
            AdjustBillResponseDto responseDto = adjustBillOperateService.unsubmitBill(billNumber);
            return CustomApiResult.success(responseDto);
        } catch (KDException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }

    @ApiPostMapping(value = "/delete", desc = "删除")
    public CustomApiResult<AdjustBillResponseDto> delete(@NotBlank @ApiParam("单据编号") String billNumber) {
        try {
            AdjustBillOperateService adjustBillOperateService = new AdjustBillOperateServiceImpl();
            AdjustBillResponseDto responseDto = adjustBillOperateService.deleteBill(billNumber);
            return CustomApiResult.success(responseDto);
        } catch (KDException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }

    /**
     * audit and unaudit form a pair in the same way that submit and unsubmit do, each calling its
     * matching service method.
     */
    @ApiPostMapping(value = "/audit", desc = "审核")
    public CustomApiResult<AdjustBillResponseDto> audit(@NotBlank @ApiParam("单据编号") String billNumber) {
        try {
            AdjustBillOperateService adjustBillOperateService = new AdjustBillOperateServiceImpl();
            AdjustBillResponseDto responseDto = adjustBillOperateService.auditBill(billNumber);
            return CustomApiResult.success(responseDto);
        } catch (KDException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }

    @ApiPostMapping(value = "/unaudit", desc = "反审核")
    public CustomApiResult<AdjustBillResponseDto> unaudit(@NotBlank @ApiParam("单据编号") String billNumber) {
        try {
            AdjustBillOperateService adjustBillOperateService = new AdjustBillOperateServiceImpl();
            AdjustBillResponseDto responseDto = adjustBillOperateService.unauditBill(billNumber);
            return CustomApiResult.success(responseDto);
        } catch (KDException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }

    /**
     * Returns a list, so one request can match several bills; the request DTO is checked the same
     * way as in save.
     */
    @ApiPostMapping(value = "/query", desc = "查询")
    public CustomApiResult<List<AdjustBillQueryResponseDto>> query(@NotNull
                                                                   @Valid @ApiParam("查询请求参数") AdjustBillQueryRequestDto requestDto) {
        try {
            AdjustBillQueryService queryService = new AdjustBillQueryService();
            List<AdjustBillQueryResponseDto> responseDtoList = queryService.queryBill(requestDto);
            return CustomApiResult.success(responseDtoList);
        } catch (KDException ex) {
            // The failure carries the service's own code from ex.getErrorCode().getCode() rather
            // than a generic one.
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }
}
