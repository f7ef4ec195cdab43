/*
 * Contract for building a main-model adjustment bill from the sub-model bill named in the request,
 * returning the new bill's details.
 */
package kd.epm.eb.service.openapi.mainsub.adjust.service;

import kd.epm.eb.service.openapi.mainsub.adjust.dto.MainSubAdjustBillRequestDto;
import kd.epm.eb.service.openapi.mainsub.adjust.dto.MainSubAdjustBillResponseDto;

public interface MainSubAdjustBillService {
    MainSubAdjustBillResponseDto createMainSubAdjustBill(MainSubAdjustBillRequestDto requestDto);
}
