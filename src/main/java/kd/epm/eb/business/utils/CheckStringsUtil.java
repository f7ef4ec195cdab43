/*
 * Validates codes: a string passes only if it consists wholly of one or more ASCII letters or
 * digits.
 */
package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

/**
 * 编码等字符串的校验
 */
public final class CheckStringsUtil {

    private static final Pattern LETTERS_DIGITS = Pattern.compile("[A-Za-z0-9]+");

    private CheckStringsUtil() {
    }

    /** 自定义属性（值）编码：非空，只含半角字母和数字 */
    public static boolean checkAllowNumStartForCustonProperty(String number) {
        // matches() needs the whole string to fit, so "A01" passes while "A-01", "" and null fail.
        return number != null && LETTERS_DIGITS.matcher(number).matches();
    }
}
