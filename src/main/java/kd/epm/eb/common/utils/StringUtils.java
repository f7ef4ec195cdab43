package kd.epm.eb.common.utils;

import java.util.Collection;

/**
 * 字符串工具
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Collection<?> items, String separator) {
        return join(items.toArray(), separator);
    }

    public static String join(Object[] items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
