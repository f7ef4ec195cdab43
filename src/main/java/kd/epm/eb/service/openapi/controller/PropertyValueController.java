/*
 * Forwards property value update and add requests to the "PropertyValueService" business service
 * of the epm/eb application through DispatchServiceHelper. The parameter map is passed as the only
 * element of the argument array, and whatever the service returns becomes the success payload.
 * Unlike MemberController, these endpoints write no log entries.
 */
package kd.epm.eb.service.openapi.controller;

import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

@ApiController(value = "bgmd", desc = "")
@ApiMapping("propertyvalue")
public class PropertyValueController {


    @ApiPostMapping(value = "/update", desc = "update")
    public CustomApiResult<Object> update(
            @ApiParam("updateParam") Map<String, Object> params) {

        CustomApiResult<Object> rst;
        try {
            // invokeBizService calls the named service method with the given arguments; the map is
            // wrapped in a one-element array because the method takes a single map parameter.
            rst = CustomApiResult.success(
                    DispatchServiceHelper.invokeBizService("epm", "eb",
                            "PropertyValueService",
                            "update", new Object[]{params}));

        } catch (Exception ex) {
            // Any exception from dispatch or from the service is reduced to its message under the
            // "update-error" code.
            rst = CustomApiResult.fail("update-error", ex.getMessage());
        }
        return rst;
    }


    @ApiPostMapping(value = "/add", desc = "add")
    public CustomApiResult<Object> add(
            @ApiParam("addParam") Map<String, Object> params) {

        CustomApiResult<Object> rst;
        try {
            rst = CustomApiResult.success(
                    DispatchServiceHelper.invokeBizService("epm", "eb",
                            "PropertyValueService",
                            "add", new Object[]{params}));

        } catch (Exception ex) {
            // The failure code here is "add-error", so callers can tell which endpoint failed.
            rst = CustomApiResult.fail("add-error", ex.getMessage());
        }
        return rst;
    }

}
