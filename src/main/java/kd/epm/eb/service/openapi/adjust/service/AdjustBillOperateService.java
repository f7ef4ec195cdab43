/*
 * Declares the adjustment bill operations of submit, unsubmit, audit, unaudit and delete, each
 * taking a string identifier and returning a response DTO.
 */
package kd.epm.eb.service.openapi.adjust.service;

import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;

public interface AdjustBillOperateService {
    AdjustBillResponseDto submitBill(String identify);

    AdjustBillResponseDto unsubmitBill(String identify);

    AdjustBillResponseDto auditBill(String identify);

    AdjustBillResponseDto unauditBill(String identify);

    AdjustBillResponseDto deleteBill(String identify);
}
