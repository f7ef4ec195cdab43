/*
 * Checks and converts ids, treating null and 0 alike as an unset id.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * id 判断与转换
 */
public final class IDUtils {

    private IDUtils() {
    }

    /** 空或 0（未设的 id） */
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /** 空或 0 */
    public static boolean isEmptyLong(Long id) {
        // Same test as isNull, so the two give the same answer for every input.
        return id == null || id == 0L;
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isEmptyLong(id);
    }

    public static boolean equals(Long a, Long b) {
        return Objects.equals(a, b);
    }

    /** 数字或数字串转为 Long；空值为 0 */
    public static Long toLong(Object value) {
        if (value == null) {
            // Unlike ConvertUtils.toLong, null and blank text become 0 rather than null;
            // non-numeric text throws NumberFormatException.
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    public static List<Long> toLongs(Collection<?> values) {
        // Each element goes through toLong, so null elements become 0 and the list keeps the
        // input's order and size.
        return values.stream().map(IDUtils::toLong).collect(Collectors.toList());
    }
}
