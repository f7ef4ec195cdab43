/*
 * Supports querying budget control records: it resolves the model cache and business model from a
 * condition map, lists datasets that have a business model, builds a filtered SELECT over the
 * record table, and turns each result row into a map of bill fields and member numbers. A caller
 * usually gets the cache with getModelCache, picks the business model id, passes both to
 * getSqlAppend, runs the statement and feeds each row to returnDataDimList. Entity, Account,
 * Currency, Version and Metric are filtered on id columns, while period and custom dimensions are
 * matched as text inside the members JSON stored in fmembers.
 */
package kd.epm.eb.common.utils.bgControlRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 预算控制记录的查询：模型与业务模型的确定、按条件拼查询语句、记录行转为成员编码的结果
 */
public final class ControlRecordUtils {

    /** 查询条件中按记录列过滤的键 */
    private static final String[][] FIELD_KEYS = {{"entityNumber", "fentitynumber"}, {"bizId", "fbizid"},
            {"billNumber", "fbiznumber"}, {"operation", "foperation"}};

    /** 按成员 id 列过滤与返回的维度 */
    private static final String[][] DIM_COLUMNS = {{"Entity", "forgunitid"}, {"Account", "faccountid"},
            {"Currency", "fcurrencyid"}, {"Version", "fversionid"}, {"Metric", "fmetricid"}};

    private ControlRecordUtils() {
    }

    /** 条件 model（模型编码）的模型缓存；没有该模型时为 null */
    public static IModelCacheHelper getModelCache(Map<String, Object> valueMap) {
        // A null map, a missing key, a non-String value or an empty string all mean no model;
        // otherwise the code is matched against both fnumber and fshownumber and the first row
        // wins.
        Object number = valueMap == null ? null : valueMap.get("model");
        if (!(number instanceof String) || ((String) number).isEmpty()) {
            return null;
        }
        Long modelId = DB.query(BgBaseConstant.epm, "select fid from t_eb_model where fnumber = ? or fshownumber = ?",
                new Object[]{number, number}, rs -> rs.next() ? rs.getLong(1) : null);
        return modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * 条件 businessModel（业务模型编码或 id）的业务模型 id；未给出时 EB 模型为 0，其他模型取模型的第一个业务模型
     */
    public static long getBusinessModelId(Map<String, Object> valueMap, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        Object business = valueMap.get("businessModel");
        // An explicit businessModel is matched within this model either by number or by its id
        // written as text; an unknown value gives 0 rather than an error.
        if (business != null && !business.toString().isEmpty()) {
            Long id = DB.query(BgBaseConstant.epm, "select fid from t_eb_businessmodel where fmodelid = ? and (fnumber = ? or cast(fid as varchar) = ?)",
                    new Object[]{modelId, business.toString(), business.toString()}, rs -> rs.next() ? rs.getLong(1) : null);
            return id == null ? 0L : id;
        }
        // Without a businessModel, an EB model uses 0 and any other model falls back to its
        // business model with the lowest fid, or 0 if it has none.
        if (modelCache.getModelobj().isModelByEB()) {
            return 0L;
        }
        Long id = DB.query(BgBaseConstant.epm, "select fid from t_eb_businessmodel where fmodelid = ? order by fid",
                new Object[]{modelId}, rs -> rs.next() ? rs.getLong(1) : null);
        return id == null ? 0L : id;
    }

    /**
     * 模型中有业务模型的数据集：数据集 id -> 业务模型 id；条件给出 Account 成员时只取该科目所属数据集（科目为公共时不限）
     */
    public static Map<Long, Long> getBussModlId(Map<String, Object> valueMap, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        Long accountDataset = null;
        Object account = valueMap.get(SysDimensionEnum.Account.getNumber());
        // Only a String Account value narrows the result; the member's dataset id then limits the
        // map to that one dataset, and an unknown account member leaves accountDataset null.
        if (account instanceof String) {
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), (String) account);
            accountDataset = member == null ? null : member.getDatasetId();
        }
        Map<Long, Long> map = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("ControlRecordUtils.getBussModlId", BgBaseConstant.epm,
                "select fid, fbizmodelid from t_eb_dataset where fmodel = ? and fbizmodelid <> 0 order by fid", new Object[]{modelId})) {
            for (Row row : ds) {
                Long datasetId = row.getLong("fid");
                if (IDUtils.isNotEmptyLong(accountDataset) && !accountDataset.equals(datasetId)) {
                    continue;
                }
                map.put(datasetId, row.getLong("fbizmodelid"));
            }
        }
        return map;
    }

    /** 模型中编码为 datasetNumber 的数据集（id、number、businessmodel = 业务模型 id）；不存在或无业务模型时为 null */
    public static DynamicObject businessmodel(String datasetNumber, Long modelId) {
        // Builds a detached eb_dataset object holding only id, number and businessmodel from the
        // first matching row; a dataset whose fbizmodelid is 0 is excluded, so it gives null.
        return DB.query(BgBaseConstant.epm, "select fid, fnumber, fbizmodelid from t_eb_dataset where fmodel = ? and fnumber = ? and fbizmodelid <> 0",
                new Object[]{modelId, datasetNumber}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    DynamicObject dataset = new DynamicObject(new DynamicObjectType("eb_dataset"));
                    dataset.set("id", rs.getLong("fid"));
                    dataset.set("number", rs.getString("fnumber"));
                    dataset.set("businessmodel", rs.getLong("fbizmodelid"));
                    return dataset;
                });
    }

    /** 当前用户是否体系管理员：体系可见性中直接列出或所在用户组被列出 */
    public static boolean isModelPer(Long modelId) {
        // Checks the user of the current request context against the model's admin setting.
        return DimMembPermHelper.isModelAdmin(modelId, RequestContext.getOrCreate().getCurrUserId());
    }

    /**
     * 控制记录的查询语句：模型（与业务模型）的记录表，按条件 entityNumber、bizId、billNumber、operation 与维度成员
     * （Entity、Account、Currency、Version、Metric 按成员 id，期间与自定义维度按记录的成员组合）过滤；成员不存在时写入 message
     */
    public static SqlBuilder getSqlAppend(Map<String, Object> valueMap, IModelCacheHelper modelCache, Map<String, String> byModel,
                                          StringBuilder message, Long businessModelId) {
        // EB models keep records of all business models in one table and need the extra
        // fbizmodelid filter below; other models get a table chosen from the model and business
        // model ids.
        boolean isEB = modelCache.getModelobj().isModelByEB();
        Long modelId = modelCache.getModelobj().getId();
        String table = isEB ? BgControlUtils.EB_RECORD_TABLE : BgControlUtils.getRecordTable(false, modelId, businessModelId);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + BgControlUtils.RECORD_COLUMNS + " from " + table + " where fmodelid = ?", modelId);
        if (isEB && IDUtils.isNotEmptyLong(businessModelId)) {
            sql.append(" and fbizmodelid = ?", businessModelId);
        }
        // Each FIELD_KEYS pair maps a condition key to a record column; only non-empty values are
        // added, compared as text with equality.
        for (String[] key : FIELD_KEYS) {
            Object value = valueMap.get(key[0]);
            if (value != null && !value.toString().isEmpty()) {
                sql.append(" and " + key[1] + " = ?", value.toString());
            }
        }
        // DIM_COLUMNS dimensions are resolved to member ids. If the dimension or member is
        // unknown, the message is appended and the statement is returned at once without the
        // remaining filters or ordering, so callers must check message before running it.
        for (String[] dim : DIM_COLUMNS) {
            Object value = valueMap.get(dim[0]);
            if (value == null || value.toString().isEmpty()) {
                continue;
            }
            Member member = modelCache.getDimension(dim[0]) == null ? null : modelCache.getMember(dim[0], value.toString());
            if (member == null) {
                message.append(ResManager.loadResFormat("维度%1不存在维度成员%2", "ControlRecordUtils_0", "epm-eb-mservice", dim[0], value));
                return sql;
            }
            sql.append(" and " + dim[1] + " = ?", member.getId());
        }
        // Period, BudgetPeriod and Year are always offered as text filters; a dimension missing
        // from valueMap adds nothing.
        for (String dim : new String[]{SysDimensionEnum.Period.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Year.getNumber()}) {
            appendMembersFilter(sql, dim, valueMap.get(dim));
        }
        // byModel keys name the custom dimensions to filter; their values in valueMap become text
        // filters in the same way.
        if (byModel != null) {
            for (String dim : byModel.keySet()) {
                appendMembersFilter(sql, dim, valueMap.get(dim));
            }
        }
        // Ordering by creation time and then id keeps rows in a fixed order when timestamps tie.
        sql.append(" order by fcreatetime, fid");
        return sql;
    }

    private static void appendMembersFilter(SqlBuilder sql, String dim, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            // Builds the "dim":"value" pair as it appears in the members JSON and puts a backslash
            // before each backslash, % and _ so LIKE treats them literally; for example dimension
            // Dept with value A_B becomes "Dept":"A\_B".
            String member = ("\"" + dim + "\":\"" + value + "\"").replaceAll("[\\\\%_]", "\\\\$0");
            // The % on both sides lets the pair match anywhere in the stored JSON, and the escape
            // clause matches the backslashes added above.
            sql.append(" and fmembers like ? escape '\\'", "%" + member + "%");
        }
    }

    /** 记录行转为结果：单据、操作、金额、时间、结果，与各维度成员编码（byModel 为要带出的自定义维度） */
    public static void returnDataDimList(IModelCacheHelper modelCache, Map<String, String> byModel, List<Map<String, Object>> recordList, Row row) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("entityNumber", row.getString("fentitynumber"));
        record.put("bizId", row.getString("fbizid"));
        record.put("billNumber", row.getString("fbiznumber"));
        record.put("operation", row.getString("foperation"));
        record.put("entryId", row.getLong("fentryid"));
        record.put("refBizId", row.getString("frefbizid"));
        record.put("amount", row.getBigDecimal("famount"));
        // The creation time is passed on as its text form, or null when the column is empty.
        record.put("createTime", row.get("fcreatetime") == null ? null : row.get("fcreatetime").toString());
        record.put("source", row.getString("fsource"));
        record.put("result", row.getString("fresult"));
        String membersJson = row.getString("fmembers");
        // Only text that starts with { is parsed; otherwise the record gets no member or
        // ChangeType entries.
        if (membersJson != null && membersJson.startsWith("{")) {
            JSONObject json = JSON.parseObject(membersJson);
            JSONObject members = json.getJSONObject("members");
            if (members != null) {
                for (String dim : members.keySet()) {
                    // System dimensions are always copied; custom dimensions are copied only when
                    // byModel is null or lists them.
                    if (SysDimensionEnum.getEnumByNumber(dim) != null || byModel == null || byModel.containsKey(dim)) {
                        record.put(dim, members.getString(dim));
                    }
                }
            }
            // ChangeType comes from the top-level changeType of the JSON and replaces any
            // ChangeType entry copied from members.
            record.put(SysDimensionEnum.ChangeType.getNumber(), json.getString("changeType"));
        }
        recordList.add(record);
    }
}
