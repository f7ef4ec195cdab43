/*
 * Collects query filters in a list so they can be handed to platform queries as one array, where
 * they apply together.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构建：逐个加入条件，取出时为“且”关系的条件数组
 */
public class QFBuilder {

    /**
     * Holds only non-null filters, in the order they were added.
     */
    private final List<QFilter> filters = new ArrayList<>(4);

    /** 以一个条件开始 */
    public QFBuilder(String field, String cp, Object value) {
        add(field, cp, value);
    }

    public QFBuilder() {
    }

    /** 加入一个条件，空条件忽略 */
    public QFBuilder add(QFilter filter) {
        // Skipping null lets callers pass optional conditions without checking them first.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /** 加入条件 field cp value，如 add("number", "in", numbers) */
    public QFBuilder add(String field, String cp, Object value) {
        return add(new QFilter(field, cp, value));
    }

    /** 加入多个条件 */
    public QFBuilder add(List<QFilter> filters) {
        if (filters != null) {
            // Each element goes through add, so nulls inside the list are skipped as well; a null
            // list adds nothing.
            filters.forEach(this::add);
        }
        return this;
    }

    /** 已加入的条件 */
    /** 去掉全部条件 */
    public QFBuilder clear() {
        filters.clear();
        return this;
    }

    public List<QFilter> getFilters() {
        // Returns the live list, so changes made to it change the builder.
        return filters;
    }

    public QFilter[] toArray() {
        // Builds a new array on each call, so editing it leaves the builder untouched.
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        // Returns the same result as toArray.
        return toArray();
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
