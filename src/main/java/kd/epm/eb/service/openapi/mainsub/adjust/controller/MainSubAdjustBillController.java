/*
 * Exposes a POST endpoint at mainSubAdjust/createMainAdjust that hands the validated request DTO
 * to MainSubAdjustBillServiceImpl and wraps its response in a success result. A KDException
 * becomes a failure result carrying its error code and message. Other exceptions are not caught
 * here and propagate out of the method.
 */
package kd.epm.eb.service.openapi.mainsub.adjust.controller;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.exception.KDException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.openapi.mainsub.adjust.dto.MainSubAdjustBillRequestDto;
import kd.epm.eb.service.openapi.mainsub.adjust.dto.MainSubAdjustBillResponseDto;
import kd.epm.eb.service.openapi.mainsub.adjust.service.MainSubAdjustBillService;
import kd.epm.eb.service.openapi.mainsub.adjust.service.MainSubAdjustBillServiceImpl;

@ApiController(value = "AdjustBill", desc = "调整调剂单")
@ApiMapping("mainSubAdjust")
public class MainSubAdjustBillController implements Serializable {

    /**
     * 生成主子体系调整调剂单
     */
    @ApiPostMapping(value = "/createMainAdjust", desc = "生成主体系调整调剂单")
    public CustomApiResult<MainSubAdjustBillResponseDto> createMainAdjust(@NotNull @Valid @ApiParam("生成主体系调整调剂单请求参数") MainSubAdjustBillRequestDto requestDto) {
        try {
            // A new service instance is created per request, so the controller holds no state
            // between calls.
            MainSubAdjustBillService mainSubAdjustBillService = new MainSubAdjustBillServiceImpl();
            MainSubAdjustBillResponseDto responseDto = mainSubAdjustBillService.createMainSubAdjustBill(requestDto);
            return CustomApiResult.success(responseDto);
        } catch (KDException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }
}
