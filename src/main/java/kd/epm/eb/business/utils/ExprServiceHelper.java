/*
 * Builds an AccountExpr from rule rows of eb_bizruleset, selected either by an id list or by
 * template plus an optional filter, and ordered by number. build drops duplicate ids, gets an
 * order from sortByDependency using t_eb_rulegraph, and adds each non-blank formula in that order,
 * so a rule comes after the rules it depends on. sortByDependency and visit form a depth-first
 * post-order walk.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.business.AccountExpr;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 表达式服务：从业务规则（eb_bizruleset）装载账户公式表达式，规则按依赖（t_eb_rulegraph）排序，被依赖的先算
 */
public final class ExprServiceHelper {

    private static final String RULE_ENTITY = "eb_bizruleset";

    private static final String RULE_FIELDS = "id, number, formula";

    private ExprServiceHelper() {
    }

    /**
     * 按规则 id 装载账户公式
     *
     * @param bizruleIds 业务规则 id
     * @param calcRange  计算范围：维度编码 -> 成员编码
     * @return 账户公式表达式，无规则时为 null
     */
    public static AccountExpr loadFromReportAccExpr(List<Long> bizruleIds, Map<String, Set<String>> calcRange) {
        if (bizruleIds == null || bizruleIds.isEmpty()) {
            return null;
        }
        // The ids are copied into a new ArrayList for the IN filter.
        return build(QueryServiceHelper.query(RULE_ENTITY, RULE_FIELDS,
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(bizruleIds))}, "number"), calcRange);
    }

    /**
     * 装载模板的账户公式
     *
     * @param templateId 模板 id（规则的 template）
     * @param calcRange  计算范围：维度编码 -> 成员编码
     * @param qFilter    规则的其他条件，如执行类型
     * @return 账户公式表达式，无规则时为 null
     */
    public static AccountExpr loadFromReportAccExpr(Long templateId, Map<String, Set<String>> calcRange, QFilter qFilter) {
        if (templateId == null || templateId == 0L) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("template", "=", templateId));
        if (qFilter != null) {
            filters.add(qFilter);
        }
        return build(QueryServiceHelper.query(RULE_ENTITY, RULE_FIELDS, filters.toArray(new QFilter[0]), "number"), calcRange);
    }

    private static AccountExpr build(List<DynamicObject> rules, Map<String, Set<String>> calcRange) {
        // Null is returned only when no rules are found; if rules exist but every formula is
        // blank, an AccountExpr with no formulas still comes back.
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        Map<Long, DynamicObject> byId = new LinkedHashMap<>(16);
        for (DynamicObject rule : rules) {
            // putIfAbsent keeps the first row per id, and the LinkedHashMap keeps number order,
            // which becomes the base order for sorting.
            byId.putIfAbsent(rule.getLong("id"), rule);
        }
        AccountExpr expr = new AccountExpr();
        expr.setCalcRange(calcRange);
        for (Long ruleId : sortByDependency(byId.keySet())) {
            DynamicObject rule = byId.get(ruleId);
            String formula = rule.getString("formula");
            // Null or whitespace-only formulas are skipped, but their rules still took part in the
            // ordering.
            if (formula != null && !formula.trim().isEmpty()) {
                expr.addFormula(ruleId, rule.getString("number"), formula);
            }
        }
        return expr;
    }

    /** 按依赖排序：规则依赖的规则（t_eb_rulegraph 中 fruleid 依赖 fdependruleid）排在前；成环的按原顺序 */
    private static List<Long> sortByDependency(Set<Long> ruleIds) {
        Map<Long, Set<Long>> depends = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder().append("select fruleid, fdependruleid from t_eb_rulegraph where").appendIn("fruleid", ruleIds);
        try (DataSet ds = DB.queryDataSet("ExprServiceHelper.ruleGraph", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                Long depend = row.getLong("fdependruleid");
                // Edges to rules outside the loaded set are ignored, so ordering concerns only
                // rules loaded together.
                if (ruleIds.contains(depend)) {
                    depends.computeIfAbsent(row.getLong("fruleid"), k -> new HashSet<>(4)).add(depend);
                }
            }
        }
        List<Long> sorted = new ArrayList<>(ruleIds.size());
        Set<Long> visiting = new HashSet<>(16);
        // Rules are visited in number order, so rules without dependencies keep that order.
        for (Long id : ruleIds) {
            visit(id, depends, visiting, sorted);
        }
        return sorted;
    }

    private static void visit(Long id, Map<Long, Set<Long>> depends, Set<Long> visiting, List<Long> sorted) {
        // A rule already placed is skipped, and a rule still being visited means a cycle, so the
        // walk returns there instead of recursing. Example: A depends on B and B on A; visiting A
        // visits B, B's visit of A returns at once, so B is placed and then A, giving [B, A].
        if (sorted.contains(id) || !visiting.add(id)) {
            return;
        }
        for (Long depend : depends.getOrDefault(id, new HashSet<>(0))) {
            visit(depend, depends, visiting, sorted);
        }
        // Added only after all its dependencies, so each dependency comes before it.
        sorted.add(id);
    }
}
