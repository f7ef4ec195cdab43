/*
 * Mutable value holder for one cell: the member array fixed at construction, a value that setValue
 * can replace, and a toString for logs.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.Arrays;

import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 单元格：成员编码数组 + 值
 */
public class KDCell implements IKDCell {

    private final String[] members;

    private Object value;

    public KDCell(String[] members, Object value) {
        // The array is kept as passed, so later changes made by the caller show through
        // getMembers.
        this.members = members;
        this.value = value;
    }

    public static KDCell of(String[] members, Object value) {
        return new KDCell(members, value);
    }

    @Override
    public String[] getMembers() {
        return members;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Arrays.toString(members) + "=" + value;
    }
}
