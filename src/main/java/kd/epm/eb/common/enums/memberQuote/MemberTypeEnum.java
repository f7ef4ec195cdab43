/*
 * Gives each quoted object type a string code and, for the two non-member types, the form key that
 * is used to look the type up.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型：维度成员、维度组合、判断条件
 */
public enum MemberTypeEnum {

    MEMBER("1", null),
    DIMGROUP("2", "eb_dimcombinationentity"),
    JUDGECONDITION("3", "eb_judgecondition");

    private final String number;

    private final String formKey;

    MemberTypeEnum(String number, String formKey) {
        this.number = number;
        this.formKey = formKey;
    }

    public String getNumber() {
        return number;
    }

    public static MemberTypeEnum getEnumByFormKey(String formKey) {
        for (MemberTypeEnum type : values()) {
            // The null check skips MEMBER, so a lookup by form key can only yield DIMGROUP or
            // JUDGECONDITION; an unknown or null key returns null.
            if (type.formKey != null && type.formKey.equals(formKey)) {
                return type;
            }
        }
        return null;
    }
}
