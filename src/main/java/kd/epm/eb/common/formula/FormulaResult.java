/*
 * Result of one formula evaluation, built through ofValue for success or ofError for failure; the
 * setters allow any field to be changed afterwards.
 */
package kd.epm.eb.common.formula;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 一次取数公式的结果：成功时为取到的值，失败时为提示信息
 */
public class FormulaResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private BigDecimal value;

    private String message;

    public static FormulaResult ofValue(BigDecimal value) {
        FormulaResult result = new FormulaResult();
        result.success = true;
        // The message stays null; ofValue(null) still gives a success with a null value.
        result.value = value;
        return result;
    }

    public static FormulaResult ofError(String message) {
        FormulaResult result = new FormulaResult();
        result.success = false;
        // The value stays null, so callers must check isSuccess before they read getValue.
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
