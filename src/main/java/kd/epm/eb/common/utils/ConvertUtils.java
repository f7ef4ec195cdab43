/*
 * Converts numbers and numeric text to Long, mapping null and blank text to null.
 */
package kd.epm.eb.common.utils;

/**
 * 类型转换
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /** 数字或数字串转为 Long；空值为 null */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractions are truncated, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        // Non-numeric text throws NumberFormatException.
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
