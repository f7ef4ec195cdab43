package kd.epm.eb.common.openapi.entity;

import kd.bos.entity.api.ApiResult;

/**
 * EB 接口的返回结果：成功时 errorCode 为 0，失败时 success 为 false 并带提示信息
 */
public class EBApiResult extends ApiResult {

    public static ApiResult success(Object data) {
        return ApiResult.success(data);
    }

    /** 失败结果：success 为 false，errorCode 为 400，message 为提示信息 */
    public static ApiResult fail(String message) {
        ApiResult result = ApiResult.fail(message);
        // Sets success to false explicitly on the returned result.
        result.setSuccess(false);
        return result;
    }
}
