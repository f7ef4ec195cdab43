/*
 * Answers member permission questions from database records. A model administrator, listed in
 * t_eb_modelperm directly or through a user group, bypasses member checks. Otherwise permission
 * bits come from t_eb_membpermrecord and its detail rows. getPermMembIds combines those bits with
 * the cached dimension tree to extend grants to descendants. hasManagerPerm checks a single
 * member. The DataPermTypeEnum overload first maps old types through switchOldPermType.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员权限帮助类
 */
public final class DimMembPermHelper {

    private DimMembPermHelper() {
    }

    /**
     * 旧权限类型转为新权限类型；无权限对应可读（升级时记为无可读权限）
     */
    public static DimMembPermType switchOldPermType(DataPermTypeEnum oldType) {
        // WRITE and MANAGER map to the new types of the same name; every other old type maps to
        // READ.
        switch (oldType) {
            case WRITE:
                return DimMembPermType.WRITE;
            case MANAGER:
                return DimMembPermType.MANAGER;
            default:
                return DimMembPermType.READ;
        }
    }

    /**
     * 当前用户在业务模型（bizModelId，0 为不分业务模型）下有某权限的维度成员 id。
     * 当前用户是体系管理员（epm_modelperm 中的用户或其用户组）时不受限，返回 null；
     * 否则取成员权限记录（t_eb_membpermrecord 及明细）：可读、可写在数据权限组，可授权、可管理在管理权限组；
     * withChildren 为 true 时，带“延伸至下级”标记的授权成员连同其全部下级一起返回。维度不存在时返回空集合。
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType,
                                           boolean withChildren) {
        Long userId = UserUtils.getUserId();
        // A null result means the admin check succeeded and no restriction applies; callers must
        // tell this apart from an empty set, which means no members.
        if (isModelAdmin(modelId, userId)) {
            return null;
        }
        Set<Long> result = new HashSet<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return result;
        }
        // READ, WRITE and DATAPERMEXTENDS look in the data permission group; every other type
        // looks in the manager group.
        PermGroupEnum group = permType == DimMembPermType.READ || permType == DimMembPermType.WRITE
                || permType == DimMembPermType.DATAPERMEXTENDS ? PermGroupEnum.DATA : PermGroupEnum.MANAGER;
        String sql = "select d.fmemberid, d.fpermval from t_eb_membpermrecord m inner join t_eb_membpermrecorddetail d on d.fid = m.fid"
                + " where m.fmodelid = ? and m.fdimensionid = ? and m.fuserid = ? and m.fbizctrlrangeid = ? and m.fpermgroup = ?";
        Set<Long> extended = new HashSet<>(16);
        // A null business model id is queried as 0, the scope not tied to any business model.
        try (DataSet ds = DB.queryDataSet("DimMembPermHelper.getPermMembIds", BgBaseConstant.epm, sql,
                new Object[]{modelId, dimension.getId(), userId, bizModelId == null ? 0L : bizModelId, group.getValue()})) {
            for (Row row : ds) {
                Integer permVal = row.getInteger("fpermval");
                // A null permission value is treated as 0 before the bit test.
                byte val = permVal == null ? 0 : permVal.byteValue();
                if (permType.hasPerm(val)) {
                    result.add(row.getLong("fmemberid"));
                    // A member is expanded later only if it passes the requested permission and
                    // also carries the extend bit.
                    if (DimMembPermType.DATAPERMEXTENDS.hasPerm(val)) {
                        extended.add(row.getLong("fmemberid"));
                    }
                }
            }
        }
        // Descendants are added only when withChildren is true and at least one granted member
        // carries the extend flag.
        if (withChildren && !extended.isEmpty()) {
            List<Long> stack = new ArrayList<>(extended);
            while (!stack.isEmpty()) {
                // A member missing from the cached dimension adds no children.
                Member member = dimension.getMember(stack.remove(stack.size() - 1));
                for (Member child : member == null ? Collections.<Member>emptyList() : member.getChildren()) {
                    // Because of short-circuiting, extended.add runs only for a child already in
                    // result. A child is pushed when it is new to result or new to extended, and a
                    // child already in both is not walked again.
                    if (result.add(child.getId()) || extended.add(child.getId())) {
                        stack.add(child.getId());
                    }
                }
            }
        }
        return result;
    }

    /** 用户是否体系管理员：体系可见性（epm_modelperm）中直接列出或所在用户组被列出 */
    public static boolean isModelAdmin(Long modelId, Long userId) {
        // A user entry matches when fusers, cast to text, equals the user id as a string; a group
        // entry matches when the user belongs to that group according to t_sec_usergroupstaff.
        String sql = "select 1 from t_eb_modelperm m inner join t_eb_modelpermentry e on e.fid = m.fid"
                + " where m.fmodelid = ? and ((e.fetype = 'bos_user' and cast(e.fusers as varchar(100)) = ?)"
                + " or (e.fetype = 'bos_usergroup' and exists (select 1 from t_sec_usergroupstaff s"
                + " where cast(s.fusergroupid as varchar(100)) = cast(e.fusers as varchar(100)) and s.fuserid = ?)))";
        try (DataSet ds = DB.queryDataSet("DimMembPermHelper.isModelAdmin", BgBaseConstant.epm, sql,
                new Object[]{modelId, String.valueOf(userId), userId})) {
            // Any matching row makes the user an administrator.
            return ds.hasNext();
        }
    }

    /**
     * 用户对成员是否有管理权限：体系管理员有；否则须有该成员的可管理权限记录（管理权限组，不分业务模型）
     */
    public static boolean hasManagerPerm(Long memberId, Long dimensionId, Long userId, Long modelId) {
        if (isModelAdmin(modelId, userId)) {
            return true;
        }
        String sql = "select d.fpermval from t_eb_membpermrecord m inner join t_eb_membpermrecorddetail d on d.fid = m.fid"
                + " where m.fmodelid = ? and m.fdimensionid = ? and m.fuserid = ? and m.fbizctrlrangeid = ? and m.fpermgroup = ? and d.fmemberid = ?";
        // Only manager-group records with business model scope 0 for this member are read, and one
        // row with the MANAGER bit is enough.
        try (DataSet ds = DB.queryDataSet("DimMembPermHelper.hasManagerPerm", BgBaseConstant.epm, sql,
                new Object[]{modelId, dimensionId, userId, 0L, PermGroupEnum.MANAGER.getValue(), memberId})) {
            for (Row row : ds) {
                Integer permVal = row.getInteger("fpermval");
                if (permVal != null && DimMembPermType.MANAGER.hasPerm(permVal.byteValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 可用成员 id（同 getPermMembIds），按旧权限类型（DataPermTypeEnum）：可读、可写、可管理对应新权限类型，见 switchOldPermType
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DataPermTypeEnum permType,
                                           boolean withChildren) {
        // Old types go through switchOldPermType, so any type other than WRITE or MANAGER asks for
        // READ.
        return getPermMembIds(dimNumber, modelId, bizModelId, switchOldPermType(permType), withChildren);
    }
}
