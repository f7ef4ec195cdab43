/*
 * Maps each preset change-type member code to its formula written with member codes and the same
 * formula written with member names. getFormulaData scans the constants in order and returns the
 * two strings as a fixed-size list.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;

/**
 * 变动类型预置成员的公式：公式（按成员编码）与公式名称（按成员名称）
 */
public enum ChangeTypeFormulaEnum {

    /** 本期 = 期末余额 - 期初 */
    CURRENTPERIOD("CurrentPeriod", "[EndingBalance]-[BOP]", "[期末余额]-[期初]"),
    /** 期末余额 = 期初 + 本期 */
    ENDINGBALANCE("EndingBalance", "[BOP]+[CurrentPeriod]", "[期初]+[本期]"),
    /** 期初 = 上期期末余额 */
    BOP("BOP", "[EndingBalance].Prev", "[期末余额].上期"),
    /** 本年累计 = 本年各期本期之和 */
    YTD("YTD", "Sum([CurrentPeriod].YearToDate)", "Sum([本期].本年累计)");

    private final String number;

    private final String formula;

    private final String formulaName;

    ChangeTypeFormulaEnum(String number, String formula, String formulaName) {
        this.number = number;
        this.formula = formula;
        this.formulaName = formulaName;
    }

    /**
     * 成员的公式数据
     *
     * @param number 变动类型成员编码
     * @return [公式, 公式名称]；无预置公式的成员返回 null
     */
    public static List<String> getFormulaData(String number) {
        for (ChangeTypeFormulaEnum value : values()) {
            // Matching is exact and case-sensitive, and a null number matches no constant, so it
            // falls through to null.
            if (value.number.equals(number)) {
                return Arrays.asList(value.formula, value.formulaName);
            }
        }
        return null;
    }
}
