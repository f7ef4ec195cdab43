/*
 * Forwards string checks and joins to commons-lang3, so every method here accepts null.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;

/**
 * 字符串工具（委托 commons-lang3）
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Only null and "" count as empty; "  " does not.
     */
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    /**
     * Null, "" and whitespace-only text such as "  " all count as blank.
     */
    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    /**
     * Two nulls are equal; null and "" are not.
     */
    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String join(Collection<?> items, String separator) {
        // A null collection or array gives null, and null items are joined as empty text.
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Object[] items, char separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
