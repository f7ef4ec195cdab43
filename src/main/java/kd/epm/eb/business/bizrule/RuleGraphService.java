/*
 * Rebuilds a model's rule dependency table from the rules' formulas. A single pass over the
 * model's rules splits each formula at its first '=' into written and read member sets. Every pair
 * of distinct rules is then compared. The table is replaced in a new transaction, so the old edges
 * are deleted and the new ones inserted together.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 业务规则公式依赖图：公式 "[成员] = 表达式" 中，等号左侧的成员由规则写入，右侧的成员被规则读取；
 * 规则 A 读取了规则 B 写入的成员，则 A 依赖 B（t_eb_rulegraph 一行）。
 */
public final class RuleGraphService {

    private static final RuleGraphService INSTANCE = new RuleGraphService();

    /**
     * Captures the non-empty text between square brackets. "[]" does not match.
     */
    private static final Pattern MEMBER = Pattern.compile("\\[([^\\]]+)]");

    private RuleGraphService() {
    }

    public static RuleGraphService getInstance() {
        return INSTANCE;
    }

    /** 按模型重建规则依赖 */
    public void updateGraphByModel(long modelId) {
        // Both maps are keyed by rule fid, and a rule appears in them only if its formula has text
        // before an '='.
        Map<Long, Set<String>> writes = new LinkedHashMap<>(16);
        Map<Long, Set<String>> reads = new LinkedHashMap<>(16);
        try (DataSet ds = DB.queryDataSet("RuleGraphService.queryRule", BgBaseConstant.epm,
                "select fid, fformula from t_eb_bizruleset where fmodel = ?", new Object[]{modelId})) {
            for (Row row : ds) {
                String formula = row.getString("fformula");
                // A null formula, a formula without '=', or one starting with '=' is skipped.
                // Everything after the first '=' counts as read.
                int eq = formula == null ? -1 : formula.indexOf('=');
                if (eq > 0) {
                    writes.put(row.getLong("fid"), members(formula.substring(0, eq)));
                    reads.put(row.getLong("fid"), members(formula.substring(eq + 1)));
                }
            }
        }
        List<Object[]> edges = new ArrayList<>(16);
        // Compares every reading rule with every writing rule. For rules 1 "[A] = [B]" and 2 "[B]
        // = [C]", rule 1 reads B, which rule 2 writes, giving the edge (1, 2). A rule never
        // depends on itself.
        reads.forEach((ruleId, readMembers) -> writes.forEach((dependId, writeMembers) -> {
            if (!ruleId.equals(dependId) && readMembers.stream().anyMatch(writeMembers::contains)) {
                edges.add(new Object[]{DB.genGlobalLongId(), modelId, ruleId, dependId});
            }
        }));
        // requiresNew runs the delete and the insert in their own transaction. On a runtime error
        // both are rolled back and the old edges stay.
        try (TXHandle tx = TX.requiresNew("RuleGraphService.updateGraphByModel")) {
            try {
                DB.execute(BgBaseConstant.epm, "delete from t_eb_rulegraph where fmodelid = ?", new Object[]{modelId});
                DB.executeBatch(BgBaseConstant.epm,
                        "insert into t_eb_rulegraph(fid, fmodelid, fruleid, fdependruleid) values (?,?,?,?)", edges);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Collects the trimmed bracket contents of the text, with duplicates removed.
     */
    private static Set<String> members(String text) {
        Set<String> members = new HashSet<>(16);
        Matcher matcher = MEMBER.matcher(text);
        while (matcher.find()) {
            members.add(matcher.group(1).trim());
        }
        return members;
    }
}
