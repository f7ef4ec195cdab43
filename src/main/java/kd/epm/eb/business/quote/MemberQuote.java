/*
 * Reads, checks and deletes rows of `t_eb_member_quote`, which links source objects (resource type
 * and id) to the dimension members they reference. `checkQuote` expands each checked member to its
 * members via the model cache, queries which of those ids are referenced, and reports each hit as
 * the checked member it came from. When asked, it also checks through the OLAP service whether
 * unreferenced members hold data. The other queries build parameterised SQL with
 * `SqlBuilder.appendIn` and collect results into insertion-ordered sets and maps; each delete
 * method issues one statement. The single instance holds no state.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 成员引用（t_eb_member_quote）的查询、检查与清除
 */
public final class MemberQuote {

    private static final MemberQuote INSTANCE = new MemberQuote();

    private MemberQuote() {
    }

    public static MemberQuote get() {
        return INSTANCE;
    }

    /**
     * 检查成员是否被引用：成员或其下级被其他对象引用，或（checkData 时）在立方体中有数据
     *
     * @return 被引用的成员 id（检查的成员中的）
     */
    public Set<Long> checkQuote(QuoteBuilder builder) {
        Set<Long> quoted = new LinkedHashSet<>(16);
        if (builder.getMemberIds().isEmpty()) {
            return quoted;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(builder.getModelId());
        Dimension dimension = modelCache.getDimension(builder.getDimensionId());
        // 成员及其下级
        Map<Long, Long> topByMember = new HashMap<>(16);
        for (Long memberId : builder.getMemberIds()) {
            Member member = dimension == null ? null : dimension.getMember(memberId);
            // A member that is missing from the cache, or that belongs to a dimension the cache
            // cannot find, is checked on its own id only.
            if (member == null) {
                topByMember.put(memberId, memberId);
                continue;
            }
            for (Member sub : member.getAllMembers()) {
                topByMember.putIfAbsent(sub.getId(), memberId);
            }
        }
        // Only references of member type MEMBER are counted here.
        SqlBuilder sql = new SqlBuilder().append("select distinct fmemberid from t_eb_member_quote where fmodelid = ?"
                + " and fdimensionid = ? and fmembertype = ? and ", builder.getModelId(), builder.getDimensionId(),
                MemberTypeEnum.MEMBER.getNumber()).appendIn("fmemberid", topByMember.keySet());
        try (DataSet ds = DB.queryDataSet("MemberQuote.checkQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // A hit on any mapped id is reported as its checked member, so a reference to a
                // descendant marks the ancestor as referenced.
                quoted.add(topByMember.get(row.getLong("fmemberid")));
            }
        }
        // The data check skips members already found referenced, which saves one `hasData` call
        // per such member. It queries the datasets returned for this model and dimension.
        if (builder.isCheckData() && dimension != null) {
            DynamicObject modelRow = BusinessDataServiceHelper.loadSingleFromCache(builder.getModelId(), "epm_model");
            Model model = Model.of(modelRow);
            for (Long memberId : builder.getMemberIds()) {
                Member member = dimension.getMember(memberId);
                if (member != null && !quoted.contains(memberId) && ShrekOlapServiceHelper.hasData(model,
                        DatasetServiceHelper.getAllDatasets(builder.getModelId(), dimension.getNumber()),
                        dimension.getNumber(), member.getNumber())) {
                    quoted.add(memberId);
                }
            }
        }
        return quoted;
    }

    /** 删除来源对象的引用 */
    public boolean delete(int resource, Collection<Long> sourceIds) {
        // Returns false for empty input without touching the database; otherwise returns true when
        // at least one row was deleted.
        if (sourceIds == null || sourceIds.isEmpty()) {
            return false;
        }
        SqlBuilder sql = new SqlBuilder().append("delete from t_eb_member_quote where fresource = ? and ", String.valueOf(resource))
                .appendIn("fresourceid", sourceIds);
        return DB.update(BgBaseConstant.epm, sql.getSQL(), sql.getParams()) > 0;
    }

    /** 成员中被该类来源对象引用的成员 id */
    public Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> memberIds, int resource) {
        Set<Long> quoted = new LinkedHashSet<>(16);
        if (memberIds == null || memberIds.isEmpty()) {
            return quoted;
        }
        // The ids are matched as given, with no expansion to descendants, unlike `checkQuote`.
        SqlBuilder sql = new SqlBuilder().append("select distinct fmemberid from t_eb_member_quote where fmodelid = ?"
                + " and fdimensionid = ? and fresource = ? and ", modelId, dimensionId, String.valueOf(resource))
                .appendIn("fmemberid", memberIds);
        try (DataSet ds = DB.queryDataSet("MemberQuote.queryQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                quoted.add(row.getLong("fmemberid"));
            }
        }
        return quoted;
    }

    /**
     * 来源对象中引用了某一组成员的对象：members 每项为一组（维度 id -> 成员 id），来源对象引用了一组中的全部成员即选中；
     * variableMap 为变量成员 id -> 实际成员 id，引用了变量也算引用了实际成员
     */
    public Set<Long> filterQuote(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap,
                                 List<Map<Long, Long>> members) {
        Set<Long> result = new LinkedHashSet<>(16);
        if (resourceIds == null || resourceIds.isEmpty() || members == null || members.isEmpty()) {
            return result;
        }
        // 来源对象 -> 引用的 维度|成员
        Map<Long, Set<String>> quotes = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder().append("select fresourceid, fdimensionid, fmemberid from t_eb_member_quote"
                + " where fmodelid = ? and ", modelId).appendIn("fresourceid", resourceIds);
        // A non-zero business model id also admits rows with `fbizmodelid` 0; a null or zero id
        // applies no business-model condition.
        if (busModelId != null && busModelId != 0L) {
            sql.append(" and fbizmodelid in (0, ?)", busModelId);
        }
        try (DataSet ds = DB.queryDataSet("MemberQuote.filterQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Long memberId = row.getLong("fmemberid");
                Set<String> set = quotes.computeIfAbsent(row.getLong("fresourceid"), k -> new LinkedHashSet<>());
                // References are stored as "dimensionId|memberId" strings so that group entries
                // can be tested by set lookup. A variable member also adds its mapped actual
                // member. Example: a row for member 10 in dimension 5, with `variableMap` {10→20},
                // adds "5|10" and "5|20".
                set.add(row.getLong("fdimensionid") + "|" + memberId);
                if (variableMap != null && variableMap.containsKey(memberId)) {
                    set.add(row.getLong("fdimensionid") + "|" + variableMap.get(memberId));
                }
            }
        }
        // A source object is selected when any one group has all of its entries among the object's
        // references. Empty groups never match, and source objects with no rows never appear in
        // `quotes`.
        for (Map.Entry<Long, Set<String>> entry : quotes.entrySet()) {
            for (Map<Long, Long> group : members) {
                boolean all = !group.isEmpty();
                for (Map.Entry<Long, Long> member : group.entrySet()) {
                    if (!entry.getValue().contains(member.getKey() + "|" + member.getValue())) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    result.add(entry.getKey());
                    break;
                }
            }
        }
        return result;
    }

    /** 来源对象引用的成员：维度 id -> 成员类型 -> 成员 id */
    public Map<Long, Map<String, Set<Long>>> queryQuote(Long resourceId) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>(16);
        // Ordering by `fid` keeps each member set in insertion order of the rows.
        try (DataSet ds = DB.queryDataSet("MemberQuote.queryQuoteByResource", BgBaseConstant.epm,
                "select fdimensionid, fmembertype, fmemberid from t_eb_member_quote where fresourceid = ? order by fid",
                new Object[]{resourceId})) {
            for (Row row : ds) {
                result.computeIfAbsent(row.getLong("fdimensionid"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(row.getString("fmembertype"), k -> new LinkedHashSet<>()).add(row.getLong("fmemberid"));
            }
        }
        return result;
    }

    /** 模板引用的成员：模板 id -> 维度 id -> [成员 id, 成员类型] */
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(Set<Long> resourceIdSet) {
        Map<Long, Map<Long, List<Object[]>>> result = new LinkedHashMap<>(16);
        if (resourceIdSet == null || resourceIdSet.isEmpty()) {
            return result;
        }
        // Each reference is stored as an array of {member id as Long, member type as String}, in
        // `fid` order within its dimension.
        SqlBuilder sql = new SqlBuilder().append("select fresourceid, fdimensionid, fmemberid, fmembertype from t_eb_member_quote where ")
                .appendIn("fresourceid", resourceIdSet).append(" order by fid");
        try (DataSet ds = DB.queryDataSet("MemberQuote.queryTemplateQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                result.computeIfAbsent(row.getLong("fresourceid"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(row.getLong("fdimensionid"), k -> new ArrayList<>())
                        .add(new Object[]{row.getLong("fmemberid"), row.getString("fmembertype")});
            }
        }
        return result;
    }

    /** 清除成员的全部引用 */
    public void clearQuote(Long modelId, Long dimensionId, Long... memberIds) {
        // Deletes the references of these members from every resource type; an empty argument list
        // returns without running a query.
        if (memberIds == null || memberIds.length == 0) {
            return;
        }
        SqlBuilder sql = new SqlBuilder().append("delete from t_eb_member_quote where fmodelid = ? and fdimensionid = ? and ",
                modelId, dimensionId).appendIn("fmemberid", memberIds);
        DB.update(BgBaseConstant.epm, sql.getSQL(), sql.getParams());
    }

}
