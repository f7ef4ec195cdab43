/*
 * doSave runs the import in one transaction, in a fixed order: the model row, the dimensions, the
 * members of each distinct member entity, then, when cover is set, deletion of what the import did
 * not reach. importDimensions returns source-to-target dimension ids, which importMembers needs to
 * re-point FDIMENSIONID and to find existing members. Every target id goes into a kept set that
 * clearModel uses. RowCopies assigns ids and sorts each row into insert or update; update clears
 * the _l rows that insertLocale then rewrites. After the transaction the model cache entry is
 * dropped and the cube is synced.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportMain;

/**
 * 体系导入：把体系导出的数据（DataModelExportMain 的 JSON）写入目标体系。
 * 体系行的属性（编码、显示编码、数据源除外）与多语言名称改为源体系的；维度与成员取新id写入目标体系，
 * 维度、上级、体系的引用随之改为新id。覆盖导入时目标体系已有的（按编码）保留其id改为导入的，导入中没有的删除；
 * 否则已有的保留不导入。
 * 目标体系的立方体已建立时随后与新的维度和成员同步。
 */
public class DataModelImportMain {

    private static final String LOCALE = DataModelExportMain.LOCALE_SUFFIX;
    /** 体系行中不随导入改变的列 */
    private static final Set<String> MODEL_KEEP = new HashSet<>(List.of("fid", "fnumber", "fshownumber", "fdatasource", "fmasterid"));

    public void doSave(DataModelImportParam param) {
        // Only IMPORT_TYPE_MODEL is handled; any other value, null included, is rejected before
        // anything is written.
        if (!DataModelImportParam.IMPORT_TYPE_MODEL.equals(param.getImportType())) {
            throw new KDBizException(ResManager.loadResFormat("不支持的导入类型(%1)", "DataModelImportMain_0",
                    "epm-eb-formplugin", param.getImportType()));
        }
        JSONObject all = param.getJsonAllObject();
        JSONObject modelSection = all == null ? null : all.getJSONObject(DataModelExportMain.MODEL_ENTITY);
        JSONObject dimSection = all == null ? null : all.getJSONObject(DataModelExportMain.DIMENSION_ENTITY);
        // Both sections are required; a missing member section is simply skipped for its entity.
        if (modelSection == null || dimSection == null) {
            throw new KDBizException(ResManager.loadKDString("导入数据缺少体系或维度", "DataModelImportMain_1", "epm-eb-formplugin"));
        }
        long toModelId = param.getToModelID();
        // Any RuntimeException marks the transaction for rollback and is rethrown, so none of the
        // writes below stay; the cache and cube steps after the block run only when it ends
        // without an exception.
        try (TXHandle tx = TX.required("DataModelImportMain.doSave")) {
            try {
                long fromModelId = importModel(param, modelSection, toModelId);
                Map<Long, String> dimEntities = new LinkedHashMap<>();
                Map<Long, Long> dimIds = importDimensions(param, dimSection, fromModelId, toModelId, dimEntities);
                // Holds every target id the import matched or created, dimensions first, members
                // added per entity, so clearModel deletes only rows the import did not reach.
                Set<Long> kept = new HashSet<>(dimIds.values());
                // Several dimensions may share one member entity; the LinkedHashSet imports each
                // entity's section once, in dimension order.
                for (String entity : new LinkedHashSet<>(dimEntities.values())) {
                    JSONObject section = all.getJSONObject(entity);
                    if (section != null) {
                        kept.addAll(importMembers(param, entity, section, fromModelId, toModelId, dimIds));
                    }
                }
                if (param.isCover()) {
                    clearModel(toModelId, kept);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        ModelCacheContext.removeModel(toModelId);
        syncCube(toModelId);
    }

    /** 体系行与多语言名称；返回源体系id */
    private long importModel(DataModelImportParam param, JSONObject section, long toModelId) {
        JSONArray rows = section.getJSONArray(DataModelExportMain.MODEL_TABLE);
        if (rows == null || rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("导入数据缺少体系", "DataModelImportMain_2", "epm-eb-formplugin"));
        }
        // Defaults to the first row; when fromModelID is set, a row with that FID replaces it, so
        // 0 or no match leaves the first row.
        JSONObject source = (JSONObject) rows.get(0);
        for (Object row : rows) {
            if (param.getFromModelID() != 0L && param.getFromModelID() == ((JSONObject) row).getLongValue("FID")) {
                source = (JSONObject) row;
            }
        }
        long fromModelId = source.getLongValue("FID");
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Only columns present both in the table and in the row are set, so a key absent from the
        // JSON leaves that column unchanged.
        for (String column : columns(DataModelExportMain.MODEL_TABLE, source)) {
            if (!MODEL_KEEP.contains(column)) {
                sets.add(column + " = ?");
                values.add(source.get(DataModelExportMain.rowKey(column)));
            }
        }
        // fdatasource comes from the parameter, and toModelId is the last value, for the where
        // clause.
        sets.add("fdatasource = ?");
        values.add(param.getDatasourceId());
        values.add(toModelId);
        int updated = DB.update(BgBaseConstant.epm, "update t_eb_model set " + String.join(", ", sets) + " where fid = ?",
                values.toArray());
        // No row updated means the target model id does not exist; the exception rolls the
        // transaction back.
        if (updated == 0) {
            throw new KDBizException(ResManager.loadResFormat("体系(%1)不存在", "DataModelImportMain_3", "epm-eb-formplugin", toModelId));
        }
        // The target's names are replaced by the source's: the old _l rows go, then the source's
        // rows are inserted under the target id.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_model_l where fid = ?", new Object[]{toModelId});
        Map<Long, Long> modelIds = Collections.singletonMap(fromModelId, toModelId);
        insertLocale(param, DataModelExportMain.MODEL_TABLE, section.getJSONArray(DataModelExportMain.MODEL_TABLE + LOCALE), modelIds);
        return fromModelId;
    }

    /** 删除目标体系中导入没有的（id 不在 kept 中）维度和成员及其多语言文本 */
    private void clearModel(long toModelId, Set<Long> kept) {
        // The entity list is read from the target's dimensions before anything is deleted, so
        // member tables of dimensions about to be removed are still cleared; members go before
        // dimensions.
        List<String> entities = DB.query(BgBaseConstant.epm,
                "select distinct fmembermodel from t_eb_dimension where fmodelid = ? and fmembermodel is not null",
                new Object[]{toModelId}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
        for (String entity : entities) {
            deleteLacking(DataModelExportMain.getMemberTable(entity), toModelId, kept);
        }
        deleteLacking(DataModelExportMain.DIMENSION_TABLE, toModelId, kept);
    }

    private void deleteLacking(String table, long toModelId, Set<Long> kept) {
        // One-element arrays, one per stale fid, serve as batch parameters for both deletes.
        List<Object[]> ids = DB.query(BgBaseConstant.epm, "select fid from " + table + " where fmodelid = ?", new Object[]{toModelId}, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                if (!kept.contains(rs.getLong(1))) {
                    list.add(new Object[]{rs.getLong(1)});
                }
            }
            return list;
        });
        // The _l rows are deleted first, and only where that table exists.
        if (DB.exitsTable(BgBaseConstant.epm, table + LOCALE)) {
            DB.executeBatch(BgBaseConstant.epm, "delete from " + table + LOCALE + " where fid = ?", ids);
        }
        DB.executeBatch(BgBaseConstant.epm, "delete from " + table + " where fid = ?", ids);
    }

    /** 维度：返回源维度id -> 目标维度id，dimEntities 中放源维度id -> 成员实体 */
    private Map<Long, Long> importDimensions(DataModelImportParam param, JSONObject section, long fromModelId, long toModelId,
                                             Map<Long, String> dimEntities) {
        // Target dimensions by number, the key used to match imported rows.
        Map<String, Long> existing = DB.query(BgBaseConstant.epm, "select fnumber, fid from t_eb_dimension where fmodelid = ?",
                new Object[]{toModelId}, rs -> {
                    Map<String, Long> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getLong(2));
                    }
                    return map;
                });
        RowCopies dims = new RowCopies(toModelId, param.isCover());
        for (Object item : rows(section, DataModelExportMain.DIMENSION_TABLE)) {
            JSONObject row = (JSONObject) item;
            // Rows from another model in the same section are skipped.
            if (row.getLongValue("FMODELID") != fromModelId) {
                continue;
            }
            long oldId = row.getLongValue("FID");
            String entity = row.getString("FMEMBERMODEL");
            if (entity != null && !entity.isEmpty()) {
                // Recorded even when the dimension is kept unchanged, so its members are still
                // imported.
                dimEntities.put(oldId, entity);
            }
            dims.copy(row, existing.get(row.getString("FNUMBER")));
        }
        // update has to run before insertLocale: it deletes the _l rows of overwritten dimensions,
        // and newIds includes those ids, so their names are written fresh from the import.
        insert(param, DataModelExportMain.DIMENSION_TABLE, dims.inserts);
        update(DataModelExportMain.DIMENSION_TABLE, dims.updates);
        insertLocale(param, DataModelExportMain.DIMENSION_TABLE, section.getJSONArray(DataModelExportMain.DIMENSION_TABLE + LOCALE), dims.newIds);
        return dims.ids;
    }

    /** 一个成员实体的成员：上级先于下级，上级、维度、体系改为目标的id；返回其目标id */
    private Collection<Long> importMembers(DataModelImportParam param, String entity, JSONObject section, long fromModelId,
                                           long toModelId, Map<Long, Long> dimIds) {
        String table = DataModelExportMain.getMemberTable(entity);
        // The key is target dimension id|member number; dimension 501 with member A01 gives
        // "501|A01", so equal numbers in different dimensions do not collide.
        Map<String, Long> existing = DB.query(BgBaseConstant.epm,
                "select fdimensionid, fnumber, fid from " + table + " where fmodelid = ?", new Object[]{toModelId}, rs -> {
                    Map<String, Long> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getLong(1) + "|" + rs.getString(2), rs.getLong(3));
                    }
                    return map;
                });
        List<JSONObject> members = new ArrayList<>();
        for (Object item : rows(section, table)) {
            JSONObject row = (JSONObject) item;
            // Only members of the source model whose dimension was imported; dimIds holds every
            // imported dimension, kept or overwritten.
            if (row.getLongValue("FMODELID") == fromModelId && dimIds.containsKey(row.getLongValue("FDIMENSIONID"))) {
                members.add(row);
            }
        }
        // List.sort is stable, so within a level the export's dimension and sequence order stays,
        // and rows with lower FLEVEL come first in the insert batches.
        members.sort((a, b) -> Integer.compare(a.getIntValue("FLEVEL"), b.getIntValue("FLEVEL")));
        RowCopies copies = new RowCopies(toModelId, param.isCover());
        for (JSONObject row : members) {
            // Never null: the filter above admitted only dimensions in dimIds.
            long dimId = dimIds.get(row.getLongValue("FDIMENSIONID"));
            // The copy is null for a member kept without cover; its id still enters copies.ids.
            JSONObject copy = copies.copy(row, existing.get(dimId + "|" + row.getString("FNUMBER")));
            if (copy != null) {
                copy.put("FDIMENSIONID", dimId);
            }
        }
        // A second pass is needed because a parent's target id is known only after every row is
        // copied: source parent 100 mapped to 900 gives FPARENTID 900, and a parent outside the
        // import becomes 0. Parents kept without cover are in ids too, so children can point to
        // them.
        for (JSONObject copy : copies.all()) {
            long parent = copy.getLongValue("FPARENTID");
            if (parent != 0L) {
                Long newParent = copies.ids.get(parent);
                copy.put("FPARENTID", newParent == null ? 0L : newParent);
            }
        }
        // Same order as for dimensions: update clears the _l rows that insertLocale then rewrites.
        insert(param, table, copies.inserts);
        update(table, copies.updates);
        if (DB.exitsTable(BgBaseConstant.epm, table + LOCALE)) {
            insertLocale(param, table, section.getJSONArray(table + LOCALE), copies.newIds);
        }
        // Target ids of every member matched or created; clearModel keeps these.
        return copies.ids.values();
    }

    /** 多语言行：只取 ids 中的源id，改为其目标id，主键另取 */
    private void insertLocale(DataModelImportParam param, String table, JSONArray rows, Map<Long, Long> ids) {
        if (rows == null) {
            return;
        }
        List<JSONObject> inserts = new ArrayList<>();
        for (Object item : rows) {
            JSONObject row = (JSONObject) item;
            // Only rows whose source id is in ids are written; with newIds, rows kept without
            // cover keep their existing names.
            Long newId = ids.get(row.getLongValue("FID"));
            if (newId != null) {
                JSONObject copy = new JSONObject(row);
                copy.put("FID", newId);
                // Each locale row gets a new string key; FID ties it to its base row.
                copy.put("FPKID", DB.genStringId(table + LOCALE));
                inserts.add(copy);
            }
        }
        insert(param, table + LOCALE, inserts);
    }

    /** 按表的列写入行（行中有而表没有的列不写），每批 sqlBatch 行 */
    private void insert(DataModelImportParam param, String table, List<JSONObject> rows) {
        if (rows.isEmpty()) {
            return;
        }
        // The column list comes from the first row; a later row lacking one of these keys writes
        // null there.
        List<String> columns = columns(table, rows.get(0));
        String sql = "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                + SqlBatchUtils.getBatchParamsSql(columns.size()) + ")";
        // Zero or negative sqlBatch falls back to 1000. With 2500 rows, two full batches of 1000
        // run inside the loop and the last 500 after it.
        int batch = param.getSqlBatch() > 0 ? param.getSqlBatch() : 1000;
        List<Object[]> params = new ArrayList<>(Math.min(batch, rows.size()));
        for (JSONObject row : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(DataModelExportMain.rowKey(columns.get(i)));
            }
            params.add(values);
            if (params.size() >= batch) {
                DB.executeBatch(BgBaseConstant.epm, sql, params);
                params = new ArrayList<>(batch);
            }
        }
        DB.executeBatch(BgBaseConstant.epm, sql, params);
    }

    /** 按 FID 更新行（行中有而表没有的列不写），其多语言行删除（随后按导入的写入） */
    private void update(String table, List<JSONObject> rows) {
        if (rows.isEmpty()) {
            return;
        }
        List<String> columns = columns(table, rows.get(0));
        // fid goes to the where clause, not the set list.
        columns.remove("fid");
        // Columns [fnumber, fname] give "update t set fnumber = ?, fname = ? where fid = ?"; each
        // row's values follow that order, with FID last.
        String sql = "update " + table + " set " + String.join(" = ?, ", columns) + " = ? where fid = ?";
        List<Object[]> params = new ArrayList<>(rows.size());
        List<Object[]> ids = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            Object[] values = new Object[columns.size() + 1];
            for (int i = 0; i < columns.size(); i++) {
                values[i] = row.get(DataModelExportMain.rowKey(columns.get(i)));
            }
            values[columns.size()] = row.get("FID");
            params.add(values);
            ids.add(new Object[]{row.get("FID")});
        }
        DB.executeBatch(BgBaseConstant.epm, sql, params);
        // Overwritten rows lose their _l rows here; callers then rewrite them through
        // insertLocale.
        if (DB.exitsTable(BgBaseConstant.epm, table + LOCALE)) {
            DB.executeBatch(BgBaseConstant.epm, "delete from " + table + LOCALE + " where fid = ?", ids);
        }
    }

    /** 表的列中行对象有的列 */
    private static List<String> columns(String table, JSONObject row) {
        List<String> columns = new ArrayList<>();
        // Table column order decides the column order in the SQL; the match against row keys goes
        // through rowKey, the upper-cased name.
        for (String column : DB.getColumnNames(BgBaseConstant.epm, table)) {
            if (row.containsKey(DataModelExportMain.rowKey(column))) {
                columns.add(column);
            }
        }
        return columns;
    }

    private static JSONArray rows(JSONObject section, String table) {
        JSONArray rows = section.getJSONArray(table);
        // A section without this table's key yields no rows instead of null.
        return rows == null ? new JSONArray() : rows;
    }

    /** 源行在目标体系的id与要写入目标体系的行 */
    private static final class RowCopies {
        private final long toModelId;
        /** 覆盖导入：目标已有的行按导入的更新 */
        private final boolean cover;
        /** 源id -> 目标id（已有的或新的） */
        private final Map<Long, Long> ids = new HashMap<>();
        /** 源id -> 写入的id（新的，或覆盖导入时已有的） */
        private final Map<Long, Long> newIds = new HashMap<>();
        /** 要写入的行 */
        private final List<JSONObject> inserts = new ArrayList<>();
        /** 要更新的行（覆盖导入时目标已有的） */
        private final List<JSONObject> updates = new ArrayList<>();

        private RowCopies(long toModelId, boolean cover) {
            this.toModelId = toModelId;
            this.cover = cover;
        }

        /**
         * Inserts then updates, as the same row objects, so edits made through this list reach the
         * rows that insert and update write.
         */
        private List<JSONObject> all() {
            List<JSONObject> all = new ArrayList<>(inserts);
            all.addAll(updates);
            return all;
        }

        /**
         * 目标已有（existId 不为空）的行不覆盖时只记其id，返回 null；否则取其id（覆盖已有的）或新id，复制行，FID、FMODELID
         * 改为目标的，FMASTERID 为自身的随之改，返回复制的行
         */
        private JSONObject copy(JSONObject row, Long existId) {
            long oldId = row.getLongValue("FID");
            if (existId != null && !cover) {
                ids.put(oldId, existId);
                return null;
            }
            // Under cover an existing row keeps its target id and is updated; otherwise a new
            // global id is taken and the row is inserted.
            long newId = existId != null ? existId : DB.genGlobalLongId();
            ids.put(oldId, newId);
            newIds.put(oldId, newId);
            JSONObject copy = new JSONObject(row);
            copy.put("FID", newId);
            copy.put("FMODELID", toModelId);
            // A row that is its own master keeps that link under the new id; other master ids are
            // left as exported.
            if (row.getLongValue("FMASTERID") == oldId) {
                copy.put("FMASTERID", newId);
            }
            (existId != null ? updates : inserts).add(copy);
            return copy;
        }
    }

    /** 目标体系的立方体已建立时，按导入后的维度和成员更新 */
    private void syncCube(long toModelId) {
        // doSave dropped this model's cache entry before calling here.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(toModelId);
        Model model = cache.getModelobj();
        // With no cube for the model number there is nothing to sync.
        if (!ShrekCubeServiceHelper.existCube(model.getNumber())) {
            return;
        }
        // try-with-resources closes the connection after the update.
        try (OlapConnection connection = ShrekCubeServiceHelper.openConnection(model.getNumber())) {
            ShrekCubeServiceHelper.updateCube(connection, new Dataset(model.getId(), model.getNumber()), cache,
                    ShrekConfigServiceHelper.getEBConfig());
        }
    }
}
