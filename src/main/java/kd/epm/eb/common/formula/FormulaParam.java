/*
 * Immutable parameters for a fetch formula; the budget period string is split at its first dot
 * into a year code and a period code.
 */
package kd.epm.eb.common.formula;

import java.io.Serializable;

/**
 * 取数公式的公共参数：组织（实体成员编码）、预算期间（FY年度.M期间，如 FY2024.M01）、公式名称
 */
public class FormulaParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityNum;

    private final String budgetPeriod;

    private final String formulaName;

    public FormulaParam(String entityNum, String budgetPeriod, String formulaName) {
        this.entityNum = entityNum;
        this.budgetPeriod = budgetPeriod;
        this.formulaName = formulaName;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getBudgetPeriod() {
        return budgetPeriod;
    }

    public String getFormulaName() {
        return formulaName;
    }

    /** 年度成员编码：预算期间点号前的部分 */
    public String getYearNum() {
        // For FY2024.M01 the index is 6 and the year is FY2024; with no dot, or with a null
        // period, the whole value is returned, which may be null.
        int index = budgetPeriod == null ? -1 : budgetPeriod.indexOf('.');
        return index < 0 ? budgetPeriod : budgetPeriod.substring(0, index);
    }

    /** 期间成员编码：预算期间点号后的部分，没有时为 null */
    public String getPeriodNum() {
        int index = budgetPeriod == null ? -1 : budgetPeriod.indexOf('.');
        // For FY2024.M01 this yields M01, and FY2024.M01.X yields M01.X because only the first dot
        // splits; no dot or a null period yields null.
        return index < 0 ? null : budgetPeriod.substring(index + 1);
    }
}
