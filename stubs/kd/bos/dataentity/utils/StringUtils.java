/* Stand-in for the Cosmic platform (kd.bos): string checks, as kd.bos.util.StringUtils. */
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return kd.bos.util.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return kd.bos.util.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.util.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return kd.bos.util.StringUtils.isNotBlank(s);
    }

    public static boolean equals(String a, String b) {
        return kd.bos.util.StringUtils.equals(a, b);
    }

    public static String join(Object[] items, String separator) {
        return kd.bos.util.StringUtils.join(items, separator);
    }

    /** Concatenates the parts, as the platform's join of strings. */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
