/*
 * Converts loosely typed values to Long or boolean and returns the caller's default instead of
 * throwing when a value cannot be read.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;

/**
 * 类型转换：无法转换时取默认值
 */
public final class Convert {

    private Convert() {
    }

    /** 数字或数字串转为 Long；空值、空串或非数字时为 defaultValue */
    public static Long toLong(Object value, Long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            // Number values are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return defaultValue;
        }
        try {
            // Parsing through BigDecimal accepts decimals and exponents, so "12.7" gives 12 and
            // "1e3" gives 1000; values beyond the Long range keep only their low 64 bits.
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 布尔值、数字（非 0 为真）或文本（true/1 为真，false/0 为假）转为 boolean；空值或无法识别时为 defaultValue */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, including 0.5 and negative values.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        // Text is trimmed first, so " TRUE " counts as true, while "yes" or "2" fall through to
        // the default.
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defaultValue;
    }
}
