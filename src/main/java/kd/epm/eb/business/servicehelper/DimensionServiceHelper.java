/*
 * Maintains dimension member trees stored in the member table behind an entity: parent id, long
 * number (ancestor numbers joined by "!"), level, leaf flag and sort sequence, all changed with
 * direct SQL on the epm route. moveMember reads both rows through readTree and rewrites the moved
 * subtree's long numbers and levels. It then sets the parent and a sequence taken from
 * getMaxChildSeq, and repairs leaf flags with updateIsLeafByParentId. Query helpers return mutable
 * lists through toList. afterMemberChange is the follow-up to a member change: it bumps the
 * dimension version, drops the model cache, posts an event and pushes members to the OLAP cube
 * when the model needs it.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 维度成员树（成员表）的维护：上级、长编码（以 ! 相连）、层级、叶子标志、排序号
 */
public final class DimensionServiceHelper {

    /** 长编码分隔符 */
    public static final String LONG_NUMBER_SPLIT = "!";

    private DimensionServiceHelper() {
    }

    /** 成员树实体的成员表 */
    public static String getMemberTable(String entityNumber) {
        // The member table name is the alias of the entity's data entity type; every SQL statement
        // in this class concatenates it into the statement text.
        return EntityMetadataCache.getDataEntityType(entityNumber).getAlias();
    }

    /** 按上级重算叶子标志：没有下级的为叶子 */
    public static void updateIsLeafByParentId(Collection<Long> parentIds, Long modelId, Long dimensionId, String entityNumber) {
        // Null or empty input does nothing, and null or 0 entries in the loop are skipped too, so
        // a root's parent id can be passed without effect.
        if (parentIds == null || parentIds.isEmpty()) {
            return;
        }
        String table = getMemberTable(entityNumber);
        for (Long parentId : parentIds) {
            if (parentId == null || parentId == 0L) {
                continue;
            }
            // One statement per parent: fisleaf becomes '0' when any row names it as fparentid and
            // '1' otherwise, so calling this for a parent that still has children leaves it
            // non-leaf.
            DB.update(BgBaseConstant.epm, "update " + table + " set fisleaf = case when exists (select 1 from " + table
                    + " c where c.fparentid = ?) then '0' else '1' end where fid = ?", new Object[]{parentId, parentId});
        }
    }

    /** 直接下级，按排序号 */
    public static List<DynamicObject> queryChildren(String selectFields, Long parentId, String entityNumber) {
        // Only rows whose parent equals parentId are returned, ordered by dseq, so grandchildren
        // are not included.
        return toList(QueryServiceHelper.query(entityNumber, selectFields,
                new QFilter[]{new QFilter("parent", "=", parentId)}, "dseq"));
    }

    /** 科目的直接下级：公共科目和该数据集的科目，按排序号 */
    public static List<DynamicObject> queryAccountChildren(String selectFields, Long parentId, Long datasetId) {
        QFilter filter = new QFilter("parent", "=", parentId);
        // With a null or 0 dataset there is no dataset condition and children from every dataset
        // come back; otherwise only dataset 0 (shared accounts) and the given dataset match.
        if (datasetId != null && datasetId != 0L) {
            filter.and("dataset", "in", new Long[]{0L, datasetId});
        }
        return toList(QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), selectFields,
                new QFilter[]{filter}, "dseq"));
    }

    /** 按编码取成员 */
    public static DynamicObject queryMemberByNumber(String entityNumber, Long modelId, String number, String selectFields) {
        // Both the model and the number are filtered, so members of other models with the same
        // number are excluded.
        return QueryServiceHelper.queryOne(entityNumber, selectFields,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** 上级下最大的排序号，没有下级时为 0 */
    public static int getMaxChildSeq(String entityNumber, Long parentId) {
        // max() over no rows yields one row with a null value, which becomes 0, so the first child
        // placed under a parent by moveMember gets sequence 1.
        try (DataSet ds = DB.queryDataSet("getMaxChildSeq", BgBaseConstant.epm, "select max(fseq) fseq from "
                + getMemberTable(entityNumber) + " where fparentid = ?", new Object[]{parentId})) {
            if (ds.hasNext()) {
                Integer seq = ds.next().getInteger("fseq");
                return seq == null ? 0 : seq;
            }
        }
        return 0;
    }

    /**
     * 把成员（连同下级）移到新上级下：改上级、排在新上级的下级最后，重算本成员和下级的长编码、层级，
     * 新上级不再是叶子，原上级没有下级时成为叶子
     */
    public static void moveMember(String entityNumber, Long memberId, Long newParentId) {
        // Both rows are read before anything is written; if either id has no row, the method
        // returns without changing data.
        String table = getMemberTable(entityNumber);
        Object[] member = readTree(table, memberId);
        Object[] parent = readTree(table, newParentId);
        if (member == null || parent == null) {
            return;
        }
        Long oldParentId = (Long) member[0];
        String oldLongNumber = (String) member[1];
        int oldLevel = (Integer) member[2];
        String number = (String) member[3];
        // Example: moving member B with long number A!B at level 2 under parent X with long number
        // X at level 1 gives X!B at level 2. The subtree update keeps each descendant's tail after
        // the old prefix, so A!B!C (tail from position 4, "!C") becomes X!B!C, and every level
        // shifts by newLevel - oldLevel, here 0.
        String newLongNumber = parent[1] + LONG_NUMBER_SPLIT + number;
        int newLevel = (Integer) parent[2] + 1;
        // Taken before fparentid changes, so the moved member itself is counted only if it was
        // already a child of the new parent; either way it lands last.
        int seq = getMaxChildSeq(entityNumber, newParentId) + 1;
        // 同一体系、维度中本成员及下级（长编码以本成员长编码开头）
        DB.update(BgBaseConstant.epm, "update " + table + " set flongnumber = concat(?, substring(flongnumber, ?)),"
                        + " flevel = flevel + ? where fmodelid = (select fmodelid from " + table + " where fid = ?)"
                        + " and fdimensionid = (select fdimensionid from " + table + " where fid = ?)"
                        + " and (fid = ? or flongnumber like ? escape '\\')",
                new Object[]{newLongNumber, oldLongNumber.length() + 1, newLevel - oldLevel, memberId, memberId, memberId,
                        oldLongNumber.replaceAll("[\\\\%_]", "\\\\$0") + LONG_NUMBER_SPLIT + "%"});
        // Runs after the subtree rewrite. That rewrite finds descendants with LIKE on the old long
        // number plus "!", with backslash, percent and underscore escaped so they match literally.
        // It keeps to the moved member's model and dimension through subqueries on memberId.
        DB.update(BgBaseConstant.epm, "update " + table + " set fparentid = ?, fseq = ? where fid = ?",
                new Object[]{newParentId, seq, memberId});
        // The new parent now has a child, so it is marked non-leaf directly without a
        // recalculation.
        DB.update(BgBaseConstant.epm, "update " + table + " set fisleaf = '0' where fid = ?", new Object[]{newParentId});
        // The old parent may have lost its last child, which the recalculation detects; a null or
        // 0 old parent (a root) is skipped inside updateIsLeafByParentId.
        updateIsLeafByParentId(Collections.singleton(oldParentId), null, null, entityNumber);
    }

    /** 上级 id、长编码、层级、编码 */
    private static Object[] readTree(String table, Long id) {
        try (DataSet ds = DB.queryDataSet("readTree", BgBaseConstant.epm, "select fparentid, flongnumber, flevel, fnumber from "
                + table + " where fid = ?", new Object[]{id})) {
            if (!ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            Integer level = row.getInteger("flevel");
            String longNumber = row.getString("flongnumber");
            // A missing long number falls back to the member number and a missing level falls back
            // to 1, so a row with unset tree columns is handled as a top-level path.
            return new Object[]{row.getLong("fparentid"), longNumber == null ? row.getString("fnumber") : longNumber,
                    level == null ? 1 : level, row.getString("fnumber")};
        }
    }

    /** 修改成员名称：当前语言的多语言名称，成员表本身有名称列时一并修改 */
    public static void updateMemberName(String entityNumber, Long memberId, String name) {
        String table = getMemberTable(entityNumber);
        // Names for the current language go to the _l table when it exists: the row for Lang.get()
        // is updated, and one is inserted with a new global id as fpkid when no row was updated.
        if (DB.exitsTable(BgBaseConstant.epm, table + "_l")) {
            int count = DB.update(BgBaseConstant.epm, "update " + table + "_l set fname = ? where fid = ? and flocaleid = ?",
                    new Object[]{name, memberId, Lang.get().name()});
            if (count == 0) {
                DB.update(BgBaseConstant.epm, "insert into " + table + "_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)",
                        new Object[]{String.valueOf(DB.genGlobalLongId()), memberId, Lang.get().name(), name});
            }
        }
        // The base table is updated only when it has an fname column, read from the database
        // column list on each call.
        if (DB.getColumnNames(BgBaseConstant.epm, table).contains("fname")) {
            DB.update(BgBaseConstant.epm, "update " + table + " set fname = ? where fid = ?", new Object[]{name, memberId});
        }
    }

    /**
     * 维度成员变化之后：更新维度版本，丢弃模型缓存，发布成员变化事件，把维度的成员同步到立方体
     */
    public static void afterMemberChange(Long modelId, Long dimensionId, String dimNumber, Collection<Long> memberIds) {
        // Order: the dimension version comes first, then the cached model is removed so later
        // reads rebuild it, then the change event is posted asynchronously, so listeners may run
        // after this method returns.
        CubeUtils.updateDimensionVersion(modelId, dimensionId);
        ModelCacheContext.removeModel(modelId);
        EventBusUtil.asyncPost(new MemberChangeEvent(modelId, dimensionId, memberIds));
        DynamicObject modelRow = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        // Cube sync happens only when needDMLOlap accepts the model row; then all of the model's
        // datasets for this dimension are updated with the model's default cube config.
        if (!ShrekOlapServiceHelper.needDMLOlap(modelRow)) {
            return;
        }
        Model model = Model.of(modelRow);
        ShrekOlapServiceHelper.updateDimension(model, DatasetServiceHelper.getAllDatasets(modelId, dimNumber), dimNumber,
                ShrekConfigServiceHelper.getDefaultConfig(model));
    }

    private static List<DynamicObject> toList(DynamicObjectCollection rows) {
        // Null query results become an empty list; otherwise rows are copied into a new ArrayList
        // that callers may modify.
        return rows == null ? new ArrayList<>(0) : new ArrayList<>(rows);
    }
}
