/*
 * Serializable reply whose null properties Jackson omits. The primitive success flag is always
 * written, so a no-arg instance serializes as just success true.
 */
package kd.epm.eb.service.entity;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 微服务的结果（JSON 中不含空的属性）：success；成功时 data 为结果数据，失败时 message 为错误信息（文本），或 data 为错误列表
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MsResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String message;

    private Object data;

    /** 成功，无数据 */
    public MsResult() {
    }

    /**
     * @param success 是否成功
     * @param data 成功时为结果数据；失败时文本为错误信息，其他（如错误列表）为数据
     */
    public MsResult(boolean success, Object data) {
        this.success = success;
        // On failure, null or a String goes to message: new MsResult(false, "x") has message "x"
        // and no data. A failure with a list keeps it in data, and any success keeps data as
        // given, even a String.
        if (!success && (data == null || data instanceof String)) {
            this.message = (String) data;
        } else {
            this.data = data;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
