/*
 * Gives each quoting source a string code, from "30" to "32", which getNumber returns for storing
 * as the reference's source.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 成员引用的来源（引用方）：写入 t_eb_member_quote.fresource
 */
public enum MemberQuoteResourceEnum {

    DimGroup("30"),
    JudgeCondition("31"),
    RPTTEMPLATE("32");

    private final String number;

    MemberQuoteResourceEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
