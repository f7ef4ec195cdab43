/*
 * Copies budget models, their dimensions and their dimension members from tables on the bcm route
 * into the matching t_eb tables on the epm route, inside one new transaction. The entry method
 * first deletes earlier copies of freporttype '7' models. It then runs the same chain twice, once
 * for the BGMD index and once for the EB index: upgradeModel returns the copied model ids,
 * upgradeDimensions turns them into dimension ids grouped by lower-cased member table, and
 * upgradeMembers copies the members table by table. Each stage copies its _l rows in batches of at
 * most 1000 ids per IN list, and insertRows builds a batch insert from the same comma-separated
 * field list that was used for reading. A stage that finds no rows returns null or returns early,
 * which skips the later stages for that index without failing the upgrade.
 */
package kd.epm.eb.service.modelUpgrade;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 将bcm中的预算模型、维度及维度成员迁移到eb表中
 */
public class BgmdDataUpgradeServiceImpl implements IUpgradeService {
    
    /**
     * Holds the SQL text and parameter values of the step in progress. insertRows and
     * upgradeOtherMembers clear it after each successful step, so text left in it when the catch
     * block reads it comes from the step that threw, not from completed ones.
     */
    private StringBuilder sqllogs = new StringBuilder();
    // 单批次最大的参数量
    private final static int MAX_PARAMS_COUNT = 1000;
    /**
     * Columns that come from the entity-part join in upgradeEntityMembers. getRowParam writes "0"
     * for any of them that is null, for example when an entity has no matching
     * t_bcm_structofentpart row.
     */
    private final static Set<String> ENTITY_EXTRA_FIELDS = new HashSet<>();
    /**
     * Prefix that getModelRowParam puts before each model's fshownumber, so a value "M01" is
     * written as "eb_M01". A null value becomes "eb_null", because Java string concatenation
     * renders null that way.
     */
    private final static String EB_MODEL_PRE = "eb_";
    
    static {
        ENTITY_EXTRA_FIELDS.add("fisoffsetentry");
        ENTITY_EXTRA_FIELDS.add("fisouterorg");
        ENTITY_EXTRA_FIELDS.add("fmergernode");
    }
    
    /**
     * Runs the whole migration in a transaction opened with requiresNew. Any exception marks it
     * for rollback, so the deletes and inserts made so far are not kept, and the result reports
     * the exception message together with the contents of sqllogs.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try(TXHandle tx = TX.requiresNew("BgmdModelAndDimensionUpgrade")) {
            try {
                // Both tables must exist on their own routes. If either is missing, the method
                // reports success with a log line and changes nothing.
                if (!DB.exitsTable(DBRoute.of("epm"), "t_eb_model") || !DB.exitsTable(DBRoute.of("bcm"), "t_bcm_model")) {
                    result.setSuccess(true);
                    result.setLog("table t_eb_model or t_bcm_model does't exist, so don't need upgrade.");
                    return result;
                }
                // This query only tests whether any model with freporttype '7' or '4' exists; the
                // rows themselves are not used.
                DataSet dataSet = DB.queryDataSet("", DBRoute.of("bcm"), "select fid from t_bcm_model where freporttype in ('7','4')", null);
                if (dataSet == null || dataSet.isEmpty()) {
                    result.setSuccess(true);
                    result.setLog("table t_bcm_model don't have data, so don't need upgrade.");
                    return result;
                }
                // The earlier copies of the type '7' models are deleted before either copy pass,
                // so the passes below insert those ids into tables that no longer hold them.
                beforeBackup();
                // 迁移预算数据
                String bgmdIndex = ApplicationTypeEnum.BGMD.getIndex();
                // A null return means that no model rows, or no _l rows for some batch, were
                // found; the dimension and member steps are then skipped for this index only.
                List<Long> bgmdModelIds = upgradeModel(bgmdIndex, result);
                if (bgmdModelIds != null) {
                    // The map is keyed by lower-cased bcm member table name, and each key holds
                    // the ids of the copied dimensions that use that table.
                    Map<String, LinkedList<Long>> bgmdDimensionIds = upgradeDimensions(bgmdIndex, bgmdModelIds, getBgmdDimensionSet(), result);
                    if (bgmdDimensionIds != null) {
                        upgradeMembers(bgmdDimensionIds, bgmdIndex, result);
                    }
                }
                // 迁移经营数据
                String ebIndex = ApplicationTypeEnum.EB.getIndex();
                // The EB pass uses the larger dimension set from getEbDimensionSet. A null here
                // skips only the EB stages; rows already written by the BGMD pass stay in the
                // transaction.
                List<Long> ebModelIds = upgradeModel(ebIndex, result);
                if (ebModelIds != null) {
                    Map<String, LinkedList<Long>> ebDimensionIds = upgradeDimensions(ebIndex, ebModelIds, getEbDimensionSet(), result);
                    if (ebDimensionIds != null) {
                        upgradeMembers(ebDimensionIds, ebIndex, result);
                    }
                }
                // Reached whenever no exception was thrown. An early empty-result return inside a
                // stage also ends with success true, and the result's log then holds that stage's
                // query and empty-result note.
                result.setSuccess(true);
            } catch (Exception e) {
                // Rolls back every delete and insert made earlier in this call, including those of
                // the BGMD pass.
                tx.markRollback();
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog(" abclogs " + e.getMessage() + "----------------" + sqllogs.toString());
            }
        }
        return result;
    }
    
    /**
     * Adds Scenario and Process to the 11 base numbers, giving 13. getBgmdDimensionSet builds a
     * new set on every call, so these additions never reach the BGMD pass.
     */
    private Set<String> getEbDimensionSet() {
        Set<String> dimensionNumbers = getBgmdDimensionSet();
        dimensionNumbers.add("Scenario");
        dimensionNumbers.add("Process");
        return dimensionNumbers;
    }
    
    /**
     * upgradeDimensions tests these numbers with a case-sensitive contains against
     * t_bcm_dimension.fnumber, so a system dimension stored as "entity" would not match "Entity"
     * and would be left out.
     */
    private Set<String> getBgmdDimensionSet() {
        Set<String> dimensionNumbers = new HashSet<>();
        dimensionNumbers.add("Entity");
        dimensionNumbers.add("Account");
        dimensionNumbers.add("Year");
        dimensionNumbers.add("Period");
        dimensionNumbers.add("Version");
        dimensionNumbers.add("Currency");
        
        dimensionNumbers.add("AuditTrail");
        dimensionNumbers.add("ChangeType");
        dimensionNumbers.add("InternalCompany");
        dimensionNumbers.add("DataType");
        dimensionNumbers.add("Metric");
        return dimensionNumbers;
    }
    
    /**
     * Copies the t_bcm_model rows of the given freporttype into t_eb_model, then their
     * t_bcm_model_l rows into t_eb_model_l in batches. It returns the copied model ids, or null
     * when no model matches or when an _l batch comes back empty. Batches are inserted one at a
     * time, so earlier batches are already written when a later one returns null.
     */
    private List<Long> upgradeModel(String reportType, UpgradeResult result) throws Exception {
        // 查询已存在的模型，不需要再次生成
        String sql = "select fid from t_eb_model where freporttype ='4'";
        Set<Long> ids = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }
        // getModelRowParam and insertRows both split this same string, so the columns of the
        // insert and the positions in each parameter array line up one to one.
        String modelFields = "fid,fbeginperiod,fbeginperiodtxt,fbeginyearofmonth,fcreatetime,fcreatorid,fcurrency,fdefineddim,fdisabledate,fdisablerid,fenable,fisdetailtohalfyear,fisdetailtomonth,fisdetailtoqrt,fisspptproject,fmasterid,fmincludeqrt,fmincludeyear,fmodeltype,fmodifierid,fmodifytime,fmonthinclude13,fnumber,forgid,fpermcontrol,fpresetyear,fqrtincludeyear,freporttype,fshownumber,fstartfy,fstatus,fversion";
        StringBuilder sb = new StringBuilder();
        // Models whose fnumber starts with either test prefix are never copied.
        sb.append("select ").append(modelFields).append(" from t_bcm_model where freporttype='").append(reportType).append("'")
                .append(" and fnumber not like 'CUBEEB_Junit_test_001%' and fnumber not like 'CUBEBGMD_Junit_test_001%' ");
        // The ids are numeric and are appended without quotes. For example, {11,12} produces " and
        // fid not in (11,12)"; deleteCharAt removes the trailing comma before the bracket closes.
        if (!ids.isEmpty()) {
            sb.append(" and fid not in (");
            for (Long id : ids) {
                sb.append(id).append(',');
            }
            sb.deleteCharAt(sb.length() - 1).append(')');
        }
        List<Object[]> paramsList = new ArrayList<>();
        List<Long> modelIds = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("bcm"), sb.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                paramsList.add(getModelRowParam(row, modelFields));
                modelIds.add(row.getLong("fid"));
            }
        }
        // When nothing is left to copy, the full query and a note go into the log, and null stops
        // this index's dimension and member stages.
        if (paramsList.isEmpty()) {
            result.setSuccess(true);
            sb.append(";t_bcm_model query result is empty");
            result.setLog(sb.toString());
            return null;
        }
        insertRows(modelFields, "t_eb_model", paramsList);
        String fieldStr = "fdescription,fid,flocaleid,fname,fpkid";
        //批量处理
        int size = modelIds.size();
        // Ceiling division. For example, 2500 ids give 2 full batches plus 1 more, so 3 batches of
        // 1000, 1000 and 500 ids; 2000 ids give exactly 2.
        int counts = size % MAX_PARAMS_COUNT == 0 ? (size / MAX_PARAMS_COUNT) : (size / MAX_PARAMS_COUNT) + 1;
        for (int i = 0; i < counts; i++) {
            sb.setLength(0);
            sb.append("select ").append(fieldStr).append(" from t_bcm_model_l ").append(" where fid in(");
            // Batch i covers list positions 1000*i through 1000*i+999 and stops early at the end
            // of the list. For example, with 2500 ids, batch 2 breaks after j=499, at position
            // 2499.
            for (int j = 0; j < MAX_PARAMS_COUNT; j++) {
                if ((j + MAX_PARAMS_COUNT * i) < size) {
                    long memberId = modelIds.get(j + MAX_PARAMS_COUNT * i);
                    sb.append(memberId).append(",");
                } else {
                    break;
                }
            }
            // Every batch holds at least one id, because counts is derived from size, so the
            // character removed here is always a comma.
            sb.deleteCharAt(sb.length() - 1).append(")");
            // The list that held the model rows is cleared and reused for this batch's _l rows;
            // those model rows were already inserted above.
            paramsList.clear();
            //查询升级信息   t_bcm_model_l
            try (DataSet dataSet = DB.queryDataSet("bgmd_upgrade_query_t_bcm_model_l", DBRoute.of("bcm"), sb.toString(), null)) {
                while (dataSet != null && dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Passing false means getRowParam never takes its storage-type branches for
                    // these localisation rows.
                    paramsList.add(getRowParam(row, fieldStr, false));
                }
            }
            // An empty _l batch returns null although the t_eb_model rows are already inserted, so
            // the caller skips dimensions for this index.
            if (paramsList.isEmpty()) {
                result.setSuccess(true);
                sb.append(";t_bcm_model_L query result is empty");
                result.setLog(sb.toString());
                return null;
            }
            // 升级数据
            insertRows(fieldStr, "t_eb_model_l", paramsList);
        }
        return modelIds;
    }
    
    /**
     * For every freporttype '7' bcm model outside the test prefixes, deletes from the epm route
     * the model and its name rows, its dimensions and their name rows, and its members with their
     * _l rows in the member tree table of each SysDimensionEnum value. Nothing is deleted when no
     * such model exists.
     */
    private void beforeBackup() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("select fid from t_bcm_model where freporttype in ('7') ")
                .append(" and fnumber not like 'CUBEEB_Junit_test_001%' and fnumber not like 'CUBEBGMD_Junit_test_001%' ");
        Set<Long> ids = getBcmIds(sb);
        if (ids != null && !ids.isEmpty()) {
            StringBuilder idsSb = new StringBuilder("(");
            for (Long id : ids) {
                // Here the ids are quoted, unlike the other IN lists. For example, {5,6} becomes
                // ('5','6').
                idsSb.append("'").append(id).append("',");
            }
            idsSb.deleteCharAt(idsSb.length() - 1).append(")");
            sb.setLength(0);
            sb.append("delete from t_eb_model_l where fid in ").append(idsSb);
            DB.execute(DBRoute.of("epm"), sb.toString());
            sb.setLength(0);
            sb.append("delete from t_eb_model where fid in ").append(idsSb);
            DB.execute(DBRoute.of("epm"), sb.toString());
            
            sb.setLength(0);
            // The _l rows are removed before the t_eb_dimension rows, because the subquery finds
            // them through t_eb_dimension.fmodelid.
            sb.append("delete from t_eb_dimension_l where fid in (select fid from t_eb_dimension where fmodelid in ").append(idsSb).append(")");
            DB.execute(DBRoute.of("epm"), sb.toString());
            sb.setLength(0);
            // This runs after the models are deleted but before their dimensions are. It therefore
            // removes the name rows of the dimensions just orphaned, as well as any dimension name
            // row whose dimension belongs to no existing t_eb_model.
            sb.append("delete from t_eb_dimension_l where fid not in (select fid from t_eb_dimension where fmodelid in(select fid from t_eb_model))");
            DB.execute(DBRoute.of("epm"), sb.toString());
            sb.setLength(0);
            sb.append("delete from t_eb_dimension where fmodelid in ").append(idsSb);
            DB.execute(DBRoute.of("epm"), sb.toString());
            
            // For each system dimension, the _l table is cleared before its parent table, because
            // the subquery needs the parent rows to find the ids.
            SysDimensionEnum[] dimEnums = SysDimensionEnum.values();
            for (SysDimensionEnum dimEnum : dimEnums) {
                String tableName = dimEnum.getMemberTreetable();
                String tableNameL = tableName + "_l";
                sb.setLength(0);
                sb.append("delete from ").append(tableNameL).append(" where fid in (select fid from ").append(tableName)
                        .append(" where fmodelid in ").append(idsSb).append(")");
                DB.execute(DBRoute.of("epm"), sb.toString());
                
                sb.setLength(0);
                sb.append("delete from ").append(tableName).append(" where fmodelid in ").append(idsSb);
                DB.execute(DBRoute.of("epm"), sb.toString());
            }
        }
    }
    
    /**
     * Runs the query held in sb on the bcm route and collects its fid values. The set is empty
     * when the query returns no rows.
     */
    private Set<Long> getBcmIds(StringBuilder sb) {
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("bcm"), sb.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }
    
    /**
     * Copies the t_bcm_dimension rows of the given models into t_eb_dimension, keeping every
     * non-system dimension but only those system dimensions whose fnumber is in dimensionNumbers.
     * It then copies their _l rows in batches. It returns the table-to-dimension-ids map, or null
     * when no dimension or no _l batch is found.
     */
    private Map<String, LinkedList<Long>> upgradeDimensions(String reportType, List<Long> modelIds, Set<String> dimensionNumbers, UpgradeResult result) throws Exception {
        String dimensionFieldStr = "fcreatetime,fcreatorid,fdisabledate,fdisablerid,fdseq,fenable,ffieldmapped,fid,fissysdimension,fmasterid,fmembermodel,fmembertable,fmodelid,fmodifierid,fmodifytime,fnumber,fshortnumber,fstatus,fversion";
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(dimensionFieldStr).append(" from t_bcm_dimension where fmodelid in(");
        // All model ids go into one IN list, without batching. The list is never empty here,
        // because upgradeModel returns null instead of an empty list.
        modelIds.forEach(modelId -> sb.append(modelId).append(","));
        sb.deleteCharAt(sb.length() - 1).append(")");
        
        Map<String, LinkedList<Long>> dimensionIdMap = new HashMap<>();
        LinkedList<Long> dimensionIds = new LinkedList<>();
        List<Object[]> paramsList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("bcm"), sb.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // 系统维度只迁移该应用所需的维度
                if (dimensionNumbers.contains(row.get("fnumber").toString()) || !row.getBoolean("fissysdimension")) {
                    paramsList.add(getRowParam(row, dimensionFieldStr, false));
                    // The name is lower-cased so that it matches the lower-case keys of
                    // getMemberFieldMap and the "t_bcm_structofent" key used for entities.
                    String tableName = row.getString("fmembertable").toLowerCase();
                    //此树表比较特殊
                    if ("t_bcm_eb_structofversion".equals(tableName)) {
                        // Dimensions that point at t_bcm_eb_structofversion are grouped under
                        // t_bcm_structofversion, so their members are read from that table.
                        tableName = "t_bcm_structofversion";
                    }
                    // Ids are grouped per table for the member copy, while dimensionIds keeps one
                    // flat list for the _l copy below.
                    if (dimensionIdMap.get(tableName) == null) {
                        dimensionIdMap.put(tableName, new LinkedList<>());
                    }
                    dimensionIdMap.get(tableName).add(row.getLong("fid"));
                    dimensionIds.add(row.getLong("fid"));
                }
            }
        }
        if (paramsList.isEmpty()) {
            result.setSuccess(true);
            sb.append(";t_bcm_dimension query result is empty");
            result.setLog(sb.toString());
            return null;
        }
        // 升级数据
        insertRows(dimensionFieldStr, "t_eb_dimension", paramsList);
        
        String fieldStr = "fdescription,fid,flocaleid,fname,fpkid";
        //批量处理
        int size = dimensionIds.size();
        int counts = size % MAX_PARAMS_COUNT == 0 ? (size / MAX_PARAMS_COUNT) : (size / MAX_PARAMS_COUNT) + 1;
        for (int i = 0; i < counts; i++) {
            sb.setLength(0);
            sb.append("select ").append(fieldStr).append(" from t_bcm_dimension_l ").append(" where fid in(");
            for (int j = 0; j < MAX_PARAMS_COUNT; j++) {
                if ((j + MAX_PARAMS_COUNT * i) < size) {
                    long dimensionId = dimensionIds.get(j + MAX_PARAMS_COUNT * i);
                    sb.append(dimensionId).append(",");
                } else {
                    break;
                }
            }
            sb.deleteCharAt(sb.length() - 1).append(")");
            paramsList.clear();
            //查询升级信息   t_bcm_dimension_l
            try (DataSet ds = DB.queryDataSet("bgmd_upgrade_query_t_bcm_dimension_l", DBRoute.of("bcm"), sb.toString(), null)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    paramsList.add(getRowParam(row, fieldStr, false));
                }
            }
            // An empty _l batch returns null after t_eb_dimension is already filled, so no members
            // are copied for this index.
            if (paramsList.isEmpty()) {
                result.setSuccess(true);
                sb.append(";t_bcm_dimension_L query result is empty");
                result.setLog(sb.toString());
                return null;
            }
            // 升级数据
            insertRows(fieldStr, "t_eb_dimension_l", paramsList);
        }
        return dimensionIdMap;
    }
    
    /**
     * Copies the members of each mapped table and then the entity members, collecting the copied
     * member ids per table. It then copies the _l rows of every table that returned an id list. An
     * empty _l batch returns from the whole method, so the tables not yet reached are left without
     * names.
     */
    private void upgradeMembers(Map<String, LinkedList<Long>> dimensionIds, String reportType, UpgradeResult result) throws Exception {
        // 成员表与其字段的映射
        Map<String, String> bcmTableFiledMap = getMemberFieldMap(reportType);
        // 迁移除实体以外的其他维度成员数据
        Map<String, LinkedList<Long>> membersIdMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : bcmTableFiledMap.entrySet()) {
            String bcmTableName = entry.getKey();
            // When no copied dimension uses this table, get returns null and upgradeOtherMembers
            // returns an empty list. That list is still stored and produces zero _l batches; a
            // null return, which means an empty batch, leaves the table out.
            LinkedList<Long> membersId = upgradeOtherMembers(bcmTableName, dimensionIds.get(bcmTableName), bcmTableFiledMap.get(bcmTableName), result);
            if (membersId != null) {
                membersIdMap.put(bcmTableName, membersId);
            }
        }
        // 迁移实体数据
        LinkedList<Long> membersId = upgradeEntityMembers(dimensionIds.get("t_bcm_structofent"), result);
        if (membersId != null) {
            membersIdMap.put("t_bcm_structofent", membersId);
        }
        
        // Every member _l table is read and written with these same six columns.
        String commonLStr = "fdescription,fid,flocaleid,fname,fpkid,fsimplename";
        for (Map.Entry<String, LinkedList<Long>> entry : membersIdMap.entrySet()) {
            String bcmTable = entry.getKey();
            LinkedList<Long> memberIds = entry.getValue();
            // For example, t_bcm_structofaccount becomes t_bcm_structofaccount_l for the read; the
            // insert target is t_eb_structofaccount_l.
            bcmTable = bcmTable + "_l";
            //批量处理
            int size = memberIds.size();
            // An empty id list gives counts 0, so no query runs for that table.
            int counts = size % MAX_PARAMS_COUNT == 0 ? (size / MAX_PARAMS_COUNT) : (size / MAX_PARAMS_COUNT) + 1;
            for (int i = 0; i < counts; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append("select ").append(commonLStr).append(" from ").append(bcmTable).append(" where fid in(");
                for (int j = 0; j < MAX_PARAMS_COUNT; j++) {
                    if ((j + MAX_PARAMS_COUNT * i) < size) {
                        long memberId = memberIds.get(j + MAX_PARAMS_COUNT * i);
                        sb.append(memberId).append(",");
                    } else {
                        break;
                    }
                }
                sb.deleteCharAt(sb.length() - 1).append(")");
                List<Object[]> paramsList = new ArrayList<>();
                try (DataSet ds = DB.queryDataSet("bgmd_upgrade_query_" + bcmTable, DBRoute.of("bcm"), sb.toString(), null)) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        paramsList.add(getRowParam(row, commonLStr, false));
                    }
                }
                // This return leaves the whole method, so member _l tables later in the map's
                // iteration order are not copied.
                if (paramsList.isEmpty()) {
                    result.setSuccess(true);
                    sb.append(';').append(bcmTable).append(" query result is empty");
                    result.setLog(sb.toString());
                    return;
                }
                // String.replace swaps every "bcm" in the name for "eb", which turns the bcm table
                // name into its eb counterpart.
                insertRows(commonLStr, bcmTable.replace("bcm", "eb"), paramsList);
            }
        }
    }
    
    /**
     * Maps each lower-cased bcm member table to the columns that are read from it and written to
     * its eb counterpart. The EB index adds the scene and process tables; any other index adds the
     * metric table. Lists that contain fstoragetype are narrowed by upgradeOtherMembers and
     * insertRows for every table except account.
     */
    private Map<String, String> getMemberFieldMap(String reportType) {
        String versionStr = "faggoprt,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisactual,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,ftype,fstoragetype";
        String fyearStr = "faggoprt,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fstoragetype";
        String currencyStr = "faggoprt,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fstoragetype";
        String accountStr = "faccounttype,faggoprt,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,fdrcrdirect,fenable,fid,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fstoragetype";
        String audittrialStr = "faggoprt,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisdatacollect,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fuse,fstoragetype";
        String changetypeStr = "faggoprt,fchangeway,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fstoragetype";
        String periodStr = "faggoprt,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,feffdate,feffday,feffmonth,fenable,fexpdate,fexpday,fexpmonth,fid,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fstoragetype";
        String icEntityStr = "faggoprt,fcreatetime,fcreatorid,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fstoragetype";
        String definedStr = "faggoprt,fcreatetime,fcreatorid,fdatatype,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fstoragetype";
        String dataTypeStr = "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq,fissysmember,fedittype,fstoragetype";
        Map<String, String> bcmTableFieldMap = new HashMap<>(16);
        bcmTableFieldMap.put("t_bcm_structofversion", versionStr);
        bcmTableFieldMap.put("t_bcm_structoffy", fyearStr);
        bcmTableFieldMap.put("t_bcm_structofcurrency", currencyStr);
        bcmTableFieldMap.put("t_bcm_structofaccount", accountStr);
        bcmTableFieldMap.put("t_bcm_structofaudittrial", audittrialStr);
        bcmTableFieldMap.put("t_bcm_structofchangetype", changetypeStr);
        bcmTableFieldMap.put("t_bcm_structofperiod", periodStr);
        bcmTableFieldMap.put("t_bcm_structoficentity", icEntityStr);
        bcmTableFieldMap.put("t_bcm_structofdefined", definedStr);
        bcmTableFieldMap.put("t_bcm_structofdatetype", dataTypeStr);
        if (ApplicationTypeEnum.EB.getIndex().equals(reportType)) {
            String secneStr = "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq,fissysmember,forgid,fenablehisrec,fdchangetype,fdatatype,fvalue";
            String processStr = "fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,flongnumber,flevel,fisleaf,fparentid,fdisablerid,fdisabledate,faggoprt,fdimensionid,fmodelid,fseq,fissysmember,forgid";
            bcmTableFieldMap.put("t_bcm_structofscene", secneStr);
            bcmTableFieldMap.put("t_bcm_structofprocess", processStr);
        } else {
            String metricStr = "faggoprt,fcreatetime,fcreatorid,fdatatype,fdimensionid,fdisabledate,fdisablerid,fenable,fid,fisagg,fisleaf,fissysmember,flevel,flongnumber,fmasterid,fmodelid,fmodifierid,fmodifytime,fnumber,fparentid,fseq,fstatus,fversiontype";
            bcmTableFieldMap.put("t_bcm_structofmetric", metricStr);
        }
        return bcmTableFieldMap;
    }
    
    /**
     * Copies the members of the given dimensions from bcmTable into the table named with "eb" in
     * place of "bcm", batching dimension ids 1000 at a time. It returns the fids of the copied
     * members, an empty list when dimensionIds is null, or null when a batch finds nothing.
     */
    private LinkedList<Long> upgradeOtherMembers(String bcmTable, LinkedList<Long> dimensionIds, String fieldStr, UpgradeResult result) throws Exception {
        LinkedList<Long> membersId = new LinkedList<>();
        if (dimensionIds == null) {
            return membersId;
        }
        int size = dimensionIds.size();
        int counts = size % MAX_PARAMS_COUNT == 0 ? (size / MAX_PARAMS_COUNT) : (size / MAX_PARAMS_COUNT) + 1;
        // The model id plus number key is shared across all batches. For example, a second row
        // with key "101_A01" is skipped, and its fid is neither inserted nor returned.
        Set<String> numberSets = Sets.newHashSetWithExpectedSize(size);
        for (int i = 0; i < counts; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(fieldStr).append(" from ").append(bcmTable).append(" where fdimensionid in(");
            for (int j = 0; j < MAX_PARAMS_COUNT; j++) {
                if ((j + MAX_PARAMS_COUNT * i) < size) {
                    long dimensionId = dimensionIds.get(j + MAX_PARAMS_COUNT * i);
                    sb.append(dimensionId).append(",");
                } else {
                    break;
                }
            }
            sb.deleteCharAt(sb.length() - 1).append(")");
            List<Object[]> paramsList = new ArrayList<>();
            // The query text is logged before it runs and cleared after its DataSet closes, so a
            // query that throws leaves its text for the catch block.
            sqllogs.append(sb).append(";");
            try (DataSet ds = DB.queryDataSet("bgmd_upgrade_query_abc", DBRoute.of("bcm"), sb.toString(), null)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    if (!numberSets.add(row.getString("fmodelid") + "_" + row.getString("fnumber"))) {
                        continue;
                    }
                    // Account is the only table whose reads keep fstoragetype in the parameter
                    // list; insertRows keeps the column for the account table as well.
                    if ("t_bcm_structofaccount".equals(bcmTable)) {
                        paramsList.add(getRowParam(row, fieldStr, true));
                    } else {
                        // For every other table, this checks whether the result set has an
                        // fstoragetype column. Tables whose list lacks it, such as scene, process
                        // and metric, give false.
                        boolean hasStoragetype = !Stream.of(ds.getRowMeta().getFields())
                                .filter(field -> field.getName().equalsIgnoreCase("fstoragetype"))
                                .collect(Collectors.toSet())
                                .isEmpty();
                        // The parameter list drops ",fstoragetype", so each array is one entry
                        // shorter. insertRows drops the same suffix from the column list for
                        // non-account tables, so the counts still match.
                        paramsList.add(getRowParam(row, fieldStr.replace(",fstoragetype", ""), hasStoragetype));
                    }
                    // A fid is recorded only for rows kept after deduplication, so the _l copy
                    // reads names only for inserted members.
                    membersId.add(row.getLong("fid"));
                }
            }
            sqllogs.setLength(0);
            // A null return makes upgradeMembers leave this table out of its id map, so none of
            // its _l rows are copied. Rows inserted by earlier batches remain.
            if (paramsList.isEmpty()) {
                result.setSuccess(true);
                sb.append(';').append(bcmTable).append(" query result is empty");
                result.setLog(sb.toString());
                return null;
            }
            // 升级数据
            insertRows(fieldStr, bcmTable.replace("bcm", "eb"), paramsList);
        }
        return membersId;
    }
    
    /**
     * Copies entity members whose fisexchangerate is '0', taking three extra flags from the joined
     * entity-part row. It returns the copied fids, an empty list when there are no dimension ids,
     * or null when a batch finds nothing.
     */
    private LinkedList<Long> upgradeEntityMembers(LinkedList<Long> dimensionIds, UpgradeResult result) throws Exception {
        LinkedList<Long> membersId = new LinkedList<>();
        if (dimensionIds != null && !dimensionIds.isEmpty()) {
            // The columns carry t1 and t2 aliases for the join. Both getRowParam and insertRows
            // strip them, so the eb table gets plain column names.
            String entityStr = "t1.faggoprt,t1.fcreatetime,t1.fcreatorid,t1.fcurrencyid,t1.fdimensionid,t1.fdisabledate,t1.feffdate,t1.fenable,t1.fexecutor,t1.fexpdate,t1.fid,t1.fisexchangerate,t1.fisinnerorg,t1.fisleaf,t1.fissysmember,t1.flevel,t1.flongnumber,t1.fmasterid,t1.fmodelid,t1.fmodifierid,t1.fmodifytime,t1.fnumber,t1.forgcode,t1.fowner,t1.fparentid,t1.fseq,t1.fstatus,t1.fstoragetype,t2.fmergernode,t2.fisoffsetentry,t2.fisouterorg";
            int size = dimensionIds.size();
            int counts = size % MAX_PARAMS_COUNT == 0 ? (size / MAX_PARAMS_COUNT) : (size / MAX_PARAMS_COUNT) + 1;
            Set<String> numberSets = Sets.newHashSetWithExpectedSize(size);
            for (int i = 0; i < counts; i++) {
                StringBuilder sbEntity = new StringBuilder();
                sbEntity.append("select ").append(entityStr).append(" from t_bcm_structofent t1 ")
                        .append(" left join t_bcm_structofentpart t2 on t1.fentitypart=t2.fid ")
                        .append(" where t1.fisexchangerate='0' and t1.fdimensionid in(");
                for (int j = 0; j < MAX_PARAMS_COUNT; j++) {
                    if ((j + MAX_PARAMS_COUNT * i) < size) {
                        long accountId = dimensionIds.get(j + MAX_PARAMS_COUNT * i);
                        sbEntity.append(accountId).append(",");
                    } else {
                        break;
                    }
                }
                sbEntity.deleteCharAt(sbEntity.length() - 1).append(")");
                List<Object[]> paramsList = new ArrayList<>();
                try (DataSet ds = DB.queryDataSet("bgmd_upgrade_query_t_bcm_structofent", DBRoute.of("bcm"), sbEntity.toString(), null)) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        // Same model-and-number deduplication as for the other members, with the
                        // key shared across batches.
                        if (!numberSets.add(row.getString("fmodelid") + "_" + row.getString("fnumber"))) {
                            continue;
                        }
                        membersId.add(row.getLong("fid"));
                        // In this regex the dot matches any character. It removes the alias
                        // prefixes and "fstoragetype,", so for example
                        // "t1.fstatus,t1.fstoragetype,t2.fmergernode" becomes
                        // "fstatus,fmergernode", the same list insertRows derives.
                        paramsList.add(getRowParam(row, entityStr.replaceAll(
                                "t1.|t2.|fstoragetype,", ""), false));
                    }
                }
                if (paramsList.isEmpty()) {
                    result.setSuccess(true);
                    sbEntity.append(";t_bcm_structofent query result is empty");
                    result.setLog(sbEntity.toString());
                    return null;
                }
                // 升级数据
                insertRows(entityStr, "t_eb_structofent", paramsList);
            }
        }
        return membersId;
    }
    
    /**
     * Builds a parameterised INSERT with one placeholder per column and runs it as a batch on the
     * epm route. For example, the five model _l fields produce "values(?,?,?,?,?)". The column
     * fissysmember is written as fmembersource, with its value passed unchanged.
     */
    private void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) throws Exception {
        StringBuilder sql = new StringBuilder();
        fieldStr = fieldStr.replace("fissysmember", "fmembersource");
        // Every table except account has its aliases and ",fstoragetype" stripped, matching the
        // narrowed parameter arrays built for those tables.
        if (!"t_eb_structofaccount".equals(ebTableName)) {
            fieldStr = fieldStr.replaceAll(
                    "t1.|t2.", "").replace(",fstoragetype", "");
        }
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        // The count is taken after the rewrite, so the number of placeholders equals both the
        // final column count and each parameter array's length.
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        // The SQL and every parameter row are logged before the batch runs and cleared only after
        // it succeeds, so a failing insert leaves them for the catch block.
        sqllogs.append(sql).append(';');
        sqllogs.append("params:");
        for (Object[] objects : paramsList) {
            for (Object object : objects) {
                sqllogs.append(object).append(',');
            }
            sqllogs.append("\r\n;");
        }
        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        sqllogs.setLength(0);
    }
    
    /**
     * Builds one value per field, in the order of modelFields. Entity-part flags that are null
     * become "0", fmembermodel and fmembertable are replaced with eb model and table names, and an
     * empty fshownumber becomes a single space. Every other field is copied as read.
     */
    private Object[] getRowParam(Row row, String modelFields, boolean hasStoragetype) {
        String[] fields = modelFields.split(",");
        int length = fields.length;
        Object[] param = new Object[length];
        for (int i = 0; i < length; i++) {
            String filedName = fields[i];
            // When hasStoragetype is true and fstoragetype matches the SHARE or UNSHARE index,
            // fnumber is copied as read and the later checks are not applied to it.
            if (hasStoragetype && "fnumber".equals(filedName) && StorageTypeEnum.SHARE.getOIndex().equals(row.getString("fstoragetype"))) {
                param[i] = row.get(filedName);
            } else if (hasStoragetype && "fnumber".equals(filedName) && StorageTypeEnum.UNSHARE.getOIndex().equals(row.getString("fstoragetype"))) {
                param[i] = row.get(filedName);
            } else if (ENTITY_EXTRA_FIELDS.contains(filedName) && row.get(filedName) == null) {
                param[i] = "0";
            } else if ("fmembermodel".equals(filedName)) {
                //系统维度特殊处理
                if (modelFields.indexOf("fissysdimension") >= 0 && row.getBoolean("fissysdimension")) {
                    SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(row.get("fnumber").toString());
                    param[i] = dimEnum.getMemberTreemodel();
                } else {
                    // Any dimension that is not a system dimension is given the user-defined
                    // member tree model.
                    param[i] = "epm_userdefinedmembertree";
                }
            } else if ("fmembertable".equals(filedName)) {
                //系统维度特殊处理
                if (modelFields.indexOf("fissysdimension") >= 0 && row.getBoolean("fissysdimension")) {
                    SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(row.get("fnumber").toString());
                    param[i] = dimEnum.getMemberTreetable();
                } else {
                    // The member table of a non-system dimension is written as
                    // t_eb_structofdefined, even though its members are read from the bcm table
                    // named in the row.
                    param[i] = "t_eb_structofdefined";
                }
            } else if ("fshownumber".equals(filedName) && StringUtils.isEmpty(row.getString(filedName))) {
                //fshownumber为空时填入空格
                param[i] = " ";
            } else {
                param[i] = row.get(filedName);
            }
        }
        return param;
    }
    
    /**
     * Builds the insert values for one model row, copying each column as read except fshownumber,
     * which gets the eb_ prefix.
     */
    private Object[] getModelRowParam(Row row, String modelFields) {
        String[] fields = modelFields.split(",");
        int length = fields.length;
        Object[] param = new Object[length];
        for (int i = 0; i < length; i++) {
            String filedName = fields[i];
            // 模型fshownumber添加前缀
            if ("fshownumber".equals(filedName)) {
                param[i] = EB_MODEL_PRE + row.get(filedName);
            } else {
                param[i] = row.get(filedName);
            }
        }
        return param;
    }
    
}
