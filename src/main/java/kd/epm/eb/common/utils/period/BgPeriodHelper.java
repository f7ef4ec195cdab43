/*
 * Classifies budget period member numbers by granularity with one regular expression: a four-digit
 * fiscal year, optionally followed by a half-year, quarter or month suffix.
 */
package kd.epm.eb.common.utils.period;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 预算期间成员编码的解析：FY2023 年，FY2023.H1 半年，FY2023.Q1 季，FY2023.M01 月
 */
public final class BgPeriodHelper {

    /**
     * Group 1 is the year and group 2 the optional suffix; months need two digits from 01 to 12,
     * so FY2023.M1 and FY2023.M13 do not match.
     */
    private static final Pattern PERIOD = Pattern.compile("FY(\\d{4})(?:\\.(H[12]|Q[1-4]|M(?:0[1-9]|1[0-2])))?");

    private BgPeriodHelper() {
    }

    /** 期间类型：type 为 1 年、2 半年、3 季、4 月 */
    public enum PeriodType {
        YEAR(1), HALF_YEAR(2), QUARTER(3), MONTH(4);

        private final int type;

        PeriodType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /** 按编码解析期间类型；不是预算期间编码（如根成员 BudgetPeriod）时为 null */
    public static PeriodType parse(String number) {
        if (number == null) {
            return null;
        }
        // matches() needs the whole trimmed text to fit the pattern, so FY2023.Q1x or FY23 give
        // null.
        Matcher matcher = PERIOD.matcher(number.trim());
        if (!matcher.matches()) {
            return null;
        }
        String part = matcher.group(2);
        if (part == null) {
            return PeriodType.YEAR;
        }
        // Only H, Q or M can start the suffix here, so the default branch is the month case.
        switch (part.charAt(0)) {
            case 'H':
                return PeriodType.HALF_YEAR;
            case 'Q':
                return PeriodType.QUARTER;
            default:
                return PeriodType.MONTH;
        }
    }
}
