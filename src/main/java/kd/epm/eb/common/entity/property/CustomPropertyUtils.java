/*
 * Static helpers that read a dimension's custom properties and their values through the cached
 * business-data loader. They also read or delete the member-to-value links in
 * t_eb_memberpropertyvalue with direct SQL. Null or empty id collections short-circuit: loads and
 * queries return empty results, and deletes do nothing.
 */
package kd.epm.eb.common.entity.property;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 维度成员的自定义属性：属性（eb_customproperty）、属性值（eb_custompropertyvalue），
 * 成员取的属性值在 t_eb_memberpropertyvalue（fid 为成员 id）
 */
public final class CustomPropertyUtils {

    private CustomPropertyUtils() {
    }

    /** 维度的自定义属性（id -> 属性：id、number、name） */
    public static Map<Object, DynamicObject> getCustomProperty(Long modelId, Long dimensionId) {
        // Both filters apply together, so only properties of this model and this dimension are
        // returned.
        return BusinessDataServiceHelper.loadFromCache("eb_customproperty", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)});
    }

    /** 属性值（id -> 属性值，字段按 selectFields） */
    public static Map<Object, DynamicObject> getCustomPropertyValue(Collection<Long> valueIds, String selectFields) {
        // Skips the load for empty input and returns an immutable empty map.
        if (valueIds == null || valueIds.isEmpty()) {
            return Collections.emptyMap();
        }
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", selectFields,
                new QFilter[]{new QFilter("id", "in", valueIds)});
    }

    /** 成员取的属性值：成员 id -> 属性值 id */
    public static Map<Long, Set<Long>> queryPropertyValue(Collection<Long> memberIds) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>(16);
        if (memberIds == null || memberIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fpropertyvalueid from t_eb_memberpropertyvalue where ")
                .appendIn("fid", memberIds).append(" order by fid, fseq");
        try (DataSet ds = DB.queryDataSet("queryPropertyValue", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // LinkedHashSet keeps that fseq order and drops a value id repeated for the same
                // member.
                result.computeIfAbsent(row.getLong("fid"), k -> new LinkedHashSet<>()).add(row.getLong("fpropertyvalueid"));
            }
        }
        return result;
    }

    /** 删除成员取的属性值（成员删除时） */
    public static void deletePropertyByRef(Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder().append("delete from t_eb_memberpropertyvalue where ").appendIn("fid", memberIds);
        // The same builder supplies both the SQL text and its bound parameters to DB.update.
        DB.update(BgBaseConstant.epm, sql.getSQL(), sql.getParams());
    }
}
