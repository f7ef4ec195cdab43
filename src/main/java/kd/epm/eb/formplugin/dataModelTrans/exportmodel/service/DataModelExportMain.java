/*
 * Reads one model, its dimensions and the members of every member entity those dimensions name
 * from the epm database, and returns them as ordered fastjson objects, or as JSON text with null
 * values kept. getDataModelJson builds the sections in order: model, dimensions, then one section
 * per member entity. rows() turns each result set into row objects through value(), and
 * localeRows() reads a table's _l rows by a subquery with the same filter. getMemberTable and
 * rowKey are public so DataModelImportMain resolves tables and row keys the same way.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;

/**
 * 体系导出：体系、维度、各维度的成员及其多语言文本，按实体分节输出为 JSON：
 * {"epm_model": {"t_eb_model": [行], "t_eb_model_l": [行]}, "epm_dimension": {...}, "成员实体": {"成员表": [行], "成员表_l": [行]}, ...}，
 * 每行为列名（大写）到值的对象；成员按维度、层级、序号排列，上级先于下级。
 */
public class DataModelExportMain {

    public static final String MODEL_ENTITY = "epm_model";
    public static final String MODEL_TABLE = "t_eb_model";
    public static final String DIMENSION_ENTITY = "epm_dimension";
    public static final String DIMENSION_TABLE = "t_eb_dimension";
    public static final String LOCALE_SUFFIX = "_l";

    /** 体系导出的 JSON 文本 */
    public String dataModelJsonForAPI(DataModelExportParam param) {
        // WriteMapNullValue keeps null columns as keys; the import decides which columns to write
        // by the keys a row contains.
        return JSON.toJSONString(getDataModelJson(param), SerializerFeature.WriteMapNullValue);
    }

    /** 体系导出的数据，各节按实体 */
    public JSONObject getDataModelJson(DataModelExportParam param) {
        Long modelId = param.getModelid();
        if (modelId == null || modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("体系为空", "DataModelExportMain_0", "epm-eb-formplugin"));
        }
        JSONObject all = new JSONObject(true);
        JSONObject model = new JSONObject(true);
        JSONArray modelRows = rows("select * from t_eb_model where fid = ?", modelId);
        // No row means the id does not exist; the message shows the model number from the
        // parameter, which may be null.
        if (modelRows.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "DataModelExportMain_1", "epm-eb-formplugin",
                    param.getModelNumber()));
        }
        model.put(MODEL_TABLE, modelRows);
        // Passing the id-select SQL filters the _l rows exactly as the base rows are filtered.
        model.put(MODEL_TABLE + LOCALE_SUFFIX, localeRows(MODEL_TABLE, "select fid from t_eb_model where fid = ?", modelId));
        all.put(MODEL_ENTITY, model);

        JSONObject dimension = new JSONObject(true);
        JSONArray dimRows = rows("select * from t_eb_dimension where fmodelid = ? order by fdseq, fid", modelId);
        dimension.put(DIMENSION_TABLE, dimRows);
        dimension.put(DIMENSION_TABLE + LOCALE_SUFFIX,
                localeRows(DIMENSION_TABLE, "select fid from t_eb_dimension where fmodelid = ?", modelId));
        all.put(DIMENSION_ENTITY, dimension);

        // 成员实体 -> 其维度id；多个维度可共用一个成员实体（如自定义维度）
        Map<String, List<Long>> dimsByEntity = new LinkedHashMap<>();
        for (Object row : dimRows) {
            JSONObject dim = (JSONObject) row;
            // Keys are upper case because rowKey upper-cases labels; a dimension without a member
            // entity gets no member section.
            String memberModel = dim.getString("FMEMBERMODEL");
            if (memberModel != null && !memberModel.isEmpty()) {
                dimsByEntity.computeIfAbsent(memberModel, k -> new ArrayList<>()).add(dim.getLong("FID"));
            }
        }
        for (Map.Entry<String, List<Long>> entry : dimsByEntity.entrySet()) {
            String table = getMemberTable(entry.getKey());
            // Params are the model id first, then the dimension ids in order, matching the where
            // clause: dimensions 11 and 12 give [modelId, 11, 12] for fmodelid = ? and two
            // placeholders in the in-list.
            List<Object> dimParams = new ArrayList<>(entry.getValue().size() + 1);
            dimParams.add(modelId);
            dimParams.addAll(entry.getValue());
            Object[] params = dimParams.toArray();
            String where = " where fmodelid = ? and fdimensionid in (" + SqlBatchUtils.getBatchParamsSql(entry.getValue().size()) + ")";
            JSONObject members = new JSONObject(true);
            members.put(table, rows("select * from " + table + where + " order by fdimensionid, flevel, fseq, fid", params));
            // Some member tables have no _l table; the section then holds only the base rows.
            if (DB.exitsTable(BgBaseConstant.epm, table + LOCALE_SUFFIX)) {
                members.put(table + LOCALE_SUFFIX, localeRows(table, "select fid from " + table + where, params));
            }
            // The section key is the member entity, which DataModelImportMain looks up from the
            // imported dimensions' FMEMBERMODEL.
            all.put(entry.getKey(), members);
        }
        return all;
    }

    /** 成员实体的成员表 */
    public static String getMemberTable(String memberEntity) {
        String table = DimensionServiceHelper.getMemberTable(memberEntity);
        // The table name is concatenated into SQL, so only letters, digits and underscores are
        // accepted; null fails too.
        if (table == null || !table.matches("[A-Za-z0-9_]+")) {
            throw new KDBizException(ResManager.loadResFormat("成员实体(%1)没有成员表", "DataModelExportMain_2",
                    "epm-eb-formplugin", memberEntity));
        }
        return table.toLowerCase(Locale.ROOT);
    }

    /** 列在行对象中的键：列名大写 */
    public static String rowKey(String column) {
        // Locale.ROOT keeps the upper-casing independent of the server locale, so export keys and
        // import lookups agree.
        return column.toUpperCase(Locale.ROOT);
    }

    /** 表的多语言行：fid 在 idSql 选出的id中 */
    private static JSONArray localeRows(String table, String idSql, Object... params) {
        return rows("select * from " + table + LOCALE_SUFFIX + " where fid in (" + idSql + ") order by fid, flocaleid", params);
    }

    /** 查询结果，每行为列名（大写）到值的对象 */
    private static JSONArray rows(String sql, Object... params) {
        return DB.query(BgBaseConstant.epm, sql, params, rs -> {
            JSONArray rows = new JSONArray();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject(true);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(rowKey(meta.getColumnLabel(i)), value(rs, i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static Object value(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        // Timestamps travel as text in the Timestamp.toString form.
        if (value instanceof Timestamp) {
            return value.toString();
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            // The whole clob is read into a String; the int cast limits its length to int range.
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof java.time.temporal.TemporalAccessor) {
            // java.time values lose the ISO 'T' separator, giving the same date-space-time shape
            // as Timestamp text.
            return value.toString().replace('T', ' ');
        }
        return value;
    }
}
