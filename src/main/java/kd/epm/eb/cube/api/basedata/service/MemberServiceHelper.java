/*
 * Validates Entity member requests in memory against one snapshot of the dimension's stored
 * members, then writes inside a single transaction. The snapshot is a map from member number to
 * row, loaded once per call and shared by the helpers. getParent, nextSeq and toResult read it.
 * The add path puts each accepted member into it, so later members of the same batch can use it as
 * parent. move rewrites long numbers and levels in it in step with the database. Version bumps,
 * cache reload and cube sync run only after the transaction block, so a sync failure leaves the
 * saved rows in place.
 */
package kd.epm.eb.cube.api.basedata.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.api.basedata.entity.member.Entity;

/**
 * 成员接口服务：新增、修改体系的组织（Entity 维度）成员。
 * 成员写入成员表 t_eb_structofent（名称、简称、描述另写 t_eb_structofent_l），维护上级、长编码、层级与明细标记；
 * 之后升级维度版本与成员权限版本，重新加载模型缓存，并把维度成员同步到体系的立方体。
 */
public final class MemberServiceHelper {

    private static final Log log = LogFactory.getLog(MemberServiceHelper.class);

    /**
     * Holds no per-call state: every map and row object is built inside each call.
     */
    private static final MemberServiceHelper INSTANCE = new MemberServiceHelper();

    private static final String DIM_NUMBER = SysDimensionEnum.Entity.getNumber();

    private static final String TABLE = SysDimensionEnum.getMemberTableByNumber(DIM_NUMBER);

    /**
     * Joins ancestor numbers into a long number, e.g. parent P!Q plus number A01 gives P!Q!A01.
     * Descendant checks append it to the prefix, so P!A10 is not taken as lying under P!A1.
     */
    private static final String SEPARATOR = "!";

    /** 成员编码：字母、数字、_ - .，不以 _ . - 开头，不含 .. */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^(?![_.-])[-a-zA-Z0-9_.]+$");

    private static final String PROJECT = "epm-eb-business";

    private MemberServiceHelper() {
    }

    public static MemberServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 新增组织成员（全部校验通过才写入）。
     * @param modelNumber 体系编码
     * @param isBgmd true 为数据中心（bgmd）体系的接口，false 为 EB 体系的接口；体系类型不符时报错
     * @param members 成员：number、name 必填；parentNumber 为空时挂在维度根成员下，可为本批前面的成员
     * @return 新增成员的 id、number、name、parentNumber、longNumber、level
     */
    public List<Map<String, Object>> addEntityMembersApi(String modelNumber, boolean isBgmd, List<Entity> members) {
        // The model is checked before the member list, so a bad model number is reported even when
        // the list is empty.
        ModelInfo model = checkModel(modelNumber, isBgmd);
        if (members == null || members.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("新增成员为空。", "MemberServiceHelper_0", PROJECT));
        }
        Long dimensionId = getDimensionId(model);
        // This map grows with each accepted member of the batch. The containsKey check below
        // therefore also rejects a number repeated inside the same request.
        Map<String, MemberRow> rows = loadMembers(model.id, dimensionId);
        // Null when no stored member has the dimension's own number; getParent fails on that only
        // for a member that gives no parent number.
        MemberRow root = rows.get(DIM_NUMBER);
        List<MemberRow> added = new ArrayList<>(members.size());
        for (Entity member : members) {
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("新增成员为空。", "MemberServiceHelper_0", PROJECT));
            }
            String number = checkNumber(member.getNumber());
            if (rows.containsKey(number)) {
                throw new KDBizException(ResManager.loadResFormat("成员编码%1已存在。", "MemberServiceHelper_1", PROJECT, number));
            }
            if (StringUtils.isEmpty(trim(member.getName()))) {
                throw new KDBizException(ResManager.loadResFormat("成员%1的名称为空。", "MemberServiceHelper_2", PROJECT, number));
            }
            MemberRow parent = getParent(rows, root, member.getParentNumber());
            MemberRow row = new MemberRow();
            row.id = GlobalIdUtil.genGlobalLongId();
            row.number = number;
            row.parentId = parent.id;
            // Example: a parent with long number P!Q at level 2 gives the child P!Q!A01 at level
            // 3.
            row.longNumber = parent.longNumber + SEPARATOR + number;
            row.level = parent.level + 1;
            // Counts rows added earlier in this batch, so two new children of a parent whose
            // highest child seq is 3 get 4 and 5.
            row.seq = nextSeq(rows, parent.id);
            row.source = member;
            rows.put(number, row);
            added.add(row);
        }
        // Taken once, so every row of the batch gets the same creator, modifier and times.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Long userId = UserUtils.getUserId();
        try (TXHandle tx = TX.required("MemberServiceHelper.addEntityMembersApi")) {
            try {
                // Inserts follow the request order, so a parent added earlier in the batch is
                // written before its children.
                for (MemberRow row : added) {
                    Entity member = row.source;
                    // Resolved inside the transaction: an unknown currency throws here and the
                    // rows already inserted for this batch are rolled back with it.
                    Long currencyId = getCurrencyId(member.getCurrency());
                    // The new member is written as a leaf ('1'), with fmasterid equal to its own
                    // id. A blank aggregation operator or storage type falls back to "1" or "2",
                    // and no currency is stored as 0.
                    DB.execute(BgBaseConstant.epm, "insert into " + TABLE + " (fid, fnumber, fmodelid, fdimensionid, fname, fparentid,"
                                    + " flongnumber, flevel, fisleaf, fseq, fmasterid, fstatus, fenable, faggoprt, fstoragetype, fmembersource,"
                                    + " forgcode, fcurrencyid, fcreatorid, fcreatetime, fmodifierid, fmodifytime)"
                                    + " values (?,?,?,?,?,?,?,?,'1',?,?,'C','1',?,?,'4',?,?,?,?,?,?)",
                            new Object[]{row.id, row.number, model.id, dimensionId, trim(member.getName()), row.parentId, row.longNumber,
                                    row.level, row.seq, row.id, defaultText(member.getAggOprt(), "1"),
                                    defaultText(member.getStorageType(), "2"), member.getOrgCode(), currencyId == null ? 0L : currencyId,
                                    userId, now, userId, now});
                    // Only one text row is created, for the current language.
                    DB.execute(BgBaseConstant.epm, "insert into " + TABLE + "_l (fpkid, fid, flocaleid, fname, fdescription, fsimplename)"
                                    + " values (?,?,?,?,?,?)", new Object[]{GlobalIdUtil.genStringId(), row.id, Lang.get().name(),
                            trim(member.getName()), member.getDescription(), member.getSimpleName()});
                    // Clears the parent's leaf flag. A parent added earlier in this batch was
                    // inserted as '1', so it is updated here when its first child is written; a
                    // parent already at '0' is skipped.
                    DB.update(BgBaseConstant.epm, "update " + TABLE + " set fisleaf = '0' where fid = ? and fisleaf <> '0'",
                            new Object[]{row.parentId});
                }
            } catch (RuntimeException e) {
                // Marks the handle for rollback before rethrowing, so a failure in any statement
                // undoes the whole batch instead of leaving part of it written.
                tx.markRollback();
                throw e;
            }
        }
        // Runs after the transaction block has closed, which is why its error message reports the
        // members as already saved.
        afterChanged(model, dimensionId, "MemberServiceHelper.addEntityMembersApi");
        List<Map<String, Object>> result = new ArrayList<>(added.size());
        for (MemberRow row : added) {
            // Built from the in-memory rows, so parentNumber is resolved from the snapshot without
            // another query.
            result.add(toResult(row, rows));
        }
        return result;
    }

    /**
     * 修改一个组织成员：按编码找成员，只改传了值（非 null）的名称、简称、描述、组织编码、本位币、汇总符、存储类型；
     * 上级编码与原上级不同时移到新上级下（连同下级一起更新长编码、层级，新旧上级的明细标记随之更新）。
     * @return 修改后成员的 id、number、name、parentNumber、longNumber、level
     */
    public Map<String, Object> updateEntityMemberApi(String modelNumber, boolean isBgmd, Entity member) {
        ModelInfo model = checkModel(modelNumber, isBgmd);
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("修改成员为空。", "MemberServiceHelper_3", PROJECT));
        }
        String number = trim(member.getNumber());
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("成员编码为空。", "MemberServiceHelper_4", PROJECT));
        }
        Long dimensionId = getDimensionId(model);
        Map<String, MemberRow> rows = loadMembers(model.id, dimensionId);
        MemberRow row = rows.get(number);
        if (row == null) {
            throw new KDBizException(ResManager.loadResFormat("成员%1不存在。", "MemberServiceHelper_5", PROJECT, number));
        }
        // A null name means the name is left unchanged; a non-null name that is blank after
        // trimming is rejected.
        if (member.getName() != null && StringUtils.isEmpty(trim(member.getName()))) {
            throw new KDBizException(ResManager.loadResFormat("成员%1的名称为空。", "MemberServiceHelper_2", PROJECT, number));
        }
        MemberRow newParent = null;
        String parentNumber = trim(member.getParentNumber());
        // A blank parent number keeps the current parent.
        if (StringUtils.isNotEmpty(parentNumber)) {
            if (DIM_NUMBER.equals(number)) {
                throw new KDBizException(ResManager.loadKDString("维度根成员不能移动。", "MemberServiceHelper_6", PROJECT));
            }
            MemberRow parent = rows.get(parentNumber);
            if (parent == null) {
                throw new KDBizException(ResManager.loadResFormat("上级成员%1不存在。", "MemberServiceHelper_7", PROJECT, parentNumber));
            }
            // Rejects the member itself and any descendant. The separator suffix makes the prefix
            // test exact: P!A1 is refused as a target for P!A, but P!A10 is not taken as lying
            // under P!A1.
            if (parent == row || parent.longNumber.startsWith(row.longNumber + SEPARATOR)) {
                throw new KDBizException(ResManager.loadResFormat("不能把成员%1移到其本身或下级之下。", "MemberServiceHelper_8", PROJECT, number));
            }
            // Naming the current parent causes no move, and seq stays unchanged.
            if (!parent.id.equals(row.parentId)) {
                newParent = parent;
            }
        }
        // Resolved before the transaction, so an unknown currency fails with nothing written. A
        // blank currency gives null, which leaves the column unchanged.
        Long currencyId = getCurrencyId(member.getCurrency());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (TXHandle tx = TX.required("MemberServiceHelper.updateEntityMemberApi")) {
            try {
                // The set list always starts with modifier and time, so appendSet can prefix every
                // optional column with a comma. When all optional fields are null, only these two
                // columns change.
                StringBuilder sql = new StringBuilder("update ").append(TABLE).append(" set fmodifierid = ?, fmodifytime = ?");
                List<Object> params = new ArrayList<>(8);
                params.add(UserUtils.getUserId());
                params.add(now);
                appendSet(sql, params, "fname", trim(member.getName()));
                appendSet(sql, params, "forgcode", member.getOrgCode());
                appendSet(sql, params, "fcurrencyid", currencyId);
                appendSet(sql, params, "faggoprt", member.getAggOprt());
                appendSet(sql, params, "fstoragetype", member.getStorageType());
                sql.append(" where fid = ?");
                params.add(row.id);
                DB.update(BgBaseConstant.epm, sql.toString(), params.toArray());
                updateTexts(row.id, trim(member.getName()), member.getDescription(), member.getSimpleName());
                // The move runs in the same transaction as the field update, so a failure in
                // either one rolls back both.
                if (newParent != null) {
                    move(rows, row, newParent, model.id, dimensionId);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // Updated only after the transaction succeeds. Stored rows have no source entity, so
        // toResult reads this field.
        if (member.getName() != null) {
            row.name = trim(member.getName());
        }
        afterChanged(model, dimensionId, "MemberServiceHelper.updateEntityMemberApi");
        return toResult(row, rows);
    }

    /** 移到新上级下：本身及下级的长编码、层级，新旧上级的明细标记 */
    private void move(Map<String, MemberRow> rows, MemberRow row, MemberRow newParent, Long modelId, Long dimensionId) {
        Long oldParentId = row.parentId;
        String oldLongNumber = row.longNumber;
        String newLongNumber = newParent.longNumber + SEPARATOR + row.number;
        // Example: a member at level 3 moved under a parent at level 1 gives 1 + 1 - 3 = -1, and a
        // descendant at level 5 becomes level 4.
        int levelDiff = newParent.level + 1 - row.level;
        // The member is not yet among the new parent's children here, so it is not counted when
        // finding the next seq.
        int seq = nextSeq(rows, newParent.id);
        DB.update(BgBaseConstant.epm, "update " + TABLE + " set fparentid = ?, flongnumber = ?, flevel = ?, fseq = ? where fid = ?",
                new Object[]{newParent.id, newLongNumber, row.level + levelDiff, seq, row.id});
        // Matches only descendants: the moved row's own long number lacks the trailing separator.
        // Example: old R!X!M, new R!M, so descendant R!X!M!S becomes R!M!S.
        for (MemberRow sub : rows.values()) {
            if (sub.longNumber != null && sub.longNumber.startsWith(oldLongNumber + SEPARATOR)) {
                sub.longNumber = newLongNumber + sub.longNumber.substring(oldLongNumber.length());
                sub.level += levelDiff;
                DB.update(BgBaseConstant.epm, "update " + TABLE + " set flongnumber = ?, flevel = ? where fid = ?",
                        new Object[]{sub.longNumber, sub.level, sub.id});
            }
        }
        // The in-memory row is updated before the old-parent scan below, so the moved member no
        // longer counts as a child of its old parent.
        row.parentId = newParent.id;
        row.longNumber = newLongNumber;
        row.level += levelDiff;
        row.seq = seq;
        // The new parent now has at least this child, so it is set non-leaf without checking its
        // current flag.
        DB.update(BgBaseConstant.epm, "update " + TABLE + " set fisleaf = '0' where fid = ?", new Object[]{newParent.id});
        boolean oldHasChildren = false;
        for (MemberRow other : rows.values()) {
            if (oldParentId.equals(other.parentId)) {
                oldHasChildren = true;
                break;
            }
        }
        // The old parent becomes a leaf only when no loaded member still points to it.
        if (!oldHasChildren) {
            DB.update(BgBaseConstant.epm, "update " + TABLE + " set fisleaf = '1' where fid = ? and fmodelid = ? and fdimensionid = ?",
                    new Object[]{oldParentId, modelId, dimensionId});
        }
    }

    /**
     * Skips only null: an empty string is still written, which lets a caller clear a column.
     */
    private static void appendSet(StringBuilder sql, List<Object> params, String column, Object value) {
        if (value != null) {
            sql.append(", ").append(column).append(" = ?");
            params.add(value);
        }
    }

    /** 当前语言的名称、描述、简称：有多语言行时更新传了值的列，没有时新建 */
    private void updateTexts(Long id, String name, String description, String simpleName) {
        // Nothing was passed, so no query or write is made.
        if (name == null && description == null && simpleName == null) {
            return;
        }
        String locale = Lang.get().name();
        boolean exists;
        try (DataSet ds = DB.queryDataSet("MemberServiceHelper.texts", BgBaseConstant.epm,
                "select fpkid from " + TABLE + "_l where fid = ? and flocaleid = ?", new Object[]{id, locale})) {
            exists = ds.hasNext();
        }
        // The new row copies the main-table name. An update that passes only a description or
        // short name still leaves a name in this language.
        if (!exists) {
            DB.execute(BgBaseConstant.epm, "insert into " + TABLE + "_l (fpkid, fid, flocaleid, fname, fdescription, fsimplename)"
                    + " select ?, fid, ?, fname, null, null from " + TABLE + " where fid = ?", new Object[]{GlobalIdUtil.genStringId(), locale, id});
        }
        // Setting flocaleid to its own value keeps the statement valid when only some columns
        // follow, and lets appendSet always prefix a comma.
        StringBuilder sql = new StringBuilder("update ").append(TABLE).append("_l set flocaleid = ?");
        List<Object> params = new ArrayList<>(5);
        params.add(locale);
        appendSet(sql, params, "fname", name);
        appendSet(sql, params, "fdescription", description);
        appendSet(sql, params, "fsimplename", simpleName);
        sql.append(" where fid = ? and flocaleid = ?");
        params.add(id);
        params.add(locale);
        DB.update(BgBaseConstant.epm, sql.toString(), params.toArray());
    }

    /** 成员变化后：维度版本、成员权限版本、重新加载模型缓存、同步立方体的组织维度 */
    private void afterChanged(ModelInfo model, Long dimensionId, String source) {
        // Versions are bumped and the cache is rebuilt before the cube sync, which reads the model
        // object from that cache.
        CubeUtils.updateDimensionVersion(model.id, dimensionId);
        DimMembPermVerHelper.updateVer4MembChanged(null, model.id, dimensionId, source);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.id, true);
        Model modelObj = modelCache.getModelobj();
        // Any runtime failure of the sync is logged and rethrown as a business error that carries
        // the original message.
        try {
            ShrekOlapServiceHelper.updateDimension(modelObj, DatasetServiceHelper.getAllDatasets(model.id, DIM_NUMBER), DIM_NUMBER,
                    ShrekConfigServiceHelper.getDefaultConfig(modelObj));
        } catch (RuntimeException e) {
            log.error("MemberServiceHelper-syncolap", e);
            throw new KDBizException(ResManager.loadResFormat("成员已保存，同步立方体失败：%1", "MemberServiceHelper_9", PROJECT,
                    e.getMessage()));
        }
    }

    /**
     * Finds the model by number or display number, and requires its report type to match the
     * requested application type.
     */
    private ModelInfo checkModel(String modelNumber, boolean isBgmd) {
        if (StringUtils.isEmpty(trim(modelNumber))) {
            throw new KDBizException(ResManager.loadKDString("体系编码为空。", "MemberServiceHelper_10", PROJECT));
        }
        ModelInfo model = null;
        try (DataSet ds = DB.queryDataSet("MemberServiceHelper.model", BgBaseConstant.epm,
                "select fid, fnumber, freporttype from t_eb_model where fnumber = ? or fshownumber = ? order by fid",
                new Object[]{modelNumber.trim(), modelNumber.trim()})) {
            // Rows arrive in id order. The first row is kept unless a later row's fnumber equals
            // the input exactly. Example: input M1 matches id 10 by display number and id 20 by
            // number, so id 20 is chosen.
            for (Row row : ds) {
                if (model == null || modelNumber.trim().equals(row.getString("fnumber"))) {
                    model = new ModelInfo(row.getLong("fid"), row.getString("fnumber"), row.getString("freporttype"));
                }
            }
        }
        // A model of the other application type is reported the same way as a missing one.
        String type = isBgmd ? ApplicationTypeEnum.BGMD.getIndex() : ApplicationTypeEnum.EB.getIndex();
        if (model == null || !type.equals(model.reportType)) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "MemberServiceHelper_11", PROJECT, modelNumber));
        }
        return model;
    }

    /**
     * Takes the first matching dimension row; a model without an Entity dimension is an error.
     */
    private Long getDimensionId(ModelInfo model) {
        try (DataSet ds = DB.queryDataSet("MemberServiceHelper.dimension", BgBaseConstant.epm,
                "select fid from t_eb_dimension where fmodelid = ? and fnumber = ?", new Object[]{model.id, DIM_NUMBER})) {
            if (ds.hasNext()) {
                return ds.next().getLong("fid");
            }
        }
        throw new KDBizException(ResManager.loadResFormat("体系%1没有组织维度。", "MemberServiceHelper_12", PROJECT, model.number));
    }

    /**
     * Names come from the current language's text row, falling back to the main table, so results
     * show the caller's language where available.
     */
    private Map<String, MemberRow> loadMembers(Long modelId, Long dimensionId) {
        Map<String, MemberRow> rows = new LinkedHashMap<>(64);
        try (DataSet ds = DB.queryDataSet("MemberServiceHelper.members", BgBaseConstant.epm,
                "select a.fid, a.fnumber, a.fparentid, a.flongnumber, a.flevel, a.fseq, coalesce(l.fname, a.fname) fname"
                        + " from " + TABLE + " a left join " + TABLE + "_l l on l.fid = a.fid and l.flocaleid = ?"
                        + " where a.fmodelid = ? and a.fdimensionid = ?", new Object[]{Lang.get().name(), modelId, dimensionId})) {
            for (Row r : ds) {
                MemberRow row = new MemberRow();
                row.id = r.getLong("fid");
                row.number = r.getString("fnumber");
                Long parentId = r.getLong("fparentid");
                // A missing parent becomes 0L, so the equals calls in nextSeq, move and toResult
                // never run on null.
                row.parentId = parentId == null ? 0L : parentId;
                // Missing long number and level default to the number itself and 1, which treats
                // the row as top level.
                row.longNumber = r.getString("flongnumber") == null ? row.number : r.getString("flongnumber");
                Integer level = r.getInteger("flevel");
                row.level = level == null ? 1 : level;
                Integer seq = r.getInteger("fseq");
                row.seq = seq == null ? 0 : seq;
                row.name = r.getString("fname");
                // putIfAbsent keeps the first row read when a number repeats in the stored data.
                rows.putIfAbsent(row.number, row);
            }
        }
        return rows;
    }

    /**
     * A blank parent number selects the root; a non-blank one must already be in the snapshot,
     * which includes members added earlier in the batch.
     */
    private MemberRow getParent(Map<String, MemberRow> rows, MemberRow root, String parentNumber) {
        String number = trim(parentNumber);
        if (StringUtils.isEmpty(number)) {
            if (root == null) {
                throw new KDBizException(ResManager.loadResFormat("组织维度根成员%1不存在。", "MemberServiceHelper_13", PROJECT, DIM_NUMBER));
            }
            return root;
        }
        MemberRow parent = rows.get(number);
        if (parent == null) {
            throw new KDBizException(ResManager.loadResFormat("上级成员%1不存在。", "MemberServiceHelper_7", PROJECT, number));
        }
        return parent;
    }

    private String checkNumber(String number) {
        String value = trim(number);
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadKDString("成员编码为空。", "MemberServiceHelper_4", PROJECT));
        }
        // At most 50 characters; the pattern forbids a leading _, . or -, and ".." is checked
        // separately. Example: "-a1" and "a..b" are rejected, while "a.b-c_1" passes.
        if (value.length() > 50 || !NUMBER_PATTERN.matcher(value).matches() || value.contains("..")) {
            throw new KDBizException(ResManager.loadResFormat("成员编码%1不合规范：只能由字母、数字、_ - . 组成，不超过 50 个字符。",
                    "MemberServiceHelper_14", PROJECT, value));
        }
        return value;
    }

    /**
     * Returns the highest seq among the parent's children plus 1. Example: children with seq 1 and
     * 3 give 4, and no children gives 1.
     */
    private static int nextSeq(Map<String, MemberRow> rows, Long parentId) {
        int max = 0;
        for (MemberRow row : rows.values()) {
            if (parentId.equals(row.parentId) && row.seq > max) {
                max = row.seq;
            }
        }
        return max + 1;
    }

    /**
     * A blank number returns null and means no currency. Lookup uses the trimmed number, and an
     * unknown number is an error.
     */
    private Long getCurrencyId(String currencyNumber) {
        if (StringUtils.isEmpty(trim(currencyNumber))) {
            return null;
        }
        try (DataSet ds = DB.queryDataSet("MemberServiceHelper.currency", BgBaseConstant.epm,
                "select fid from t_bd_currency where fnumber = ?", new Object[]{currencyNumber.trim()})) {
            if (ds.hasNext()) {
                return ds.next().getLong("fid");
            }
        }
        throw new KDBizException(ResManager.loadResFormat("币别%1不存在。", "MemberServiceHelper_15", PROJECT, currencyNumber));
    }

    /**
     * parentNumber stays null when no loaded row has the parent's id, as for a top-level member
     * with parent 0.
     */
    private static Map<String, Object> toResult(MemberRow row, Map<String, MemberRow> rows) {
        String parentNumber = null;
        for (MemberRow other : rows.values()) {
            if (other.id.equals(row.parentId)) {
                parentNumber = other.number;
                break;
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("id", row.id);
        result.put("number", row.number);
        result.put("parentNumber", parentNumber);
        result.put("longNumber", row.longNumber);
        result.put("level", row.level);
        // Rows added in this call report the requested name; other rows report the loaded or
        // updated name.
        String name = row.source != null ? trim(row.source.getName()) : null;
        result.put("name", name != null ? name : row.name);
        return result;
    }

    private static String trim(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * Example: "  2 " gives "2", while null or "  " gives the default.
     */
    private static String defaultText(String text, String defaultValue) {
        return StringUtils.isEmpty(trim(text)) ? defaultValue : text.trim();
    }

    /**
     * Id, number and report type of the model row chosen by checkModel.
     */
    private static final class ModelInfo {
        private final Long id;
        private final String number;
        private final String reportType;

        private ModelInfo(Long id, String number, String reportType) {
            this.id = id;
            this.number = number;
            this.reportType = reportType;
        }
    }

    /** 成员表一行的树信息 */
    private static final class MemberRow {
        private Long id;
        private String number;
        private String name;
        private Long parentId;
        private String longNumber;
        private int level;
        private int seq;
        /**
         * The request entity for rows added in this call; null for rows loaded from the table.
         */
        private Entity source;
    }
}
