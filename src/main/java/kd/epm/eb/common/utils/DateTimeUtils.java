/*
 * Parses date text by trying a fixed list of patterns in turn, returning the result of the first
 * that succeeds, or null.
 */
package kd.epm.eb.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期解析
 */
public final class DateTimeUtils {

    /**
     * Order matters: parsing stops once a pattern is satisfied and ignores trailing text, so
     * longer patterns come first; otherwise text with a time would match a date-only pattern and
     * lose its time.
     */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private DateTimeUtils() {
    }

    /** 按常用格式解析日期，无法解析时为 null */
    public static Date parseToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Strict mode rejects out-of-range fields, such as month 13, instead of rolling
                // them over.
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException ignored) {
                // 试下一种格式
            }
        }
        return null;
    }
}
