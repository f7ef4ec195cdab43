/*
 * Upgrade step that moves period variables referenced by budget rules into the models that use
 * them. It reads every rule's period-offset JSON into a nested map of model id to variable id to
 * rule id to JSON keys, then deletes referenced-nowhere variables whose dimension id is 0. For
 * each model with a BudgetPeriod dimension it then reassigns or copies each referenced variable,
 * points rule JSON at the copies, adds language names and a dimension-variable row, and records
 * member-quote rows. All writes share one new transaction that is marked for rollback on any
 * exception, and batchSave rekeys the shared map to new ids before updateQuote reads it.
 */
package kd.epm.eb.service.variable;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * <p>周期成员更新</p>
 */
public class VariableMemberUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(VariableMemberUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // When no unprefixed, unassigned variable remains, the step reports failure with the
        // marker "hasUpdated" and writes nothing.
        if (!isNeedUpdateVar()) {
            result.setSuccess(Boolean.FALSE);
            result.setErrorInfo("hasUpdated");
            return result;
        }
        // Every delete, insert and update below runs in this transaction, so markRollback in the
        // catch also undoes the earlier cleanup delete.
        try (TXHandle tx = TX.requiresNew("entityCurrencyUpdate")) {
            try {
                // key_i 模型id  key_ii 周期成员id  key_iii 规则id  value 规则中引用的周期key（userId 对应创建人）
                Map<Long, Map<Long, Map<String, List<String>>>> modelAndPeriodMap = new HashMap<>(16);
                Map<String, String> ruleInfo = new HashMap<>(16);
                // 查询规则引用的周期成员
                getPeriodIdInRule(modelAndPeriodMap, ruleInfo);
                // No rule references an existing variable, so the step returns before anything is
                // deleted; no error info is set here.
                if (modelAndPeriodMap.size() == 0) {
                    result.setSuccess(Boolean.FALSE);
                    return result;
                }
                // Safe to build an IN list here because every model kept in the map has at least
                // one variable id, so the list is never empty.
                clearUseLessData(modelAndPeriodMap);
                for (Map.Entry<Long, Map<Long, Map<String, List<String>>>> entry : modelAndPeriodMap.entrySet()) {
                    // 获取参数中模型id
                    Long modelId = entry.getKey();
                    // 查询模型中周期维度id
                    Long periodDimId = queryPeriod(modelId);
                    // A model without a BudgetPeriod dimension is left untouched, and its
                    // referenced variables keep their current model and number.
                    if (periodDimId == 0L) {
                        continue;
                    }
                    // batchSave must run first: it inserts copied rows and replaces old ids with
                    // new ones in the shared map, and updateQuote then looks those ids up in
                    // t_eb_periodvariable.
                    batchSave(modelId, periodDimId, entry.getValue());
                    updateQuote(modelId, entry.getValue(), ruleInfo);
                }
            } catch (Exception ex) {
                tx.markRollback();
                result.setSuccess(Boolean.FALSE);
                StackTraceElement[] arr = ex.getStackTrace();
                // String.valueOf turns a null exception message into text so the builder does not
                // fail; each stack frame follows on its own line.
                StringBuilder sb = new StringBuilder(String.valueOf(ex.getMessage())).append(";");
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(sb.toString());
                result.setErrorInfo(sb.toString());
                result.setEl(sb.toString());
                return result;
            }
        }
        return result;
    }

    /**
     * 判断是否需要更新周期维度成员
     * @return true 需要；false 不需要
     */
    private boolean isNeedUpdateVar() {
        // Updated rows gain an '@' prefix and a model, and unreferenced zero-dimension rows are
        // deleted, both of which take rows out of this match.
        String sql = "select fid from t_eb_periodvariable where fnumber not like '@%' and fdimensionid = 0 and fmodelid = 0";
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryRulePeriod", DBRoute.of("epm"), sql);
        return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
    }

    /**
     * 查询规则用到的周期id
     *
     * @param map     规则用到的周期id  key_i 模型id  key_ii 周期id value 规则id与规则中引用的周期key
     * @param ruleInfo 规则  key 规则id value 规则编码
     */
    private void getPeriodIdInRule(Map<Long, Map<Long, Map<String, List<String>>>> map, Map<String, String> ruleInfo) {
        // 存储模型中规则名称信息  key 模型id
        Map<Long, List<String>> modelRuleNameMap = new HashMap<>(16);
        // Ids of every stored variable; JSON values that match none of them are ignored below, so
        // dangling references never enter the map.
        Set<Long> varIds = getAllVars();
        String sql = "select fperiodoffset, fmodel, fid, fnumber, fname, fcreater from t_eb_bizruleset where fperiodoffset != ' '";
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryRulePeriod", DBRoute.of("epm"), sql);
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        }
        Row row = null;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            String periodJson = row.getString("fperiodoffset");
            Long modelId = row.getLong("fmodel");
            Long id = row.getLong("fid");
            Long creator = row.getLong("fcreater");
            String name = row.getString("fname");
            String number = row.getString("fnumber");

            Map<Long, Map<String, List<String>>> periodIdMap = map.get(modelId);
            // The per-model map is reused across rows of the same model, so references from
            // several rules of one model accumulate in it.
            periodIdMap = periodIdMap == null ? new HashMap<>(16) : periodIdMap;

            List<String> ruleName = modelRuleNameMap.get(modelId);
            ruleName = ruleName == null ? new ArrayList<>(16) : ruleName;

            // The offset JSON maps a key to a variable id, for example a rule 7 of model 9 created
            // by user 55 with {"p1":1001} yields map {9:{1001:{"7":["p1"],"userId":["55"]}}}.
            Map<String, Long> periodMap = SerializationUtils.fromJsonString(periodJson, Map.class);
            for (Map.Entry<String, Long> periodEntry : periodMap.entrySet()) {
                long ruleKey = periodEntry.getValue();
                // A value that is not an existing variable id adds nothing for this rule.
                if(!varIds.contains(ruleKey)){
                    continue;
                }
                Map<String, List<String>> keyMap = periodIdMap.get(ruleKey);
                keyMap = keyMap == null ? new HashMap<>(16) : keyMap;


                List<String> keyList = keyMap.get(id.toString());
                keyList = keyList == null ? new ArrayList<>(16) : keyList;
                keyList.add(periodEntry.getKey());

                keyMap.put(id.toString(), keyList);
                // The creator entry is overwritten by each rule that references this variable, so
                // the creator of the last such rule in query order is the one used later.
                keyMap.put("userId", Collections.singletonList(String.valueOf(creator)));

                periodIdMap.put(ruleKey, keyMap);
            }
            // This tests the model's accumulated map, not this rule's own hits, so once a model
            // has any reference, later rules of that model are also logged and recorded in
            // ruleInfo.
            if (periodIdMap.size() == 0) {
                continue;
            }
            map.put(modelId, periodIdMap);

            ruleName.add(name);
            modelRuleNameMap.put(modelId, ruleName);
            ruleInfo.put(id.toString(), number);
        }

        // 日志记录规则名
        if (modelRuleNameMap.size() != 0) {
            log.info("VariableMemberUpgradeServiceImpl.updateRuleLog: " + modelRuleNameMap.toString());
        }

    }

    private void batchSave(Long modelId, Long periodDimId, Map<Long, Map<String, List<String>>> value) {
        // 存储原规则及替换的id
        List<Object[]> updateRuleList = new ArrayList<>(16);
        // 存储需要更新的数据
        List<Object[]> updateVariables = new ArrayList<>(16);
        // 存储真实数据
        List<Object[]> insertVariables = new ArrayList<>(16);
        // 存储多语信息
        List<Object[]> saveMultiLanList = new ArrayList<>(16);
        // 存储维度信息
        List<Object[]> insertVarDimension = new ArrayList<>(16);

        String creator = null;
        // Reads only the variables referenced in this model's map; the key set comes from a
        // non-empty map, so the IN list has at least one id.
        String sql = StringUtils.join("select fid, fnumber, fname, foffset, fdescription, fcreatetime, fmodifytime, fmodelid from t_eb_periodvariable where fid in ", value
                .keySet()
                .stream().map(e -> e + "")
                .collect(Collectors.joining(",", "(", ")")));
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryVar", DBRoute.of("epm"), sql);
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        }
        Row row = null;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            long id = row.getLong("fid");
            String name = row.getString("fname");
            long model = row.getLong("fmodelid");
            String tempNum = row.getString("fnumber");
            // Each inner map holds at least the creator entry once built, so this skip applies
            // only to an empty entry.
            if(value.get(id).size()==0){
                continue;
            }
            // The creator recorded in getPeriodIdInRule becomes the owner of any rows built for
            // this variable.
            creator  = value.get(id).get("userId").get(0);
            // Numbers are normalised to start with '@': "Q1" becomes "@Q1", while "@Q1" stays as
            // is.
            String number = tempNum.startsWith("@") ? tempNum : StringUtils.join("@", tempNum);
            // Unassigned variables are moved in place; variables of another model are copied under
            // a new id; variables already in this model are skipped without language or dimension
            // rows.
            if (model == 0L) {
                // 周期成员未归属模型，更新为当前模型成员
                updateVariables.add(new Object[]{modelId, periodDimId, number, id});
            } else if (model != modelId) {
                //引用其他模型周期
                // 使用新的id
                long newId = GlobalIdUtil.genGlobalLongId();

                // 创建新的真实数据
                getInsertVariables(newId, row, insertVariables, modelId, periodDimId, number, creator);

                // 更新规则信息
                getUpdateRules(id, newId, value, updateRuleList);
                // The shared map is rekeyed so getUpdateRules results and the later updateQuote
                // both see the new id instead of the original one.
                value.put(newId, value.remove(id));
                id = newId;
            } else{
                // 当前模型周期本不需要维护
                continue;
            }
            // 构建多语信息
            getVarSaveMultiLanguage(id, name, saveMultiLanList);

            // Adds at most one dimension row per call, taken from the first variable that reaches
            // this point.
            getInsertVarDimension(modelId, periodDimId, row, insertVarDimension, creator);
        }

        // 保存维度信息
        if(insertVarDimension.size() != 0){
            // Only one row is ever collected, so a single execute of the first element is enough.
            DB.execute(DBRoute.of("epm"),
                    "insert into t_eb_dimensionvariable(fid,fnumber,fdseq,fmodelid,fdimensionid,fbillstatus,fcreater,fcreatedate,fmodifier,fmodifydate) values(?,?,?,?,?,?,?,?,?,?)", insertVarDimension.get(0));
            log.info("VariableMemberUpgradeServiceImpl.insertDimension: " + Arrays.toString(insertVarDimension.get(0)) + "\n");
        }

        // 保存真实数据
        if (insertVariables.size() != 0) {
            // Column order here must match the array built in getInsertVariables.
            DB.executeBatch(DBRoute.of("epm"),
                    "insert into t_eb_periodvariable(fid,fnumber,foffset,fdescription,fcreatetime,fmodifytime,fcreater,fmodifier,fmodelid,fdimensionid) values(?,?,?,?,?,?,?,?,?,?)", insertVariables);
            log.info("VariableMemberUpgradeServiceImpl.insertVariable: " + insertVariables.toString() + "\n");
        }

        // 更新已经存在的数据
        if (updateVariables.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"),
                    "update t_eb_periodvariable set fmodelid=?,fdimensionid=?,fnumber=? where fid=?", updateVariables);
            log.info("VariableMemberUpgradeServiceImpl.updateVariable: " + updateVariables.toString() + "\n");
        }

        // 保存多语信息
        if (saveMultiLanList.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"),
                    "insert into t_eb_periodvariable_l(fpkid, fid, flocaleid, fname) values(?,?,?,?)", saveMultiLanList);
            log.info("VariableMemberUpgradeServiceImpl.saveMultiLanguage: " + saveMultiLanList.toString() + "\n");
        }

        // 更新规则信息
        if (updateRuleList.size() != 0) {
            // Rule updates run last because getUpdateRules merges rewrites from several variables
            // into one pending JSON string per rule before anything is written.
            DB.executeBatch(DBRoute.of("epm"),
                    "update t_eb_bizruleset set fperiodoffset=? where fid =?", updateRuleList);
            log.info("VariableMemberUpgradeServiceImpl.updateRule: " + updateRuleList);
        }
    }

    /**
     * 构建维度数据
     * @param modelId   模型id
     * @param periodDimId 周期维度id
     * @param row       真实数据
     * @param insertVarDimension 维度数据集合
     * @param creator   创建人
     */
    private void getInsertVarDimension(Long modelId, Long periodDimId, Row row, List<Object[]> insertVarDimension, String creator) {
        // Skips when a row is already pending for this batch or the dimension already has a
        // dimension-variable row, so repeated runs add no duplicate.
        if (insertVarDimension == null || insertVarDimension.size() != 0 || checkDimensionExist(periodDimId)) {
            return;
        }
        // Sequence is fixed at 1 and status at "A"; the creator is both creator and modifier, with
        // dates copied from the variable row.
        Object[] insertObjects = new Object[]{DB.genGlobalLongId(), SysDimensionEnum.BudgetPeriod.getNumber(), 1, modelId, periodDimId
                ,"A", Long.parseLong(creator), row.getDate("fcreatetime"), Long.parseLong(creator), row.getDate("fmodifytime")};
        insertVarDimension.add(insertObjects);
    }

    /**
     * 检查维度信息是否已经存在
     * @param periodDimId 维度id
     * @return  true 存在  false 不存在
     */
    private boolean checkDimensionExist(Long periodDimId) {
        String sql = "select fid from t_eb_dimensionvariable where fdimensionid=" + periodDimId;
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.checkDimensionExsit", DBRoute.of("epm"), sql);
        return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
    }

    /**
     * 创建插入的真实数据
     *
     * @param newId            插入的id
     * @param row             数据
     * @param insertVariables 附数据集合
     * @param modelId         模型id
     * @param dimId       周期维度id
     * @param number          编码
     * @param creator 人员
     */
    private void getInsertVariables(long newId, Row row, List<Object[]> insertVariables, Long modelId, Long dimId, String number, String creator) {
        // The copy keeps offset, description and timestamps from the source row but takes the
        // target model, the BudgetPeriod dimension id and the '@' number.
        Object[] insertObjects = new Object[]{newId, number, row.getLong("foffset"), row.getString("fdescription")
                , row.getDate("fcreatetime"), row.getDate("fmodifytime"), Long.parseLong(creator), Long.parseLong(creator), modelId, dimId};
        insertVariables.add(insertObjects);
    }

    /**
     * 更新规则中使用的周期
     *
     * @param periodId_old 原周期id
     * @param periodId_new 新周期id
     * @param value        原周期id映射key
     * @param updateRuleList 更新的规则数据
     */
    private void getUpdateRules(Long periodId_old, Long periodId_new, Map<Long, Map<String, List<String>>> value, List<Object[]> updateRuleList) {
        Map<String, List<String>> valueMap = value.get(periodId_old);
        String periodStr_new = null;
        String sql = "select fid, fperiodoffset from t_eb_bizruleset where fid in (";
        // Builds the IN list from rule ids, skipping the creator entry, then strips the trailing
        // comma: keys "7","8","userId" give "in (7,8)".
        for (String key : valueMap.keySet()) {
            if ("userId".equals(key)) {
                continue;
            }
            sql = StringUtils.join(sql, key, ",");
        }
        sql = StringUtils.join(sql.substring(0, sql.length() - 1), ")");
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryRule", DBRoute.of("epm"), sql);
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        }
        Row row = null;
        while (dataSet.hasNext()) {
            row = dataSet.next();
            Long ruleId = row.getLong("fid");
            List<String> periodKey = valueMap.get(ruleId.toString());
            String periodStr = row.getString("fperiodoffset");
            Object[] existRule = null;
            // If this rule already has a pending update from an earlier variable in the same
            // batch, its rewritten JSON is used instead of the stored one so changes accumulate.
            for (Object[] item : updateRuleList) {
                if (ruleId.equals(item[1])) {
                    existRule = item;
                    periodStr = (String) item[0];
                }
            }
            Map<String, Long> periodMap = SerializationUtils.fromJsonString(periodStr, Map.class);
            // Only the keys that pointed at the old variable are changed: with
            // {"p1":1001,"p2":1002} and keys ["p1"], the result is {"p1":newId,"p2":1002}; a later
            // pass for 1002 then rewrites "p2" on top.
            for (Map.Entry<String, Long> periodEntry : periodMap.entrySet()) {
                String key = periodEntry.getKey();
                if (!periodKey.contains(key)) {
                    continue;
                }
                periodEntry.setValue(periodId_new);
            }

            periodStr_new = SerializationUtils.toJsonString(periodMap);
            if (periodId_new != null) {
                // Updating the existing array in place keeps one row per rule in the batch update.
                if (existRule != null) {
                    existRule[0] = periodStr_new;
                } else {
                    Object[] ruleInfo = new Object[]{periodStr_new, ruleId};
                    updateRuleList.add(ruleInfo);
                }
            }
        }
    }

    /**
     * 保存多语种信息
     *
     * @param id      周期id
     * @param name    周期名称
     * @param saveMultiLanList 保存的list列表
     */
    private void getVarSaveMultiLanguage(Long id, String name, List<Object[]> saveMultiLanList) {
        // Any existing language row for this id suppresses both inserts, so a variable that
        // already has names keeps them unchanged.
        if (checkExist(id)) {
            return;
        }
        // The same name is written for both zh_CN and zh_TW, each with its own generated primary
        // key.
        Object[] multiInfo = new Object[]{GlobalIdUtil.genStringId(), id, "zh_CN", name};
        saveMultiLanList.add(multiInfo);
        multiInfo = new Object[]{GlobalIdUtil.genStringId(), id, "zh_TW", name};
        saveMultiLanList.add(multiInfo);
    }

    /**
     * 检查当前id下是否已经存在多语种信息
     *
     * @param id 周期id
     * @return 是否存在
     */
    private boolean checkExist(Long id) {
        String sql = "select fid from t_eb_periodvariable_l where fid = " + id;
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.checkExist", DBRoute.of("epm"), sql);
        return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
    }

    /**
     * 查询周期维度
     *
     * @param modelId 模型id
     * @return 周期维度id，不存在时为0
     */
    private Long queryPeriod(Long modelId) {
        // Looks up the dimension numbered BudgetPeriod inside this model; the first row's id is
        // returned.
        String sql = "select fid from t_eb_dimension where fmodelid = " + modelId + " and fnumber = 'BudgetPeriod'";
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryDimension", DBRoute.of("epm"), sql);
        // Zero signals "no such dimension" to the caller, which then skips the model.
        if (dataSet == null || dataSet.isEmpty() || !dataSet.hasNext()) {
            return 0L;
        }
        return dataSet.next().getLong("fid");
    }

    /**
     * 清理没有引用周期成员的信息
     * @param modelAndPeriodMap 规则引用的周期维度
     */
    private void clearUseLessData(Map<Long, Map<Long, Map<String, List<String>>>> modelAndPeriodMap) {
        // Gathers every referenced variable id across all models before the delete, so a variable
        // referenced by any model survives.
        Set<Long> periods = new HashSet<>(16);
        modelAndPeriodMap.forEach((key, periodMap) -> periods.addAll(periodMap.keySet()));
        // Removes zero-dimension variables that no rule references, including ones in models later
        // skipped for lacking a BudgetPeriod dimension.
        String sql = "delete from t_eb_periodvariable where fdimensionid = 0 and fid not in " + periods.stream().map(e -> e + "")
                .collect(Collectors.joining(",", "(", ")"));
        DB.execute(DBRoute.of("epm"), sql);
    }


    /**
     * 更新成员引用关系
     * @param modelId 模型id
     * @param periodMap key 周期成员id value key 规则id（userId 对应创建人） value 规则中引用的周期key
     * @param ruleInfo 规则基础信息
     */
    private void updateQuote(Long modelId, Map<Long, Map<String, List<String>>> periodMap, Map<String, String> ruleInfo) {
        List<Object[]> quotes = new ArrayList<>(16);
        Map<Long, List<String>> periodInfoMap = new HashMap<>(16);

        // Model number, current user and current time are fixed once and shared by all quote rows
        // of this model.
        String modelNumber = ModelUtils.getBizModel(modelId).getNumber();
        long userId = UserUtils.getUserId();
        Timestamp timestamp = new Timestamp(TimeServiceHelper.now().getTime());

        for (Map.Entry<Long, Map<String, List<String>>> entry : periodMap.entrySet()) {
            Map<String, List<String>> rules = entry.getValue();
            List<String> ruleList = new ArrayList<>(16);
            // The rule list also carries the "userId" key; ruleInfo holds no such key, so that
            // entry is dropped by the null check below.
            rules.forEach((key, value) -> ruleList.add(key));
            periodInfoMap.put(entry.getKey(), ruleList);
        }

        // Numbers are read after batchSave, so they include the '@' prefix and the new ids of
        // copied variables.
        Map<Long, String> periodNumberMap = getPeriodNumber(periodInfoMap.keySet());
        if (periodNumberMap == null || periodNumberMap.size() == 0) {
            return;
        }

        for (Map.Entry<Long, List<String>> period : periodInfoMap.entrySet()) {
            List<String> ruleList = period.getValue();
            for (String ruleId : ruleList) {
                String periodVar = periodNumberMap.get(period.getKey());
                String ruleNumber = ruleInfo.get(ruleId);
                String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                // Skips variables with no stored number and keys that are not recorded rule ids.
                if(periodVar == null || ruleNumber == null){
                    continue;
                }
                // One lookup per pair keeps a rerun from inserting the same model, dimension,
                // member and rule link twice.
                if (!checkQuote(modelNumber, periodNumber, periodVar, ruleNumber)) {
                    quotes.add(new Object[]{GlobalIdUtil.genGlobalLongId(), timestamp, userId, modelNumber, periodNumber, periodVar, ruleNumber});
                }
            }
        }
        if (quotes.size() != 0) {
            // The source column is fixed to '02' in the statement, so each array supplies only the
            // remaining seven values.
            DB.executeBatch(DBRoute.of("epm"), "insert into t_eb_member_quote(fid,fresource,fcreatedate,fcreatorid,fmodelnumber,fdimensionnumber,fmembernumber,fquotenumber) values(?,'02',?,?,?,?,?,?)", quotes);
            log.info("VariableMemberUpgradeServiceImpl.updateQuote: " + quotes.toString());
        }
    }


    /**
     * 检查是否存在引用关系
     * @param modelNumber 模型编码
     * @param periodNumber 周期维度编码
     * @param periodVar 周期成员编码
     * @param ruleNumber 规则编码
     * @return 是否存在
     */
    private boolean checkQuote(String modelNumber, String periodNumber, String periodVar, String ruleNumber) {
        // Parameters bind in order: model number, dimension number, member number, rule number.
        String sql = "select fid from t_eb_member_quote where fmodelnumber = ?"
                + " and fdimensionnumber = ?" + " and fmembernumber = ?"
                + " and fquotenumber = ?";
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryQuote", DBRoute.of("epm"), sql,
                new Object[]{modelNumber, periodNumber, periodVar, ruleNumber});
        return dataSet != null && !dataSet.isEmpty() && dataSet.hasNext();
    }

    /**
     * 查询周期编码
     * @param periodInfoMap 周期id 集合
     * @return 周期id 与周期编码的映射
     */
    private Map<Long, String> getPeriodNumber(Set<Long> periodInfoMap) {
        // The caller passes the key set of a non-empty map, so the IN list has at least one id.
        String sql = "select fid, fnumber from t_eb_periodvariable where fid in " + periodInfoMap.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        DataSet dataSet = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryPeriod", DBRoute.of("epm"), sql);
        if (dataSet != null && !dataSet.isEmpty()) {
            Row row = null;
            Map<Long, String> map = new HashMap<>(16);
            while (dataSet.hasNext()) {
                row = dataSet.next();
                map.put(row.getLong("fid"), row.getString("fnumber"));
            }
            return map;
        }
        // Null means none of the ids exist; updateQuote treats this like an empty map and writes
        // no quotes.
        return null;
    }

    /**
     * 查询所有周期信息
     * @return 周期ids
     */
    private Set<Long> getAllVars() {
        // Returns an empty set when the table has no rows, which leaves the reference map empty
        // and ends the upgrade early.
        Set<Long> varIds = new HashSet<>(16);
        DataSet varInfo = DB.queryDataSet("VariableMemberUpgradeServiceImpl.queryAllVars", DBRoute.of("epm"), "select fid from t_eb_periodvariable");
        if(varInfo != null && !varInfo.isEmpty()){
            Row row = null;
            while(varInfo.hasNext()){
                row = varInfo.next();
                varIds.add(row.getLong("fid"));
            }
        }
        return varIds;
    }
}
