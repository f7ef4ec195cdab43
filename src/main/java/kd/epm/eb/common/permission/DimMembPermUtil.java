/*
 * Formats dimension short codes for storage and builds the member tree that a user may read in one
 * dimension. getMembTreeNodeWithDataPerm loads the dimension from the model cache and gets the
 * readable member ids from DimMembPermHelper. It marks each readable member and all of its
 * ancestors as visible. It then links the visible members under a synthetic root node that stands
 * for the dimension.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;

/**
 * 维度成员权限工具
 */
public final class DimMembPermUtil {

    private DimMembPermUtil() {
    }

    /**
     * 权限主记录上保存的维度简码串：简码前后加逗号（如 ",ET,"），按简码查询时不会误配其他简码；简码为空返回 null
     */
    public static String getDimShortNumsStr(String dimShortNum) {
        // A null or blank code yields null, not ",,". Otherwise the trimmed code is wrapped, so "
        // ET " becomes ",ET,".
        if (dimShortNum == null || dimShortNum.trim().isEmpty()) {
            return null;
        }
        return "," + dimShortNum.trim() + ",";
    }

    /**
     * 用户有数据权限（可读）的维度成员树：根节点为维度（id 0，编码为维度编码），其下为维度的顶层成员，
     * 有权限的成员连同其全部上级按成员树挂接（体系管理员为全部成员）。维度不存在时返回 null。
     * 权限取自 DimMembPermHelper.getPermMembIds（当前用户，userId 为当前用户）。
     */
    public static DimMembPermTreeNode getMembTreeNodeWithDataPerm(Long modelId, Long bizModelId, Long userId, String dimNumber) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        // A null bizModelId is passed as 0, the model-level range. The trailing true is passed
        // through unchanged to DimMembPermHelper.
        Set<Long> permIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId == null ? 0L : bizModelId,
                DimMembPermType.READ, true);
        List<Member> all = dimension.getAllMembers();
        Set<Long> visible = new HashSet<>(all.size());
        for (Member member : all) {
            // A null permIds is taken as every member being readable.
            if (permIds == null || permIds.contains(member.getId())) {
                Member current = member;
                int guard = 0;
                // The climb stops at the first ancestor that is already visible, because add then
                // returns false. It also stops at a missing parent or after 1000 steps. So a chain
                // that was climbed once is not walked again.
                while (current != null && visible.add(current.getId()) && guard++ < 1000) {
                    current = dimension.getMember(current.getParentId());
                }
            }
        }
        DimMembPermTreeNode root = new DimMembPermTreeNode(0L, dimension.getNumber(), dimension.getName());
        Map<Long, DimMembPermTreeNode> nodes = new HashMap<>(all.size());
        List<Member> ordered = new ArrayList<>(all);
        // A node is hung under its parent's node only when that parent was placed earlier in this
        // list. Otherwise, as for top-level members, it goes under the root.
        for (Member member : ordered) {
            if (!visible.contains(member.getId())) {
                continue;
            }
            DimMembPermTreeNode node = new DimMembPermTreeNode(member.getId(), member.getNumber(), member.getName());
            nodes.put(member.getId(), node);
            DimMembPermTreeNode parent = nodes.get(member.getParentId());
            (parent == null ? root : parent).addChild(node);
        }
        return root;
    }
}
