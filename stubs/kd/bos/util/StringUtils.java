/* Stand-in for the Cosmic platform (kd.bos): string checks, handed on to commons-lang3. */
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
