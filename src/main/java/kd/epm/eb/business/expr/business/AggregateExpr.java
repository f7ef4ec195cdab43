/*
 * Rolls detail data up the member trees within the given ranges and saves the parent totals.
 * execute builds a tree and a scope for each cube dimension that has range members, then reads
 * every stored cell with one select. For each leaf cell in scope, chains builds, per dimension,
 * the members to aggregate to along with their signs. addUp then adds the value to every
 * combination of those members except the cell itself. Totals are saved one measure at a time.
 */
package kd.epm.eb.business.expr.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 聚合表达式：在各维度给定的成员范围内，把明细（叶子）成员上的数据按成员树逐级汇总到上级（汇总符：加、减、不参与），
 * 上级的合计作为存储数据写回立方体。
 * 范围：给出成员的维度，范围为所给成员及其下级，沿树汇总至所给成员为止；未给出的维度不汇总，保持数据原有成员。
 */
public class AggregateExpr implements IExpress {

    private static final Log log = LogFactory.getLog(AggregateExpr.class);

    /** 维度编码 -> 成员编码 */
    private final Map<String, Set<String>> members = new LinkedHashMap<>(16);

    /** 加入各维度的范围成员 */
    public void addMembers(Map<String, Set<String>> dimMembers) {
        // Members of a dimension given more than once are merged; a null map, a null dimension or
        // an empty set adds nothing.
        if (dimMembers == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : dimMembers.entrySet()) {
            addMembers(entry.getKey(), entry.getValue());
        }
    }

    /** 加入一个维度的范围成员 */
    public void addMembers(String dimension, Set<String> numbers) {
        if (dimension == null || numbers == null || numbers.isEmpty()) {
            return;
        }
        members.computeIfAbsent(dimension, k -> new LinkedHashSet<>(16)).addAll(numbers);
    }

    /**
     * The map is returned live, so changes to it change the scope used by execute.
     */
    public Map<String, Set<String>> getMembers() {
        return members;
    }

    @Override
    public void execute(IModelCacheHelper modelCache, OlapConnection connection) {
        String[] cubeDims = connection.getDimensions();
        int dimCount = cubeDims.length;
        CubeTree[] trees = new CubeTree[dimCount];
        List<Set<String>> scopes = new ArrayList<>(dimCount);
        boolean aggregates = false;
        for (int i = 0; i < dimCount; i++) {
            Set<String> named = members.get(cubeDims[i]);
            if (named == null) {
                scopes.add(null);
                continue;
            }
            trees[i] = CubeTree.of(modelCache, cubeDims[i]);
            // Unlike AccountExpr, the scope holds only what getSelfAndDescendants returns for each
            // named member.
            Set<String> scope = new HashSet<>(16);
            for (String number : named) {
                scope.addAll(trees[i].getSelfAndDescendants(number));
            }
            scopes.add(scope);
            aggregates = true;
        }
        // When none of the cube's dimensions has range members, nothing is read or saved.
        if (!aggregates) {
            return;
        }
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(cubeDims);
        // The select has no filters, so all stored cells are read and filtered by chains.
        CellSet stored = connection.select(select);
        String[] measures = stored.getMeasures();
        Map<List<String>, BigDecimal[]> totals = new LinkedHashMap<>(16);
        for (int row = 0; row < stored.size(); row++) {
            String[] cell = stored.getMembers(row);
            List<List<String>> chains = new ArrayList<>(dimCount);
            List<List<Integer>> signs = new ArrayList<>(dimCount);
            // Cells outside a scope or on a non-leaf member are skipped, so parent values already
            // stored are not counted again.
            if (!chains(cell, trees, scopes, chains, signs)) {
                continue;
            }
            for (int m = 0; m < measures.length; m++) {
                Object value = stored.getValue(row, m);
                if (value instanceof BigDecimal) {
                    addUp(totals, chains, signs, m, measures.length, (BigDecimal) value);
                }
            }
        }
        if (totals.isEmpty()) {
            return;
        }
        // Each measure is saved separately, and only totals that received a value for that measure
        // are included.
        for (int m = 0; m < measures.length; m++) {
            CellSet cells = new CellSet(cubeDims, new String[]{measures[m]});
            for (Map.Entry<List<String>, BigDecimal[]> total : totals.entrySet()) {
                if (total.getValue()[m] != null) {
                    cells.add(total.getKey().toArray(new String[0]), new Object[]{total.getValue()[m]});
                }
            }
            if (cells.size() > 0) {
                SaveCommandInfo save = new SaveCommandInfo();
                save.addDimensions(cubeDims);
                save.setMeasures(new String[]{measures[m]});
                connection.save(save, cells);
            }
        }
        log.info("AggregateExpr: " + totals.size() + " parent cells saved to cube " + connection.getCubeNumber());
    }

    /**
     * 一个明细数据在各维度上汇总到的成员（自身在前，逐级向上，止于范围）与符号；不在范围内或不是明细时返回 false
     */
    private static boolean chains(String[] cell, CubeTree[] trees, List<Set<String>> scopes,
                                  List<List<String>> chains, List<List<Integer>> signs) {
        for (int i = 0; i < cell.length; i++) {
            List<String> chain = new ArrayList<>(4);
            List<Integer> sign = new ArrayList<>(4);
            chain.add(cell[i]);
            sign.add(1);
            Set<String> scope = scopes.get(i);
            if (scope != null) {
                // Dimensions without a scope keep only the cell's own member, so no rollup happens
                // on them.
                if (!scope.contains(cell[i]) || !trees[i].isLeaf(cell[i])) {
                    return false;
                }
                int current = 1;
                String at = cell[i];
                // The walk stops at a member marked skip; the sign flips at each minus member and
                // carries upward, so a minus leaf under a plus parent gives -1 to both the parent
                // and the grandparent.
                while (!CubeTree.AGG_SKIP.equals(trees[i].getAggType(at))) {
                    current = CubeTree.AGG_MINUS.equals(trees[i].getAggType(at)) ? -current : current;
                    String parent = trees[i].getParent(at);
                    // The walk also ends at the top of the tree, at a parent outside the scope, or
                    // at a member already in the chain, which stops a loop in the tree.
                    if (parent == null || !scope.contains(parent) || chain.contains(parent)) {
                        break;
                    }
                    chain.add(parent);
                    sign.add(current);
                    at = parent;
                }
            }
            chains.add(chain);
            signs.add(sign);
        }
        return true;
    }

    /** 把明细值加到各维度所汇总到的成员组合上（明细自身的组合除外） */
    private static void addUp(Map<List<String>, BigDecimal[]> totals, List<List<String>> chains, List<List<Integer>> signs,
                              int measure, int measureCount, BigDecimal value) {
        // at works as an odometer over all chains; with chains [L, P] and [E1, E0], all signs +1,
        // the value goes to (L, E0), (P, E1) and (P, E0), while (L, E1) is the cell itself.
        int[] at = new int[chains.size()];
        while (true) {
            boolean self = true;
            int sign = 1;
            String[] key = new String[at.length];
            for (int i = 0; i < at.length; i++) {
                self &= at[i] == 0;
                // The sign of a combination is the product of the signs of its dimensions, so two
                // minus legs give a plus.
                sign *= signs.get(i).get(at[i]);
                key[i] = chains.get(i).get(at[i]);
            }
            if (!self) {
                BigDecimal[] values = totals.computeIfAbsent(Arrays.asList(key), k -> new BigDecimal[measureCount]);
                BigDecimal add = sign < 0 ? value.negate() : value;
                values[measure] = values[measure] == null ? add : values[measure].add(add);
            }
            // The last index advances first and carries to the left when it wraps; the loop ends
            // once every index has wrapped.
            int i = at.length - 1;
            while (i >= 0 && at[i] == chains.get(i).size() - 1) {
                at[i] = 0;
                i--;
            }
            if (i < 0) {
                return;
            }
            at[i]++;
        }
    }

    @Override
    public String toString() {
        return "AggregateExpr" + members;
    }
}
