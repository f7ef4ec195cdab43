/* Stand-in for the Cosmic platform (kd.bos): the answer of a web-API plug-in. */
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;
    private int httpStatus = 200;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.errorCode = "400";
        result.message = message;
        return result;
    }

    public static ApiResult ex(Exception e) {
        ApiResult result = fail(e.getMessage() == null ? e.toString() : e.getMessage());
        result.errorCode = "500";
        result.httpStatus = 500;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }
}
