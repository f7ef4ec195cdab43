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
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return defaultValue;
        }
        try {
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
