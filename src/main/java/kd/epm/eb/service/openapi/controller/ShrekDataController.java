/*
 * Exposes query and save endpoints under "shrek" that delegate to the ShrekServiceImpl singleton.
 * A query passes its parameters through and returns the service's row maps. A save chooses between
 * an incremental save and a full save based on the "increment" parameter, and returns an empty
 * string on success. Any exception from either endpoint becomes a failure result that carries only
 * its message.
 */
package kd.epm.eb.service.openapi.controller;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.openapi.data.ShrekServiceImpl;

@ApiController(value = "bgmd", desc = "")
@ApiMapping("shrek")
public class ShrekDataController implements Serializable {

    /**
     * The logger is declared, but neither endpoint writes to it.
     */
    private static final Log log = LogFactory.getLog(ShrekDataController.class);

    @ApiPostMapping(value = "/query", desc = "query")
    public CustomApiResult<List<Map<String, Object>>> query(
            @ApiParam("queryParam") Map<String, Object> params) {

        CustomApiResult rst;
        try {
            rst = CustomApiResult.success(ShrekServiceImpl.get().queryData(params));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value = "/save", desc = "save")
    public CustomApiResult<Map<String, Object>> save(
            @ApiParam("updateParam") Map<String, Object> params) {


        CustomApiResult rst;
        try {
            // If params is null, this call throws inside the try block, so the caller gets a
            // "save-error" failure rather than an unhandled exception.
            Object value = params.get("increment");
            boolean hasIncrement = false;
            // A Boolean is used directly, and a String goes through Boolean.parseBoolean, so
            // "TRUE" or "true" selects an incremental save while "yes" or "1" selects a full save.
            // A missing value or any other type also leaves the flag false.
            if (value instanceof Boolean) {
                hasIncrement = (Boolean) value;
            } else if (value instanceof String) {
                hasIncrement = Boolean.parseBoolean((String) value);
            }

            if (hasIncrement) {
                ShrekServiceImpl.get().saveIncrementData(params);
            } else {
                ShrekServiceImpl.get().saveData(params);
            }
            // Neither save method's return value is used; success carries an empty string.
            rst = CustomApiResult.success("");
        } catch (Exception ex) {
            rst = CustomApiResult.fail("save-error", ex.getMessage());
        }
        return rst;
    }
}
