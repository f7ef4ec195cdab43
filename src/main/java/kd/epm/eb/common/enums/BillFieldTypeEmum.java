/*
 * Pairs each bill field type code with its display name; getNameByNumber is the only lookup.
 */
package kd.epm.eb.common.enums;

/**
 * 业务单据注册字段的类型：编码（预置字段表的 controldim）与名称（注册数据的字段维度）
 */
public enum BillFieldTypeEmum {

    ORGFIELD("ORGFIELD", "组织"),
    ACCOUNTFIELD("ACCOUNTFIELD", "科目"),
    PERIODFIELD("PERIODFIELD", "期间"),
    CURRENCYFIELD("CURRENCYFIELD", "币种"),
    AMOUNTFIELD("AMOUNTFIELD", "金额"),
    WRITEOFFFIELD("WRITEOFFFIELD", "冲销字段");

    private final String number;

    private final String name;

    BillFieldTypeEmum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /** 按编码取名称，未知编码为 null */
    public static String getNameByNumber(String number) {
        // A linear scan of all six constants. A null number returns null, because equals is called
        // on the constant's number.
        for (BillFieldTypeEmum type : values()) {
            if (type.number.equals(number)) {
                return type.name;
            }
        }
        return null;
    }
}
