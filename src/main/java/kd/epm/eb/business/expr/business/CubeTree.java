/*
 * Builds an in-memory member tree for one dimension from the model cache and answers membership,
 * parent, aggregation-type, leaf and subtree questions from three maps. Only the static factory
 * `of` writes those maps, filling them in one pass over the dimension's members, so a tree does
 * not change after it is returned. The key set of `parents` defines which numbers belong to the
 * tree; `children` only records links where the parent differs from the member.
 */
package kd.epm.eb.business.expr.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 一个维度的成员树（取自体系缓存）：上级、下级、汇总符，供聚合与公式使用
 */
final class CubeTree {

    /** 汇总符：减 */
    static final String AGG_MINUS = "2";

    /** 汇总符：不参与上级汇总 */
    static final String AGG_SKIP = "3";

    private final Map<String, String> parents = new HashMap<>(16);

    /**
     * Only members with at least one child get an entry, so `isLeaf` reduces to a missing key.
     */
    private final Map<String, List<String>> children = new HashMap<>(16);

    private final Map<String, String> aggTypes = new HashMap<>(16);

    private CubeTree() {
    }

    /** 体系中维度的成员树；维度不在体系中时为空树 */
    static CubeTree of(IModelCacheHelper modelCache, String dimNumber) {
        CubeTree tree = new CubeTree();
        Dimension dimension = modelCache == null ? null : modelCache.getDimension(dimNumber);
        // A null cache or an unknown dimension gives an empty tree, where `contains` is false and
        // `isLeaf` is true for every number.
        if (dimension == null) {
            return tree;
        }
        for (Member member : dimension.getAllMembers()) {
            String number = member.getNumber();
            String parent = member.getParentNumber();
            tree.parents.put(number, parent);
            tree.aggTypes.put(number, member.getAggType());
            // A member whose parent number equals its own number is recorded in `parents` but
            // never listed as its own child, so it counts as a leaf unless other members name it
            // as parent.
            if (parent != null && !parent.equals(number)) {
                tree.children.computeIfAbsent(parent, k -> new ArrayList<>(4)).add(number);
            }
        }
        return tree;
    }

    boolean contains(String number) {
        return parents.containsKey(number);
    }

    String getParent(String number) {
        return parents.get(number);
    }

    String getAggType(String number) {
        return aggTypes.get(number);
    }

    /**
     * Also true for numbers that are not in the tree at all.
     */
    boolean isLeaf(String number) {
        return !children.containsKey(number);
    }

    /** 成员及其全部下级（成员不在树中时为空） */
    Set<String> getSelfAndDescendants(String number) {
        Set<String> result = new HashSet<>(16);
        if (!contains(number)) {
            return result;
        }
        // Iterative depth-first walk using the list as a stack. `result.add` returning false skips
        // numbers already visited, so no member is expanded twice. Example: A has children B and
        // C, and B has child D; the walk returns {A, B, C, D}.
        List<String> stack = new ArrayList<>(16);
        stack.add(number);
        while (!stack.isEmpty()) {
            String at = stack.remove(stack.size() - 1);
            if (result.add(at)) {
                stack.addAll(children.getOrDefault(at, new ArrayList<>(0)));
            }
        }
        return result;
    }
}
