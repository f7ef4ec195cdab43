/*
 * Exposes budget member operations (query, update, add, delete, move and rename) as open API POST
 * endpoints under "member". Each endpoint follows the same flow: it creates a LogStats collector,
 * records a begin marker, and passes that collector to the matching Impl's get factory before
 * calling the operation with the raw parameter map. A successful return value becomes the success
 * payload. Any exception becomes a failure result whose code is the operation name followed by
 * "-error". The end marker and a single log line are always written, whether the call succeeded or
 * failed.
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
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.impl.MemberAddNewImpl;
import kd.epm.eb.service.openapi.impl.MemberDeleteImpl;
import kd.epm.eb.service.openapi.impl.MemberMoveImpl;
import kd.epm.eb.service.openapi.impl.MemberQueryImpl;
import kd.epm.eb.service.openapi.impl.MemberUpdateImpl;
import kd.epm.eb.service.openapi.impl.MemberUpdateNameImpl;

@ApiController(value = "bgmd", desc = "")
@ApiMapping("member")
public class MemberController implements Serializable {

    /**
     * One shared logger; every endpoint writes its collected LogStats text here once per call.
     */
    private static final Log log = LogFactory.getLog(MemberController.class);

    @ApiPostMapping(value = "/query", desc = "query")
    public CustomApiResult<List<Map<String, Object>>> query(
            @ApiParam("queryParam") Map<String, Object> params) {

        // The collector is per request and is handed to the Impl, so entries the Impl adds appear
        // in the same log line between the begin and end markers.
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-query.");

        CustomApiResult rst;
        try {
            // The Impl's list of row maps becomes the success payload unchanged.
            rst = CustomApiResult.success(MemberQueryImpl.get(stats).query(params));
        } catch (Exception ex) {
            // Catching Exception means the caller always gets a result object; only the exception
            // message is returned, and the stack trace is not logged here.
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        } finally {
            // Running in finally ensures the end marker and the log line are written even when the
            // Impl throws, so every begin has a matching end.
            stats.addInfo("end-MemberService-query.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/update", desc = "update")
    public CustomApiResult<Map<String, Object>> update(
            @ApiParam("updateParam") Map<String, Object> params) {

        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-update.");

        CustomApiResult rst;
        try {
            // The update result map is returned as the payload.
            rst = CustomApiResult.success(MemberUpdateImpl.get(stats).update(params));
        } catch (Exception ex) {
            // The failure code "update-error" lets callers tell which operation failed.
            rst = CustomApiResult.fail("update-error", ex.getMessage());
        } finally {
            stats.addInfo("end-MemberService-update.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/addnew", desc = "addnew")
    public CustomApiResult<Map<String, Object>> addnew(
            @ApiParam("addnewParam") Map<String, Object> params) {

        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-addnew.");

        CustomApiResult rst;
        try {
            // The Impl method is named addNew, while the endpoint path and failure code use
            // "addnew".
            rst = CustomApiResult.success(MemberAddNewImpl.get(stats).addNew(params));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("addnew-error", ex.getMessage());
        } finally {
            stats.addInfo("end-MemberService-addnew.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/delete", desc = "delete")
    public CustomApiResult<Map<String, Object>> delete(
            @ApiParam("deleteParam") Map<String, Object> params) {

        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-delete.");

        CustomApiResult rst;
        try {
            // The delete outcome map is passed through as the success payload.
            rst = CustomApiResult.success(MemberDeleteImpl.get(stats).delete(params));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("delete-error", ex.getMessage());
        } finally {
            stats.addInfo("end-MemberService-delete.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/move", desc = "move")
    public CustomApiResult<Map<String, Object>> move(
            @ApiParam("moveParam") Map<String, Object> params) {

        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-move.");

        CustomApiResult rst;
        try {
            // The move parameters go to MemberMoveImpl unchanged; any checks happen there.
            rst = CustomApiResult.success(MemberMoveImpl.get(stats).move(params));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("move-error", ex.getMessage());
        } finally {
            stats.addInfo("end-MemberService-move.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value = "/updateName", desc = "updateName")
    public CustomApiResult<Map<String, Object>> updateName(
            @ApiParam("updateNameParam") Map<String, Object> params) {

        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-updateName.");

        CustomApiResult rst;
        try {
            // Renames are handled by a separate Impl, not by the general update path.
            rst = CustomApiResult.success(MemberUpdateNameImpl.get(stats).updateName(params));
        } catch (Exception ex) {
            rst = CustomApiResult.fail("updateName-error", ex.getMessage());
        } finally {
            stats.addInfo("end-MemberService-updateName.");
            log.info(stats.toString());
        }
        return rst;
    }
}
