/*
 * Copies budget models whose report type is '4' from the bcm database into the epm database's
 * t_eb_* tables as a platform upgrade step. A ModelUpgradeDao is the shared state: mappings from
 * EbModelMappingPrepareUtils are loaded into it first, then source rows for the model, dimension,
 * member, multilingual and permission tables are read into its save buffers, and finally, in one
 * new transaction, existing eb rows for the same ids are deleted and the buffers are batch
 * inserted. The order matters because insert column lists are rebuilt from the same mappings whose
 * field order shaped the collected arrays. doUpgrade reports its outcome through an UpgradeResult,
 * while doUpgrade2 handles a single model and throws instead.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.Pair;

/**
 * 升级bcm模型到eb新模型  bcm库到eb库
 */
public class EbModelUpgradeServiceImpl implements IUpgradeService {

    /**
     * Used to trace each generated insert statement with its parameters, and to record doUpgrade2
     * failures.
     */
    private Log log = LogFactory.getLog(EbModelUpgradeServiceImpl.class);

    /**
     * Target route: the existence check, deletes and inserts work on this database.
     */
    private static final DBRoute epm = BgBaseConstant.epm;
    /**
     * Source route: every collection query reads from this database.
     */
    private static final DBRoute bcm = BgBaseConstant.bcm;

    /**
     * Upgrade hook entry point; the version, iteration, db key and SQL file name arguments are not
     * used, and the outcome is reported only through the returned result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        // Filled either by the pre-check (nothing to do) or by doUpgrade (success or failure
        // details).
        final UpgradeResult result = new UpgradeResult();

        // 判断 epm 和 bcm 有表且存在数据才执行升级方法
        boolean checkTable = checkTableAndDataExist(result);
        // The check has already set success and a log message, so returning here is a successful
        // no-op rather than an error.
        if (!checkTable) {
            return result;
        }

        // doUpgrade sets success, or on failure the message and stack trace text.
        doUpgrade(result);
        return result;

    }

    /**
     * 判断 t_eb_model 与 t_bcm_model 是否都存在，且 bcm 中存在需要升级的模型数据
     *
     * @return 需要升级,返回true,反之返回false
     */
    private boolean checkTableAndDataExist(final UpgradeResult result) {
        // 都存在表 且存在数据
        boolean isModelExist = (DB.exitsTable(epm, "t_eb_model") && DB.exitsTable(bcm, "t_bcm_model"));
        // Both tables must exist before any query, otherwise the bcm select below or the later eb
        // deletes could hit a missing table.
        if (isModelExist) {
            // Only used to test for emptiness; it uses the same report-type filter as doUpgrade's
            // id query.
            DataSet dataSet = DB.queryDataSet("", DBRoute.of("bcm"), "select fid from t_bcm_model where freporttype in ('4')", null);
            // A null or empty result counts as nothing to upgrade.
            if (dataSet != null && !dataSet.isEmpty()) {
                return true;
            } else {
                // Absence of data is reported as success so the upgrade run carries on.
                result.setSuccess(true);
                result.setLog("table t_bcm_model don't have data, so don't need upgrade.");

                return false;
            }
        } else {
            // A missing table is likewise a success with an explanatory log, not a failure.
            result.setSuccess(true);
            result.setLog("table t_eb_model or t_bcm_model does't exist, so don't need upgrade.");

            return false;
        }
    }

    /**
     * Reads happen before the transaction opens; only the delete and insert phase runs inside it,
     * so any failure there rolls back both the deletes and the inserts already made.
     */
    public void doUpgrade(UpgradeResult result) {
        StringBuilder modelsql = new StringBuilder();
        // Selects fshownumber too, but getBcmIds reads only fid.
        modelsql.append("select fid,fshownumber from t_bcm_model where freporttype='4';");
        // Ids are collected into a set, so a model listed twice is processed once.
        Set<Long> bcmIds = getBcmIds(modelsql);
        ModelUpgradeDao modelUpgradeDao = new ModelUpgradeDao();
        // Must run before prepareBcmData, which takes every source table, field list and target
        // table from the mappings stored here.
        resolveMapping(modelUpgradeDao);
        // This call sits outside the try below, so an exception while reading bcm leaves doUpgrade
        // without setting the result and propagates to the caller.
        prepareBcmData(bcmIds, modelUpgradeDao);

        // requiresNew gives this work its own transaction, separate from any caller transaction;
        // it commits when the handle closes unless marked for rollback.
        try (final TXHandle tx = TX.requiresNew("EbModelUpgradeServiceImpl")) {
            try {
                // Deletes key on the bcm ids, matched against eb fid and fmodelid columns, so
                // rerunning the upgrade replaces rows for those models instead of adding a second
                // copy.
                deleteBeforeUpdate(bcmIds, modelUpgradeDao);

                // 执行 insert 语句 开始插入数据
                insertInfoEb(modelUpgradeDao);

                // Only reached once every delete and insert has run without an exception.
                result.setSuccess(true);
            } catch (Exception ex) {
                // Undoes the deletes together with any tables already inserted, leaving the eb
                // database as it was before this run.
                tx.markRollback();
                result.setSuccess(false);

                // The stack trace is flattened into CRLF-separated text for errorInfo, while the
                // exception message goes to the log field.
                StackTraceElement[] arr = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
            }
        }
    }

    /**
     * Single-model variant: it skips the table and report-type checks, commits on success and, on
     * failure, logs the error and rethrows it as a KDBizException carrying the stack trace text.
     */
    public void doUpgrade2(long modelid) {
        Set<Long> bcmids = new HashSet<>();
        // A one-element set lets the shared collection and delete methods build their IN lists,
        // e.g. "in (42)".
        bcmids.add(modelid);
        ModelUpgradeDao modelUpgradeDao = new ModelUpgradeDao();
        resolveMapping(modelUpgradeDao);
        prepareBcmData(bcmids, modelUpgradeDao);

        try (final TXHandle tx = TX.requiresNew("EbModelUpgradeServiceImpl")) {
            try {
                deleteBeforeUpdate(bcmids, modelUpgradeDao);

                // 执行 insert 语句 开始插入数据
                insertInfoEb(modelUpgradeDao);
            } catch (Exception ex) {
                tx.markRollback();
                // Logged before rethrowing because the thrown exception carries only the stack
                // trace text, not the original message.
                this.log.error(ex);
                StackTraceElement[] arr = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                // Thrown inside the transaction block, after markRollback, so the transaction
                // closes rolled back.
                throw new KDBizException(sb.toString());
            }
        }
    }


    /**
     * 数据插入eb库
     *
     * @param modelUpgradeDao
     */
    private void insertInfoEb(ModelUpgradeDao modelUpgradeDao) {
        //         eb 主模型信息
        insertModel(modelUpgradeDao);
        // 维度相关信息
        insertDimension(modelUpgradeDao);
        // 成员相关信息
        insertMember(modelUpgradeDao);
        // 多语言信息
        insertMulLan(modelUpgradeDao);
        // 流程权限设置信息
        insertPerm(modelUpgradeDao);
    }

    /**
     * 权限相关信息插入
     *
     * @param modelUpgradeDao
     */
    private void insertPerm(ModelUpgradeDao modelUpgradeDao) {
        // Mappings and buffers line up by target table name; addPermSave stores each list under
        // its mapping's target table.
        List<EbModelMapping> permMapping = modelUpgradeDao.getPermMapping();
        Map<String, List<Object[]>> permSave = modelUpgradeDao.getPermSave();

        // List order is kept, so the main permission table is inserted before its language and
        // entry tables.
        for (EbModelMapping ebModelMapping : permMapping) {
            // Source field names double as target column names; a table with no collected list
            // gets null, which insertRows skips.
            insertRows(ebModelMapping.getSourceFields(), ebModelMapping.getTargetTable(), permSave.get(ebModelMapping.getTargetTable()));
        }
    }

    /**
     * 多语言信息插入
     *
     * @param modelUpgradeDao
     */
    private void insertMulLan(ModelUpgradeDao modelUpgradeDao) {
        // Covers model, dimension and member language tables; each buffer was filled by
        // addModelSave, addDimensionSave or addMemberMulSave using these same field lists.
        List<EbModelMapping> multiLanguageMapping = modelUpgradeDao.getMultiLanguageMapping();
        Map<String, List<Object[]>> multiLanSave = modelUpgradeDao.getMultiLanSave();
        for (EbModelMapping memberMap : multiLanguageMapping) {
            StringBuilder sb = new StringBuilder();
            // Only the source fields are used as columns here, because the multilingual arrays
            // were built with exactly that many values.
            String sourceFields = memberMap.getSourceFields();
            sb.append(sourceFields);
            String targetTable = memberMap.getTargetTable();
            // Null when nothing was collected for this table, for example when no model had
            // members.
            List<Object[]> savez = multiLanSave.get(targetTable);
            insertRows(sb.toString(), targetTable, savez);
        }
    }

    /**
     * 成员相关信息插入
     *
     * @param modelUpgradeDao
     */
    private void insertMember(ModelUpgradeDao modelUpgradeDao) {
        // Column order built here must match the record layout from addMemberSave: source fields,
        // then replace columns, then part fields.
        List<EbModelMapping> memberMapping = modelUpgradeDao.getMemberMapping();
        Map<String, List<Object[]>> memberSave = modelUpgradeDao.getMemberSave();
        for (EbModelMapping memberMap : memberMapping) {
            StringBuilder sb = new StringBuilder();
            String sourceFields = memberMap.getSourceFields();
            sb.append(sourceFields);
//            替换字段放在原始字段之后去
            Map<String, String> replaceField = memberMap.getReplaceField();
            if (replaceField != null) {
                for (Map.Entry<String, String> entry : replaceField.entrySet()) {
                    // The target-side name is appended here, while addMemberSave selected the key.
                    sb.append(",").append(entry.getValue());
                }
            }
            //追加字段对应的sql
            String partField = memberMap.getPartField();
            // partField is a comma-separated list of extra columns whose values addMemberSave
            // copied from the part table into the last positions of each record.
            if (partField != null) {
                sb.append(",").append(partField);
            }
            String targetTable = memberMap.getTargetTable();
            // Null when no dimension of any model produced rows for this table; insertRows then
            // skips it.
            List<Object[]> savez = memberSave.get(targetTable);
            insertRows(sb.toString(), targetTable, savez);
        }
    }

    /**
     * 维度相关信息插入
     *
     * @param modelUpgradeDao
     */
    private void insertDimension(ModelUpgradeDao modelUpgradeDao) {
        // A single mapping covers the dimension table; the language table for dimensions is
        // handled by insertMulLan.
        EbModelMapping dimensionMapping = modelUpgradeDao.getDimensionMapping();
        List<Object[]> dimensionSave = modelUpgradeDao.getDimensionSave();
        // Rows already carry rewritten fmembermodel and fmembertable values from addDimensionSave.
        insertRows(dimensionMapping.getSourceFields(), dimensionMapping.getTargetTable(), dimensionSave);

    }

    /**
     * 主表信息插入
     *
     * @param modelUpgradeDao
     */
    private void insertModel(ModelUpgradeDao modelUpgradeDao) {
        // Inserted first in insertInfoEb, before the dimensions and members that refer to the
        // model by id.
        EbModelMapping modelMapping = modelUpgradeDao.getModelMapping();
        List<Object[]> modelSave = modelUpgradeDao.getModelSave();
        // One row per upgraded model that was found in the source table.
        insertRows(modelMapping.getSourceFields(), modelMapping.getTargetTable(), modelSave);

    }

    /**
     * 批量插入EB库
     *
     * @param fieldStr
     * @param ebTableName
     * @param paramsList
     */
    private void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) {
        // Empty input means no statement at all, avoiding an empty batch and a needless log line.
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        // Example: fieldStr "fid,fnumber,fname" and table t_eb_x give "insert into
        // t_eb_x(fid,fnumber,fname) values(?,?,?)".
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        // Placeholder count comes from the comma split, so every parameter array must hold exactly
        // that many values in that order.
        String[] fields = fieldStr.split(",");

        int length = fields.length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        // Drops the trailing comma left after the last placeholder before closing the values list.
        sql.deleteCharAt(sql.length() - 1).append(")");

        // Logs every row of the batch, so the size of this line grows with the data.
        log.info("modelUpgrade,sql:{},param:{}。", sql.toString(), paramsList.toString());
        // 执行批量插入操作
        try {
            // One batched statement per table, so all rows of that table go in a single call.
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        } catch (Exception ex) {
            // Reports the SQL text and parameter list through the error code's format so the
            // failing table and data can be identified.
            throw new KDBizException(new ErrorCode("", "sql execute error sql:%s,param:%s。"), sql.toString(), paramsList.toString());
        }
    }

    /**
     * 升级前执行删除
     *
     * @param bcmIds
     * @param modelUpgradeDao
     */
    public void deleteBeforeUpdate(Set<Long> bcmIds, ModelUpgradeDao modelUpgradeDao) {
        // With no ids every IN list would be empty, so nothing is deleted.
        if (bcmIds == null || bcmIds.isEmpty()) {
            return;
        }

        List<EbModelMapping> multiLanguageMapping = modelUpgradeDao.getMultiLanguageMapping();
        List<EbModelMapping> memberMapping = modelUpgradeDao.getMemberMapping();
        List<EbModelMapping> permMapping = modelUpgradeDao.getPermMapping();

        // Four fragments share one id list: sb is reused for the dimension and dimension-language
        // deletes, sql7 is a fmodelid suffix for tables keyed by model, and sql3 and sql5 delete
        // the model and model language rows by fid.
        StringBuilder sb = new StringBuilder();
        StringBuilder sql3 = new StringBuilder();
        StringBuilder sql7 = new StringBuilder();
        StringBuilder sql5 = new StringBuilder();
        sb.append(" from t_eb_dimension where fmodelid in (");
        sql3.append("delete from t_eb_model where fid in (");
        sql7.append(" where fmodelid in (");
        sql5.append("delete from t_eb_model_l where fid in (");
        // Example: ids {7,9} end up as " where fmodelid in (7,9)" once the trailing comma is
        // trimmed below.
        for (Long bcmid : bcmIds) {
            sb.append(bcmid).append(",");
            sql3.append(bcmid).append(",");
            sql7.append(bcmid).append(",");
            sql5.append(bcmid).append(",");
        }

        // Safe to trim because the early return guarantees at least one id was appended.
        sb.deleteCharAt(sb.length() - 1).append(")");
        sql3.deleteCharAt(sql3.length() - 1).append(")");
        sql5.deleteCharAt(sql5.length() - 1).append(")");
        sql7.deleteCharAt(sql7.length() - 1).append(")");

        // Starts at index 2 because positions 0 and 1 are the model and dimension language tables,
        // which are deleted separately below.
        for (int i = 2; i < multiLanguageMapping.size(); i++) {
            EbModelMapping ebModelMapping = multiLanguageMapping.get(i);
            // The base member table name is found by removing "_l"; e.g. "t_eb_member_l" becomes
            // "t_eb_member".
            String sour = ebModelMapping.getTargetTable().replace("_l", "");
            // These language rows must go before the member loop below, because the subquery finds
            // their fids through the base table's fmodelid; deleting members first would leave
            // them unmatched.
            String sql1 = "delete from " + ebModelMapping.getTargetTable() + " where fid in (select fid from " + sour + sql7 + ")";
            DB.execute(epm, sql1);
        }


        // Member tables hold fmodelid directly, so a plain suffix delete is enough.
        for (EbModelMapping ebModelMapping : memberMapping) {

            // 动态拼接 删除语句
            StringBuilder sql1 = new StringBuilder();
            sql1.append("delete from ");
            sql1.append(ebModelMapping.getTargetTable());
            sql1.append(sql7);
            DB.execute(epm, sql1.toString());

        }

//            删除维度多语言
        DB.execute(epm, "delete from t_eb_dimension_l where fid in (select fid " + sb + ")");
//            删除维度
        DB.execute(epm, "delete " + sb);

        // Reused as the fmodelid filter for the permission tables.
        String sql = sql7.toString();

        // Walked backwards so the child tables at higher indexes, found through t_eb_modelperm's
        // fmodelid, are cleared before index 0 removes the rows their subquery reads.
        for (int i = permMapping.size() - 1; i >= 0; i--) {
            EbModelMapping ebModelMapping = permMapping.get(i);
            // Index 0 is the main permission table, filtered directly by fmodelid.
            if (i == 0) {
                String sql2 = "delete from " + ebModelMapping.getTargetTable() + sql;
                DB.execute(epm, sql2);
            } else {
                // The subquery names t_eb_modelperm, so the mapping at index 0 is expected to
                // target that table.
                String sql2 = "delete from " + ebModelMapping.getTargetTable() + " where fid in ( select fid from t_eb_modelperm " + sql + ")";
                DB.execute(epm, sql2);
            }
        }

        // 删除模型多语言
        DB.execute(epm, sql5.toString());

        // 删除模型
        DB.execute(epm, sql3.toString());

    }

    /**
     * 收集bcm数据，用于eb库的插入
     *
     * @param bcmids          需要升级的bcm模型id集合
     * @param modelUpgradeDao 需要获取配置和升级数据的类
     */
    private void prepareBcmData(Set<Long> bcmids, ModelUpgradeDao modelUpgradeDao) {
        // Nothing to collect; every buffer stays empty and the insert methods skip them.
        if (bcmids.isEmpty()) {
            return;
        }

        // The model row and its dimensions are read one model at a time; permissions and member
        // language are gathered once for all ids afterwards.
        for (Long bcmid : bcmids) {
//        获取bcm主模型数据
            addModelSave(bcmid, modelUpgradeDao);

//        获取bcm维度数据
            Map<Object, List<Object>> dimMap = addDimensionSave(bcmid, modelUpgradeDao);
            // A model without dimensions has no members to read, and an empty dimension list would
            // produce an invalid IN clause.
            if (dimMap.isEmpty()) {
                continue;
            }

//            维度没数据无需收集成员数据
            addMemberSave(dimMap, modelUpgradeDao);
        }
        //        eb权限数据 不依赖维度

        if (!bcmids.isEmpty()) {
            // Runs after every model's members are in memberSave, because addMemberMulSave reads
            // member fids from those buffers.
            addPermSave(bcmids, modelUpgradeDao);
            //        eb 成员多语言收集
            addMemberMulSave(modelUpgradeDao);
        }
    }

    /**
     * 初始化resolve
     *
     * @param modelUpgradeDao
     */
    public void resolveMapping(ModelUpgradeDao modelUpgradeDao) {
        //        主模型相关信息配置
        modelUpgradeDao.setModelMapping(EbModelMappingPrepareUtils.getModelMapping());
//        维度相关信息配置
        modelUpgradeDao.setDimensionMapping(EbModelMappingPrepareUtils.getDimensionMapping());
//        流程权限相关信息配置
        modelUpgradeDao.setPermMapping(EbModelMappingPrepareUtils.getPermMapping());
//        成员相关信息配置
        modelUpgradeDao.setMemberMapping(EbModelMappingPrepareUtils.getMemberMapping());
//        多语言相关信息配置
        modelUpgradeDao.setMultiLanguageMapping(EbModelMappingPrepareUtils.getMultiLanguageMapping());
//        基础表对应tableid配置
        modelUpgradeDao.setTableMapping(EbModelMappingPrepareUtils.getTableMapping());
    }

    /**
     * 流程权限信息保存
     *
     * @param bcmids
     * @param modelUpgradeDao
     */
    private void addPermSave(Set<Long> bcmids, ModelUpgradeDao modelUpgradeDao) {
        // Uses fixed positions 0, 1 and 2 for the main, language and entry permission mappings, so
        // the mapping list needs at least three entries.
        List<EbModelMapping> permMapping = modelUpgradeDao.getPermMapping();
        Map<String, List<Object[]>> permSave = modelUpgradeDao.getPermSave();

        EbModelMapping ebpermMapping = permMapping.get(0);
        String sourceFields = ebpermMapping.getSourceFields();
        String[] split = sourceFields.split(",");
        StringBuilder sql1 = new StringBuilder();
        // Main permission rows are selected by fmodelid across all upgraded models in one query.
        sql1.append("select ").append(ebpermMapping.getSourceFields()).append(" from ").append(ebpermMapping.getSourceTable()).append(" where fmodelid in (");
        for (Long bcmid : bcmids) {
            sql1.append(bcmid).append(",");
        }
        sql1.deleteCharAt(sql1.length() - 1).append(")");

        List<Object[]> permRows = new ArrayList<>(16);
        try (final DataSet permDs = DB.queryDataSet("addPermSave", bcm, sql1.toString(), null)) {
            // A null DataSet simply yields no rows.
            while (permDs != null && permDs.hasNext()) {
                Row row = permDs.next();
                // Values follow source field order, which insertPerm reuses as the column list.
                Object[] rowValues = new Object[split.length];
                for (int j = 0; j < split.length; j++) {
                    rowValues[j] = row.get(split[j]);
                }
                permRows.add(rowValues);
            }
        }
        // put replaces any earlier list for this table; this method runs once per upgrade.
        permSave.put(ebpermMapping.getTargetTable(), permRows);
        EbModelMapping ebModelMapping_l = permMapping.get(1);
        String[] split2 = ebModelMapping_l.getSourceFields().split(",");
        StringBuilder sql2 = new StringBuilder();
        // Language rows are reached through the main permission table's fids, so only rows
        // belonging to these models are read.
        sql2.append("select ").append(ebModelMapping_l.getSourceFields()).append(" from ").append(ebModelMapping_l.getSourceTable())
                .append(" where fid  in ( select fid from ").append(ebpermMapping.getSourceTable()).append(" where fmodelid in (");
        for (Long bcmid : bcmids) {
            sql2.append(bcmid).append(",");
        }
        // Two closing parentheses close both the inner fmodelid list and the outer subquery.
        sql2.deleteCharAt(sql2.length() - 1).append("))");

        List<Object[]> permLanRows = new ArrayList<>(16);
        try (final DataSet permLanDs = DB.queryDataSet("addPermSave_l", bcm, sql2.toString(), null)) {
            while (permLanDs != null && permLanDs.hasNext()) {
                Row row = permLanDs.next();
                Object[] rowValues = new Object[split2.length];
                for (int j = 0; j < split2.length; j++) {
                    rowValues[j] = row.get(split2[j]);
                }
                permLanRows.add(rowValues);
            }
        }
        permSave.put(ebModelMapping_l.getTargetTable(), permLanRows);

        // Entry rows use the same subquery pattern as the language rows.
        EbModelMapping ebPermEntryMapping = permMapping.get(2);
        String[] split3 = ebPermEntryMapping.getSourceFields().split(",");
        StringBuilder sql3 = new StringBuilder();
        sql3.append("select ").append(ebPermEntryMapping.getSourceFields()).append(" from ").append(ebPermEntryMapping.getSourceTable())
                .append(" where fid  in ( select fid from ").append(ebpermMapping.getSourceTable()).append(" where fmodelid in (");
        for (Long bcmid : bcmids) {
            sql3.append(bcmid).append(",");
        }
        sql3.deleteCharAt(sql3.length() - 1).append("))");

        List<Object[]> permEntryRows = new ArrayList<>(16);
        try (final DataSet permEntryDs = DB.queryDataSet("addPermSaveEntity", bcm, sql3.toString(), null)) {
            while (permEntryDs != null && permEntryDs.hasNext()) {
                Row row = permEntryDs.next();
                Object[] rowValues = new Object[split3.length];
                for (int j = 0; j < split3.length; j++) {
                    rowValues[j] = row.get(split3[j]);
                }
                permEntryRows.add(rowValues);
            }
        }
        // Stored under the entry target table so insertPerm finds it through the mapping at index
        // 2.
        permSave.put(ebPermEntryMapping.getTargetTable(), permEntryRows);
    }

    /**
     * 收集成员多语言数据
     *
     * @param modelUpgradeDao
     */
    private void addMemberMulSave(ModelUpgradeDao modelUpgradeDao) {

        List<EbModelMapping> multiLanguageMapping = modelUpgradeDao.getMultiLanguageMapping();
        Map<String, List<Object[]>> memberSave = modelUpgradeDao.getMemberSave();
        Map<String, List<Object[]>> multiLanSave = modelUpgradeDao.getMultiLanSave();

        // Index 2 onward are member language tables; the model and dimension language rows were
        // gathered earlier.
        for (int i = 2; i < multiLanguageMapping.size(); i++) {
            EbModelMapping memberMapping = multiLanguageMapping.get(i);

            String[] split = memberMapping.getSourceFields().split(",");
            // 获取targetTable
            String targetTable = memberMapping.getTargetTable();
            // Dropping "_l" gives the base member table, the key under which addMemberSave stored
            // its rows.
            String sour = targetTable.replace("_l", "");

            // 获取成员数据
            List<Object[]> objects = memberSave.get(sour);
            // No members for this table means no language query and no empty IN list.
            if (objects == null || objects.isEmpty()) {
                continue;
            }

            StringBuilder sql1 = new StringBuilder();
            sql1.append("select ").append(memberMapping.getSourceFields()).append(" from ").append(memberMapping.getSourceTable()).append(" where fid in (");

            // object[0] is used as the member fid, so each member mapping's first source field
            // must be fid.
            for (Object[] object : objects) {
                sql1.append(object[0]).append(",");
            }
            sql1.deleteCharAt(sql1.length() - 1).append(')');

            // Appends to any list already present for this table instead of replacing it.
            List<Object[]> multiLanRows = multiLanSave.computeIfAbsent(targetTable, k -> new ArrayList<>(16));
            try (final DataSet ds = DB.queryDataSet("addMemberSave2", bcm, sql1.toString(), null)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();

                    Object[] rowValues = new Object[split.length];

                    for (int j = 0; j < split.length; j++) {
                        rowValues[j] = row.get(split[j]);
                    }

                    multiLanRows.add(rowValues);
                }
            }
        }
    }

    /**
     * 收集维度成员数据
     *
     * @param dimMap          以维度id为key的map
     * @param modelUpgradeDao
     */
    private void addMemberSave(Map<Object, List<Object>> dimMap, ModelUpgradeDao modelUpgradeDao) {

        // Called once per model; memberSave and the index sets live on the DAO, so they build up
        // across every model in the run.
        List<EbModelMapping> memberMapping = modelUpgradeDao.getMemberMapping();
        Map<String, List<Object[]>> memberSave = modelUpgradeDao.getMemberSave();
        // Per target table, the set of model/number keys already taken, used by add2Index to keep
        // numbers unique.
        Map<String, Set<String>> indexSets = modelUpgradeDao.getObjects2();

        // Only this model's dimension ids, so members of other models are not read here.
        Set<Object> dimIds = dimMap.keySet();
        for (EbModelMapping memberMap : memberMapping) {
            Map<String, String> replaceField = memberMap.getReplaceField();
            StringBuilder sql1 = new StringBuilder();

            String sourceFields = memberMap.getSourceFields();
            String[] split = sourceFields.split(",");
            // Record layout: positions follow this list, source fields first, then replace keys,
            // then part field values.
            List<String> fields = new ArrayList<>(replaceField.size());
            Collections.addAll(fields, split);

            sql1.append("select ").append(sourceFields);
            // Replace keys are bcm-side column names; their values are written under the mapped eb
            // names in insertMember.
            for (Map.Entry<String, String> entry : replaceField.entrySet()) {
                String key = entry.getKey();
                fields.add(key);
                sql1.append(",").append(key);
            }

            Pair<String, String> partTable = memberMap.getPartTable();

            // 分表数据，以分表fid为key
            Map<Object, Map<String, Object>> partMap = new HashMap<>();
            String[] partFields = null;
            String part2MainField = null;
            // For a part table, the key is the main-table column linking to the part table's fid
            // and the value is the part table name.
            if (partTable != null) {
                // key 为主表中关联分表的字段，value 为分表名
                part2MainField = partTable.getKey();
                StringBuilder sql2 = new StringBuilder();
                String partField = memberMap.getPartField();
                partFields = partField.split(",");
                // Example: partField "a,b", part table P, link column L, source S and dimension
                // ids 1,2 give "select fid,a,b from P where fid in ( select L from S where
                // fdimensionid in (1,2))".
                sql2.append("select fid,").append(partField).append(" from ")
                        .append(partTable.getValue())
                        .append(" where fid in ( select ").append(part2MainField).append(" from ")
                        .append(memberMap.getSourceTable()).append(" where fdimensionid in (");

                // The link column is selected so each member row can find its part row, but it is
                // not added to fields, so it is not stored in the record.
                sql1.append(",").append(part2MainField);
                for (Object dimId : dimIds) {
                    sql2.append(dimId).append(",");
                }
                sql2.deleteCharAt(sql2.length() - 1).append(")").append(")");
                try (final DataSet partDs = DB.queryDataSet("addMemberSave2", bcm, sql2.toString(), null)) {
                    while (partDs != null && partDs.hasNext()) {
                        Row row = partDs.next();

                        Map<String, Object> partRow = new HashMap<>(partFields.length);
                        for (String key2 : partFields) {
                            Object value = row.get(key2);
                            partRow.put(key2, value);
                        }

                        Object partIndex = row.get("fid");
                        // Part rows are keyed by their fid, matching the link column value read
                        // from each member row.
                        partMap.put(partIndex, partRow);
                    }
                }
            }
            sql1.append(" from ").append(memberMap.getSourceTable()).append(" where fdimensionid in (");
            for (Object dimId : dimIds) {
                sql1.append(dimId).append(",");
            }
            sql1.deleteCharAt(sql1.length() - 1).append(")");

            // Members whose storage type is '3' are left out of the copy.
            sql1.append(" and fstoragetype != '3'");

            String targetTable = memberMap.getTargetTable();
            // Rows from all models share one list per target table, so each table is inserted
            // once.
            List<Object[]> targetRows = memberSave.computeIfAbsent(targetTable, k -> new ArrayList<>());
            Set<String> indexes = indexSets.computeIfAbsent(targetTable, k -> new HashSet<>());

            try (final DataSet ds = DB.queryDataSet("addMemberSave", bcm, sql1.toString(), null)) {
                while (ds != null && ds.hasNext()) {
                    // Record size is the field count plus the part field count when a part table
                    // is configured.
                    int fieldSize = fields.size();
                    if (partFields != null) {
                        fieldSize += partFields.length;
                    }

                    Object[] record = new Object[fieldSize];
                    Row row = ds.next();
                    for (int i = 0; i < fields.size(); i++) {
                        String key = fields.get(i);
                        Object value = row.get(key);
                        record[i] = value;
                    }

                    // fmodelid, fdimensionid and fnumber must be among the selected columns, since
                    // they build the uniqueness key.
                    String fmodelid = row.getString("fmodelid");
                    String fdimensionid = row.getString("fdimensionid");
                    String fnumber = row.getString("fnumber");
                    // May overwrite record[1] with a suffixed number, so fnumber is expected at
                    // position 1 of the source fields.
                    add2Index(indexes, targetTable, record, fmodelid, fdimensionid, fnumber);

                    if (part2MainField != null) {
                        Object value = row.get(part2MainField);
                        Map<String, Object> partValues = partMap.get(value);
                        if (partFields != null) {
                            for (int i = 0; i < partFields.length; i++) {
                                // A missing part row or a null part value becomes the character
                                // '0'.
                                record[fields.size() + i] = partValues == null || partValues.get(partFields[i]) == null ? '0' : partValues.get(partFields[i]);
                            }
                        }
                    }
                    targetRows.add(record);
                }
            }
        }
    }

    /**
     * Makes member numbers unique per target table: the key is model plus number, or model,
     * dimension and number for t_eb_structofdefined. On a collision it appends "_b" and tries
     * again. Example: two members numbered "A" in model 5; the first takes "5_A", the second finds
     * it taken, tries "5_A_b" and stores "A_b" into position 1.
     */
    private void add2Index(Set<String> strings, String targetTable, Object[] savez, String fmodelid, String fdimensionid, String fnumber) {
        String index;
        if ("t_eb_structofdefined".equals(targetTable)) {
            index = fmodelid + "_" + fdimensionid + "_" + fnumber;
        } else {
            index = fmodelid + "_" + fnumber;
        }
        if (strings.contains(index)) {
//            代表有重复
            fnumber = fnumber + "_b";
            // A number longer than 50 characters after suffixing is cut to its first 3 characters
            // before retrying.
            if (fnumber.length() > 50) {
                fnumber = fnumber.substring(0, 3);
            }
            // Recursion stops only once a key not yet in the set is found.
            add2Index(strings, targetTable, savez, fmodelid, fdimensionid, fnumber);
        } else {
//            不重复
            savez[1] = fnumber;
            // Recording the key makes later members with the same number in this table pick
            // another suffix.
            strings.add(index);
        }
    }

    /**
     * 主表数据收集
     *
     * @param bcmid
     * @param modelUpgradeDao
     */
    private void addModelSave(Long bcmid, ModelUpgradeDao modelUpgradeDao) {
        // Reads the single model row whose fid equals the bcm id.
        EbModelMapping modelMapping = modelUpgradeDao.getModelMapping();
        List<Object[]> modelSave = modelUpgradeDao.getModelSave();

        String[] split = modelMapping.getSourceFields().split(",");
        StringBuilder sql1 = new StringBuilder();
        sql1.append("select ").append(modelMapping.getSourceFields()).append(" from ").append(modelMapping.getSourceTable()).append(" where fid = ").append(bcmid);
        try (final DataSet ds = DB.queryDataSet("addModelSave", bcm, sql1.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Object[] rowValues = new Object[split.length];
                Row row = ds.next();
                for (int i = 0; i < split.length; i++) {
                    String key = split[i];
                    Object value = row.get(key);
                    rowValues[i] = value;
                }
                modelSave.add(rowValues);
            }
        }

        List<EbModelMapping> multiLanguageMapping = modelUpgradeDao.getMultiLanguageMapping();
        Map<String, List<Object[]>> multiLanSave = modelUpgradeDao.getMultiLanSave();

        // Index 0 of the multilingual mappings is the model language table.
        EbModelMapping modelLanMapping = multiLanguageMapping.get(0);
        String[] split1 = modelLanMapping.getSourceFields().split(",");
        // Shared across models, so each model's language rows are appended to the same list.
        List<Object[]> modelLanRows = multiLanSave.computeIfAbsent(modelLanMapping.getTargetTable(), k -> new ArrayList<>(16));

        // Language rows are matched by the same fid as the model row.
        try (final DataSet ds = DB.queryDataSet("addModelSave2", bcm, "select " + modelLanMapping.getSourceFields() + " from " + modelLanMapping.getSourceTable() + " where fid = " + bcmid, null)) {
            while (ds != null && ds.hasNext()) {
                Object[] rowValues = new Object[split1.length];
                Row row = ds.next();
                for (int i = 0; i < split1.length; i++) {
                    String key = split1[i];
                    Object value = row.get(key);
                    rowValues[i] = value;
                }
                modelLanRows.add(rowValues);
            }
        }

    }

    /**
     * 维度 收集维度数据，返回以维度id为key的map
     *
     * @param bcmid
     * @param modelUpgradeDao
     */
    private Map<Object, List<Object>> addDimensionSave(Long bcmid, ModelUpgradeDao modelUpgradeDao) {
        // Returns a map keyed by dimension fid; its values are empty lists, and only the keys are
        // used by callers.
        EbModelMapping dimensionMapping = modelUpgradeDao.getDimensionMapping();
        // Maps bcm member model names to their eb equivalents.
        Map<String, String> tableMapping = modelUpgradeDao.getTableMapping();

        List<EbModelMapping> multiLanguageMapping = modelUpgradeDao.getMultiLanguageMapping();
        List<Object[]> dimensionSave = modelUpgradeDao.getDimensionSave();
        Map<String, List<Object[]>> multiLanSave = modelUpgradeDao.getMultiLanSave();

        String[] split = dimensionMapping.getSourceFields().split(",");

        Map<Object, List<Object>> dimIdMap = new HashMap<>(16);
        // 获取主表维度数据
        try (final DataSet ds = DB.queryDataSet("addDimensionSave", bcm, "select " + dimensionMapping.getSourceFields() + " from " + dimensionMapping.getSourceTable() + " where fmodelid = " + bcmid, null)) {
            while (ds != null && ds.hasNext()) {
                Object[] objects = new Object[split.length];
                Row row = ds.next();
                for (int i = 0; i < split.length; i++) {
                    String key = split[i];
                    Object value = row.get(key);
                    // fmembermodel: a null value falls back to "epm_userdefinedmembertree", is
                    // then looked up, and any name missing from tableMapping is also replaced by
                    // that default.
                    if ("fmembermodel".equals(key)) {
                        if (value == null) {
                            value = "epm_userdefinedmembertree";
                        }
                        String s = tableMapping.get(value.toString());
                        if (s != null) {
                            value = s;
                        } else {
                            value = "epm_userdefinedmembertree";
                        }
                    } else if ("fmembertable".equals(key)) {
                        // Renames the member table for the eb side; e.g. "t_bcm_structofaccount"
                        // becomes "t_eb_structofaccount".
                        value = value.toString().replace("bcm", "eb").replace("BCM", "eb");
                    }
                    objects[i] = value;
                    // The dimension fid is captured as the map key for the later member and
                    // language queries.
                    if ("fid".equals(key)) {
                        dimIdMap.put(value, new ArrayList<>(16));
                    }
                }

                dimensionSave.add(objects);
            }
        }

        // No dimensions means there is nothing to look up in the language table, and the caller
        // skips members.
        if (dimIdMap.isEmpty()) {
            return dimIdMap;
        }
        // Index 1 of the multilingual mappings is the dimension language table.
        EbModelMapping mulDimMapping = multiLanguageMapping.get(1);
        String[] split1 = mulDimMapping.getSourceFields().split(",");
        StringBuilder sql2 = new StringBuilder();
        sql2.append("select ").append(mulDimMapping.getSourceFields()).append(" from ").append(mulDimMapping.getSourceTable()).append(" where fid in( ");
        // Language rows are fetched for exactly the dimension fids found above.
        for (Object o : dimIdMap.keySet()) {
            sql2.append(o).append(",");
        }
        sql2.deleteCharAt(sql2.length() - 1).append(")");
//        维度多语言
        List<Object[]> multiLanRows = multiLanSave.computeIfAbsent(mulDimMapping.getTargetTable(), k -> new ArrayList<>(16));
        try (final DataSet ds = DB.queryDataSet("addDimensionSave", bcm, sql2.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Object[] rowValues = new Object[split1.length];
                Row row = ds.next();
                for (int i = 0; i < split1.length; i++) {
                    String key = split1[i];
                    Object value = row.get(key);
                    rowValues[i] = value;
                }
                multiLanRows.add(rowValues);
            }
        }
        return dimIdMap;
    }

    /**
     * 查询需要升级的bcm模型id
     *
     * @param sb
     */
    private Set<Long> getBcmIds(StringBuilder sb) {
        // A set, so repeated fids collapse to one upgrade per model.
        Set<Long> ids = new HashSet<>();
        try (final DataSet ds = DB.queryDataSet("getBcmIds", bcm, sb.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // fid is read as a Long; the other selected column is not used.
                ids.add(row.getLong("fid"));
            }
        }

        // May be empty, in which case prepareBcmData and deleteBeforeUpdate both return without
        // doing anything.
        return ids;
    }

}
