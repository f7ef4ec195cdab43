/*
 * Builds an unmodifiable map once, at class load, from each system dimension number except Project
 * to its fact-table column name. Entries follow enum declaration order.
 */
package kd.epm.eb.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 旧 OLAP（关系库事实表）常量
 */
public final class OlapConstant {

    /** 系统维度编码 -> 事实表中存成员 id 的字段：f + 维度编码小写（自定义维度为 f + 维度的映射字段） */
    private static final Map<String, String> FIELD_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>(32);
        for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
            // Project is left out, so it has no entry and a lookup for it returns null.
            if (dimension != SysDimensionEnum.Project) {
                map.put(dimension.getNumber(), "f" + dimension.getNumber().toLowerCase(Locale.ROOT));
            }
        }
        // The unmodifiable wrapper makes the shared map read-only for every caller of getFieldMap.
        FIELD_MAP = Collections.unmodifiableMap(map);
    }

    private OlapConstant() {
    }

    /** 系统维度编码 -> 事实表字段，如 Entity -> fentity、BudgetPeriod -> fbudgetperiod */
    public static Map<String, String> getFieldMap() {
        return FIELD_MAP;
    }
}
