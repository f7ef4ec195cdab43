/*
 * Describes each preset member of the intercompany dimension: number, long number, name, leaf
 * flag, order among siblings, level and aggregation sign. The long number joins ancestor numbers
 * with !, so level equals the number of parts; InternalCompany!ICTotal, for example, has level 2.
 * Both lookups by number scan every constant in declaration order.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 往来组织维度（InternalCompany）的预置成员，往来视图中按此结构生成视图成员：
 * 一级为维度根，二级为往来合计，三级为内部往来、外部往来和无往来。
 */
public enum ICMemberEnum {

    INTERNALCOMPANY("InternalCompany", "InternalCompany", "往来组织", false, 1, 1, "+"),
    ICTOTAL("ICTotal", "InternalCompany!ICTotal", "往来合计", false, 1, 2, "+"),
    ICENTITY("ICEntity", "InternalCompany!ICTotal!ICEntity", "内部往来组织", false, 1, 3, "+"),
    ICOENTITY("ICOEntity", "InternalCompany!ICTotal!ICOEntity", "外部往来组织", false, 2, 3, "+"),
    /**
     * Only ICNone is marked as a leaf, while ICEntity and ICOEntity are level-3 members flagged as
     * non-leaf.
     */
    ICNONE("ICNone", "InternalCompany!ICTotal!ICNone", "无往来", true, 3, 3, "+");

    private final String number;

    private final String longnumber;

    private final String name;

    private final boolean leaf;

    /**
     * Position among members under the same parent; ICOEntity, for example, is second of the three
     * level-3 members.
     */
    private final int dseq;

    private final int level;

    /** 汇总运算符 */
    private final String aggoprt;

    ICMemberEnum(String number, String longnumber, String name, boolean leaf, int dseq, int level, String aggoprt) {
        this.number = number;
        this.longnumber = longnumber;
        this.name = name;
        this.leaf = leaf;
        this.dseq = dseq;
        this.level = level;
        this.aggoprt = aggoprt;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getName() {
        return name;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getDseq() {
        return dseq;
    }

    public int getLevel() {
        return level;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public static List<String> getAllNumber() {
        List<String> numbers = new ArrayList<>(values().length);
        for (ICMemberEnum value : values()) {
            numbers.add(value.number);
        }
        return numbers;
    }

    public static ICMemberEnum getEnumByNumber(String number) {
        for (ICMemberEnum value : values()) {
            // A case-sensitive match; a null number returns null, because equals is called on the
            // constant's number.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
