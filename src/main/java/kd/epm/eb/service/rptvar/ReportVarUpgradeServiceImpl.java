/*
 * Migrates legacy dimension-combination rows into the new dimension-combination tables in one run,
 * and records the member quotes that go with them. beforeExecuteSqlWithResult reads each
 * t_eb_dimcombination row that has no row in t_eb_dimcombinationentity yet. It turns each one into
 * positional insert arrays for the main, member-entry and multi-language tables, expands its
 * combination JSON into member entries, and swaps dimension and member numbers for ids looked up
 * per model. It then fills the judge-condition dimension strings from the upgraded groups and
 * gathers report-template variable references. All inserts, updates and quotes are written in one
 * transaction, and a completion record, checked first, stops a second run.
 */
package kd.epm.eb.service.rptvar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 *  升级维度组合数据表
 */
public class ReportVarUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ReportVarUpgradeServiceImpl.class);

    /**
     * Sets both dimension-number strings of one judge condition; each parameter array is ordered
     * as parameter dims, function dims, condition id, which matches the arrays built by
     * select2UpCondition.
     */
    private static final String conditionUpdateSql = "update t_eb_judgecondition set frefparamdimnums = ?,freffunctiondimnums = ? where fid = ?";
    /**
     * 维度组合主表字段
     */
    private static final List<String> dimGroupMainFields = Arrays.asList(
            "fid", "fnumber", "fmodelid", "fbizmodelid",
            "fdatasetid", "fsuitobject", "faccountid",
            "fmetricid", "funit", "fcreaterid", "fcreatedate",
            "fmodifierid", "fmodifydate", "frefparamdimnums", "fmetricdatatype");
    /**
     * 维度组合引用成员字段
     */
    private static final List<String> dimGroupChildFields = Arrays.asList(
            "fid", "fentryid", "fseq", "fdimensionid", "fdimmembertype",
            "fmemberclasstype", "fmemberid");
    /**
     * 维度组合多语言表字段
     */
    private static final List<String> dimGroupMultiFields = Arrays.asList(
            "fpkid", "fid", "flocaleid", "fname", "fdescription");

    /**
     * 需要从老表拷贝到主表的字段
     */
    private static final List<String> mainCopyFields = Arrays.asList(
            "famountunit", "fappobject", "fmetrictype");

    /**
     * 特殊字段，需要单独处理
     */
    private static final List<String> specialFields = Arrays.asList(
            "fid", "fcombinationjson", "fbizscopeid");

    /**
     * 报错数据提示字段
     */
    private static final List<String> errNullDataFields = Arrays.asList(
            "fmodelid", "fbizmodelid", "fdatasetid", "faccountid", "fmetricid", "fdimensionid", "fmemberid");

    /**
     * Creator and modifier ids that are null in the legacy row are written as 0 by
     * fillDefaultValue.
     */
    private static final List<String> defaultLongFields = Arrays.asList("fcreaterid", "fmodifierid");

    /**
     * A null parameter-dimension string or description becomes a single space, not an empty
     * string.
     */
    private static final List<String> defaultStringFields = Arrays.asList("frefparamdimnums", "fdescription");

    /**
     * Nulls in these fields take the per-field value from getDefaultStringValue; fseq gets an
     * Integer even though the list is named for strings.
     */
    private static final List<String> specialStringFields = Arrays.asList("fnumber", "fsuitobject", "funit", "fmetricdatatype",
            "fseq", "fdimmembertype", "fmemberclasstype", "flocaleid", "fname");

    /**
     * Reports through the returned result instead of throwing: success starts false, and any
     * throwable is caught at the bottom and its stack trace stored as the log, including the
     * KDBizException for null required fields. All collection and lookup runs before the
     * transaction, so a collection failure writes nothing.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(false);
        try {
            // 首次升级后，不再重复执行
            if (UpdateRecordHelper.isUpdated("ReportVarUpgradeServiceImpl")) {
                result.setSuccess(true);
                return result;
            }
            // Buffers shared by the collection steps: each Object[] is one insert row ordered like
            // its field list, refObjList gathers member quotes, and dimGroupRefDimInfo maps a
            // group id to the parameter dimensions it references, for the condition step.
            List<String> errMessage = new ArrayList<>(16);
            List<MemberQuoteDao> refObjList = new ArrayList<>(16);
            List<Object[]> dimGroups_main = new ArrayList<>(16);
            List<Object[]> dimGroups_child = new ArrayList<>(16);
            List<Object[]> dimGroups_multi = new ArrayList<>(16);
            Map<Long, RefDimColInfo> dimGroupRefDimInfo = new HashMap<>(16);
            collectToUpDimGroups(dimGroups_main, dimGroups_child, dimGroups_multi, dimGroupRefDimInfo,
                    refObjList, errMessage);
            // A null in any required field aborts before the transaction; each message names the
            // field list and the offending row, and the messages are joined with CRLF.
            if (errMessage.size() != 0) {
                result.setSuccess(false);
                String message = String.join("\r\n", errMessage);
                log.info("ReportVarUpgradeServiceImpl--failed: " + message);
                throw new KDBizException(message);
            }
            // Must run after collection because it reads dimGroupRefDimInfo, which holds only
            // groups upgraded in this run; it also appends judge-condition quotes to refObjList.
            List<Object[]> upConditions = select2UpCondition(dimGroupRefDimInfo, refObjList);
            // 查询分析报告模板引用信息
            selectRptTempRef(refObjList);
            // The inserts, the condition update, the quote save and the completion record share
            // one transaction, so the record that blocks a rerun is committed only together with
            // the data.
            try (TXHandle tx = TX.required("RptVarUpgradeServiceImpl")) {
                try {
                    String sql = getTableSql(dimGroupMainFields, "t_eb_dimcombinationentity");
                    update(sql, dimGroups_main);
                    sql = getTableSql(dimGroupChildFields, "t_eb_dimcomb_mementry");
                    update(sql, dimGroups_child);
                    sql = getTableSql(dimGroupMultiFields, "t_eb_dimcombinationentity_l");
                    update(sql, dimGroups_multi);
                    update(conditionUpdateSql, upConditions);
                    QuoteSave.get().save(refObjList);
                    UpdateRecordHelper.addRecord("ReportVarUpgradeServiceImpl", null, null, true);
                } catch (Throwable e) {
                    // Marks rollback before rethrowing, so no batch is committed and the outer
                    // catch logs the failure.
                    tx.markRollback();
                    throw e;
                }
            }
            result.setSuccess(true);
        } catch (Throwable e) {
            // Every failure ends here: success stays false and the stack trace becomes the upgrade
            // log.
            result.setLog(CommonServiceHelper.getStackTraceStr(e));
        }
        return result;
    }

    /**
     * Sends one batch on the budget database route; a null or empty list reaches no database call,
     * so empty tables are simply skipped.
     */
    private void update(String sql, List<Object[]> params) {
        if (params != null && params.size() > 0) {
            DB.executeBatch(BgFormConstant.DBROUTE, sql, params);
        }
    }

    /**
     * Builds a positional insert with one placeholder per field. For example, fields [fpkid, fid]
     * and table T give insert into T(fpkid,fid) values (?,?), so every parameter array must follow
     * the same field order.
     */
    private String getTableSql(List<String> fields, String table) {
        StringBuilder sql = new StringBuilder("insert into ");
        sql.append(table);
        sql.append(fields.stream().collect(Collectors.joining(",", "(", ")")));
        sql.append(" values ");
        sql.append(fields.stream().map(e -> "?").collect(Collectors.joining(",", "(", ")")));
        return sql.toString();
    }

    /**
     * Each main array follows dimGroupMainFields: slot 0 is fid, 2 the model, 4 the dataset, 6 the
     * account, 7 the metric and 13 the parameter dims. Each multi array follows
     * dimGroupMultiFields. A row's position in dimGroups_main is the key that jsonMap and
     * dataSetMap use to pass its JSON and dataset id on to fillChildMemEntry. The not-in filter
     * skips legacy rows that were already migrated.
     */
    private void collectToUpDimGroups(List<Object[]> dimGroups_main, List<Object[]> dimGroups_child, List<Object[]> dimGroups_multi,
                                      Map<Long, RefDimColInfo> dimGroupRefDimInfo, List<MemberQuoteDao> refObjList, List<String> errMessage) {
        String sql = "select fid, fnumber, fname, fmodelid, fbizscopeid, fbizmodelid, famountunit, fcombinationjson, " +
                "fmetrictype, fcreaterid, fmodifierid, fcreatedate, fmodifydate, fappobject, fdescription from t_eb_dimcombination" +
                " where fid not in (select fid from t_eb_dimcombinationentity)";
        DataSet dataSet = DB.queryDataSet("queryAllOldDimGroup", BgFormConstant.DBROUTE, sql);
        DynamicObjectCollection dimGroups = ORMUtil.toDynamicObjectCollection(dataSet, "PlainObject");
        // With no legacy rows every list stays empty, so every later insert batch is skipped.
        if (dimGroups.size() == 0) {
            return;
        }
        DynamicObjectType dynamicObjectType = dimGroups.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // 辅助主表插入，后续快速取值
        Map<Integer, String> jsonMap = new HashMap<>(16);
        Map<Integer, Long> dataSetMap = new HashMap<>(16);
        for (DynamicObject dimGroup : dimGroups) {
            // The position this row is about to take in dimGroups_main, used as its key in the
            // helper maps.
            int index = dimGroups_main.size();
            Object[] mainParam = new Object[dimGroupMainFields.size()];
            Object[] multiParam = new Object[dimGroupMultiFields.size()];
            // The order of checks matters: fid is in both the main and the multi list, and it must
            // go through dealSpecialFields so that both arrays get it; after that come same-named
            // main fields, renamed copies, and finally multi-language fields such as fname.
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                Object propertyValue = dimGroup.get(name);
                if (specialFields.contains(name)) {
                    dealSpecialFields(name, mainParam, multiParam, propertyValue, jsonMap, dataSetMap, index);
                    continue;
                }
                int fieldIndex = dimGroupMainFields.indexOf(name);
                if (fieldIndex != -1) {
                    mainParam[fieldIndex] = propertyValue;
                    continue;
                }
                if (mainCopyFields.contains(name)) {
                    // Renamed copies: famountunit goes to funit with its code remapped, fappobject
                    // goes to fsuitobject, and fmetrictype goes to fmetricdatatype unchanged.
                    mainParam[dimGroupMainFields.indexOf(getReferField(name))] = getReferValue(name, propertyValue);
                    continue;
                }
                fieldIndex = dimGroupMultiFields.indexOf(name);
                if (fieldIndex != -1) {
                    multiParam[fieldIndex] = propertyValue;
                }
            }
            // Every multi-language row built here is written for the zh_CN locale.
            multiParam[2] = Lang.zh_CN.toString();
            dimGroups_main.add(mainParam);
            dimGroups_multi.add(multiParam);
        }
        // The order is needed: member entries read the main rows and may remove dirty ones,
        // primary keys are then generated for the remaining multi rows, and the null checks run
        // last so they see resolved ids.
        fillChildMemEntry(dimGroups_main, dimGroups_child, dimGroups_multi, jsonMap,
                dataSetMap, dimGroupRefDimInfo, refObjList);
        fillMultiPrimaryKey(dimGroups_multi);
        fillDefaultValue(dimGroups_main, dimGroupMainFields, errMessage);
        fillDefaultValue(dimGroups_child, dimGroupChildFields, errMessage);
        fillDefaultValue(dimGroups_multi, dimGroupMultiFields, errMessage);
    }

    /**
     * Expands each group's combination JSON, which maps a dimension number to a member number, in
     * two passes. The first pass walks the dataset's dimensions in order and puts account and
     * metric members into main slots 6 and 7. Every other dimension becomes a child row that still
     * holds the dimension number in slot 3 and the member number in slot 6. The second pass, run
     * after dirty rows are removed, assigns entry ids and swaps numbers for ids per model, adding
     * a quote for each member it resolves.
     */
    private void fillChildMemEntry(List<Object[]> dimGroups_main, List<Object[]> dimGroups_child, List<Object[]> dimGroups_multi,
                                   Map<Integer, String> jsonMap, Map<Integer, Long> dataSetMap, Map<Long, RefDimColInfo> dimGroupRefDimInfo,
                                   List<MemberQuoteDao> refObjList) {
        Collection<Long> datasetIds = dataSetMap.values();
        // <dataSetId, dimNumber, dimId>
        Map<Long, Map<String, Long>> dimNumberMap = new HashMap<>(16);
        // <dimId, shortNumber>
        Map<Long, String> shortNumberMap = new HashMap<>(16);
        // 找出需要插入维度组合
        // Map<模型, 行下标>
        Map<Object, Set<Integer>> refMap = new HashMap<>(16);
        // 从维度组合中，找出所有需要替换的成员
        // <维度编码, 成员编码集合>
        Map<String, Set<String>> allMembers = new HashMap<>(16);
        // <dataSetId, dimNumbers>
        Map<Long, List<String>> dimNumsOfDataset = new HashMap<>(16);

        // Fills, per dataset, the ordered dimension numbers, a number-to-id map, and each
        // dimension's short number; the account dimension is always included.
        collectDimsInDataset(datasetIds, dimNumsOfDataset, dimNumberMap, shortNumberMap,
                "t_eb_datasetdim", "t_eb_dataset", "fdatasetdim", "fmodel");
        // 需要删除的脏数据
        List<Integer> toRemove = new ArrayList<>(16);

        // The dataSetMap keys are main-row positions from before any removal, so rows are read by
        // position here and removal waits until the loop ends.
        for (Map.Entry<Integer, Long> dataSetRow : dataSetMap.entrySet()) {
            Integer rowIndex = dataSetRow.getKey();
            Long dataSetId = dataSetRow.getValue();
            Object[] mainParam = dimGroups_main.get(rowIndex);
            Object pkId = mainParam[0];
            String dimGroupJson = jsonMap.get(rowIndex);
            Map<String, String> dimGroup = (Map<String, String>) SerializationUtils.fromJsonString(dimGroupJson, HashMap.class);
            List<String> dimsInDataset = dimNumsOfDataset.get(dataSetId);
            // A dataset with no registered dimensions marks the row as dirty: it gets no child
            // rows and is dropped below.
            if (dimsInDataset == null) {
                toRemove.add(rowIndex);
                continue;
            }
            Map<String, Long> dimMap = dimNumberMap.get(dataSetId);
            RefDimColInfo refDimColInfo = new RefDimColInfo();
            Object modelId = mainParam[2];
            // Child rows are numbered from 1 within one group, and account and metric use no
            // number. For example, the dimensions [entity, account, period] give entity 1 and
            // period 2.
            int seqIndex = 0;
            for (String dimKey : dimsInDataset) {
                SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimKey);
                String dimMember = dimGroup.get(dimKey);
                boolean isParam = false;
                if (SysDimensionEnum.Account == sysDimension || SysDimensionEnum.Metric == sysDimension) {
                    // Slot 6 is faccountid and slot 7 is fmetricid; they hold member numbers until
                    // the second pass resolves them to ids.
                    int index = SysDimensionEnum.Account == sysDimension ? 6 : 7;
                    mainParam[index] = dimMember;
                } else {
                    // refMap groups child row positions by model, so the second pass can resolve
                    // each model's rows against that model's member map.
                    Set<Integer> refRows = refMap.computeIfAbsent(modelId, k -> new HashSet<>(16));
                    refRows.add(dimGroups_child.size());
                    Object[] childParam = new Object[dimGroupChildFields.size()];
                    childParam[0] = pkId;
                    childParam[2] = ++seqIndex;
                    Long dimId = dimMap.get(dimKey);
                    childParam[3] = dimKey;
                    // A dimension with no key in the JSON takes the dimension's short number as
                    // its member number.
                    if (dimMember == null) {
                        // 使用当前维度简码填充
                        dimMember = shortNumberMap.get(dimId);
                    }
                    // Only the literal "!" counts as a parameter; the resulting member type index
                    // goes into slot 4.
                    isParam = "!".equals(dimMember);
                    childParam[4] = isParam ? DimMemberTypeEnum.PARAM.getIndex() : DimMemberTypeEnum.MEMBER.getIndex();
                    String memberModel = "epm_userdefinedmembertree";
                    // A dimension number with no matching system dimension uses the user-defined
                    // member tree model.
                    if (sysDimension != null) {
                        memberModel = sysDimension.getMemberTreemodel();
                    }
                    // 参数中使用了预算期间，用报表变量动态参数
                    childParam[5] = (isParam && SysDimensionEnum.BudgetPeriod == sysDimension) ?
                            "eb_dimensionparameter" : memberModel;
                    dimGroups_child.add(childParam);
                    // A parameter entry stores 0 as its member id, which the second pass skips,
                    // and adds its dimension to refDimColInfo for the main row's
                    // parameter-dimension string.
                    if (isParam) {
                        refDimColInfo.getRefParamDims().add(dimKey);
                        childParam[6] = Long.valueOf(0L);
                    } else {
                        childParam[6] = dimMember;
                    }
                }
                // allMembers gathers, per dimension number, the member numbers to look up in one
                // query; a parameter adds the dimension number itself in place of a member.
                Set<String> members = allMembers.computeIfAbsent(dimKey, k -> new HashSet<>(16));
                if (!isParam) {
                    members.add(dimMember);
                } else {
                    members.add(dimKey);
                }
            }
            // 记录维度组合引用的参数维度
            dimGroupRefDimInfo.put(ConvertUtils.toLong(pkId), refDimColInfo);
            // The parameter dimensions are rendered against the dataset's ordered dimensions; an
            // empty result is stored as a single space in slot 13 (frefparamdimnums).
            RefDimStrInfo refDimStrInfo = AnalyseReportUtil.getInstance().getRefDimNumsStr(refDimColInfo, dimsInDataset);
            String refParamDims = refDimStrInfo.getRefParamDims();
            mainParam[13] = StringUtils.isEmpty(refParamDims) ? " " : refParamDims;
        }
        // 删除数据集已不存在的废数据，从后往前删除，保证下标不错位
        toRemove.sort(Collections.reverseOrder());
        // Only main and multi rows are removed here, because dirty rows never produced child rows.
        toRemove.forEach(e -> {
            dimGroups_main.remove(e.intValue());
            dimGroups_multi.remove(e.intValue());
        });
        // 为成员分录生成主键
        long[] childGroupIds = DB.genGlobalLongIds(dimGroups_child.size());
        // Walks childGroupIds in the order the child rows are visited below, one id per row.
        int index = 0;
        // Lets each model's child rows be resolved once, by the first main row that carries that
        // model.
        Set<Object> models = new HashSet<>(16);
        Map<Object, Map<String, Long>> dimInfos = new HashMap<>(16);
        // Queries every collected member number. The result maps model to dimension number to
        // member number to member id, and dimInfos is filled with model to dimension number to
        // dimension id.
        Map<Object, Map<String, Map<String, Long>>> memberMap = getAllRefMembers(allMembers, dimInfos, shortNumberMap.keySet());
        for (Object[] mainParam : dimGroups_main) {
            Object pkId = mainParam[0];
            Object modelId = mainParam[2];
            Long dataSetId = ConvertUtils.toLong(mainParam[4]);
            // dimMap_param is the dataset-level dimension map of this main row; dimMap is the
            // model-level map built from the member lookup.
            Map<String, Long> dimMap_param = dimNumberMap.get(dataSetId);
            Map<String, Long> dimMap = dimInfos.get(modelId);
            Map<String, Map<String, Long>> dimMemberMap = memberMap.get(modelId);
            // 主表：科目和指标单独处理
            mainParam[6] = replaceMemberId(dimMemberMap, SysDimensionEnum.Account.getNumber(), mainParam[6], dimMap, pkId, modelId, refObjList);
            mainParam[7] = replaceMemberId(dimMemberMap, SysDimensionEnum.Metric.getNumber(), mainParam[7], dimMap, pkId, modelId, refObjList);

            // Account and metric are resolved for every main row, but child rows only once per
            // model; models.add returns false for a model that was already handled.
            if (!models.add(modelId)) {
                continue;
            }
            // A model whose groups hold only account and metric has no child rows to resolve.
            Set<Integer> rowIndexes = refMap.get(modelId);
            if (rowIndexes == null) {
                continue;
            }
            for (Integer rowIndex : rowIndexes) {
                Object[] childParam = dimGroups_child.get(rowIndex);
                if (index < dimGroups_child.size()) {
                    childParam[1] = childGroupIds[index++];
                } else {
                    // 填充 非空串
                    childParam[1] = " ";
                }
                // Only budget-period parameters carry eb_dimensionparameter; they take the
                // dimension id from the dataset map, and every other row takes the model's
                // dimension id. Either way the id replaces the dimension number in slot 3.
                boolean isParam = "eb_dimensionparameter".equals(childParam[5]);
                String dimKey = childParam[3].toString();
                if (isParam) {
                    childParam[3] = dimMap_param.get(dimKey);
                } else {
                    childParam[3] = dimMap.get(dimKey);
                }
                Object member = childParam[6];
                // A Long 0 in slot 6 is a parameter entry from the first pass and keeps 0; member
                // numbers go on to resolution.
                if (member instanceof Long && ConvertUtils.toLong(member).longValue() == 0L) {
                    continue;
                }
                if (isParam) {
                    childParam[6] = replaceMemberId(dimMemberMap, dimKey, member, dimMap_param, childParam[0], modelId, refObjList);
                } else {
                    childParam[6] = replaceMemberId(dimMemberMap, dimKey, member, dimMap, childParam[0], modelId, refObjList);
                }
            }
        }
        // Logs both dimension maps so the resolved ids can be checked after the upgrade.
        log.info("ReportVarUpgradeServiceImpl--dimNumberMap: " + dimNumberMap.toString());
        log.info("ReportVarUpgradeServiceImpl--dimInfos: " + dimInfos.toString());
    }

    /**
     * Runs one member query per dimension number, each against that dimension's member tree table,
     * and merges the rows into one map keyed by model; a dimension number with no matching system
     * dimension uses t_eb_structofdefined.
     */
    private Map<Object, Map<String, Map<String, Long>>> getAllRefMembers(Map<String, Set<String>> allMembers,
                                                                         Map<Object, Map<String, Long>> dimInfos, Set<Long> dimIds) {
        Map<Object, Map<String, Map<String, Long>>> allRefMemberMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> memberEntry : allMembers.entrySet()) {
            String dimKey = memberEntry.getKey();
            SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimKey);
            String treeTable = "t_eb_structofdefined";
            if (sysDimension != null) {
                treeTable = sysDimension.getMemberTreetable();
            }
            collectRefMembers(dimKey, treeTable, memberEntry.getValue(), dimInfos, dimIds, allRefMemberMap);
        }
        return allRefMemberMap;
    }

    /**
     * Selects members whose number is in members and whose dimension id is among the ids of all
     * dimensions seen in the involved datasets. Each row is filed under its own fmodelid, and a
     * later row with the same model, dimension and number overwrites the earlier id.
     */
    private void collectRefMembers(String dimKey, String treeTable, Set<String> members,
                                   Map<Object, Map<String, Long>> dimInfos, Set<Long> dimIds, Map<Object, Map<String, Map<String, Long>>> allRefMemberMap) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fnumber, fmodelid, fdimensionid from ");
        sqlBuilder.append(treeTable).append(" where ");
        sqlBuilder.appendIn("fnumber", members.toArray());
        sqlBuilder.append(" and ").appendIn("fdimensionid", dimIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryMember", BgFormConstant.DBROUTE, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object modelId = row.get("fmodelid");
                Map<String, Map<String, Long>> dimMemberMap = allRefMemberMap.computeIfAbsent(modelId, k -> new HashMap<>(16));
                Map<String, Long> memberMap = dimMemberMap.computeIfAbsent(dimKey, k -> new HashMap<>(16));
                memberMap.put(row.getString("fnumber"), row.getLong("fid"));
                // Records, per model, the dimension id found on that dimension's members, so only
                // dimensions with at least one matched member get an entry.
                Map<String, Long> dimMap = dimInfos.computeIfAbsent(modelId, k -> new HashMap<>(16));
                dimMap.put(dimKey, row.getLong("fdimensionid"));
            }
        }
    }

    /**
     * Resolves a member number to its id in the given model and dimension, and records a DimGroup
     * quote owned by pkId. A null member or a number with no match returns 0 and records no quote.
     * The quote's dimension id falls back to 0 when dimMap lacks the dimension.
     */
    private Object replaceMemberId(Map<String, Map<String, Long>> dimMemberMap, String dimKey,
                                   Object member, Map<String, Long> dimMap, Object pkId, Object modelId, List<MemberQuoteDao> quotes) {
        if (member == null) {
            return Long.valueOf(0L);
        }
        Map<String, Long> memberMap = dimMemberMap == null ? null : dimMemberMap.get(dimKey);
        Long memberId = memberMap == null ? null : memberMap.get(member.toString());
        if (memberId == null) {
            return Long.valueOf(0L);
        }
        quotes.add(new MemberQuoteDao(ConvertUtils.toLong(modelId), 0L, dimMap.getOrDefault(dimKey, 0L),
                memberId, MemberQuoteResourceEnum.DimGroup, ConvertUtils.toLong(pkId)));
        return memberId;
    }

    /**
     * Two steps: first it maps model to owner to registered dimension ids through leftTable joined
     * to rightTable. Then it walks each model's dimensions in fdseq, fnumber order and keeps those
     * registered for the owner, plus the account dimension. It is called with datasets and with
     * business models; dimInfoMap and shortNumberMap are optional outputs that are skipped when
     * null.
     */
    private void collectDimsInDataset(Collection<Long> datasetIds, Map<Long, List<String>> dimNumsOfBizModel, Map<Long, Map<String, Long>> dimInfoMap,
                                      Map<Long, String> shortNumberMap, String leftTable, String rightTable, String dimFieldKey, String modelFieldKey) {
        // 查找数据集登记的维度
        // <模型，<数据集， 维度id>>
        Map<Long, Map<Long, Set<Long>>> datasetDimMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Selects owner id, model id and dimension id for each registration row; the owner ids are
        // bound through appendIn.
        sqlBuilder.append(String.format("select D1.fid as mainId, D2.%s as modelId, D1.%s as dimId from %s D1 left join %s D2 on D1.fid = D2.fid where ",
                modelFieldKey, dimFieldKey, leftTable, rightTable), new Object[0]);
        sqlBuilder.appendIn("D1.fid", datasetIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryDataset", BgFormConstant.DBROUTE, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("modelId");
                Long datasetId = row.getLong("mainId");
                Map<Long, Set<Long>> datasetMap = datasetDimMap.computeIfAbsent(modelId, k -> new HashMap<>(16));
                Set<Long> dimIds = datasetMap.computeIfAbsent(datasetId, k -> new HashSet<>(16));
                dimIds.add(row.getLong("dimId"));
            }
        }
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fnumber, fshortnumber, fmodelid from t_eb_dimension where ", new Object[0]);
        sqlBuilder.appendIn("fmodelid", datasetDimMap.keySet().toArray());
        // This sort order sets the order of every dimension-number list built below, and so the
        // entry sequence numbers and the comma-joined dimension strings.
        sqlBuilder.append(" order by fdseq, fnumber", new Object[0]);
        DataSet ds1 = DB.queryDataSet("queryDims", BgFormConstant.DBROUTE, sqlBuilder);
        DynamicObjectCollection dims = ORMUtil.toDynamicObjectCollection(ds1, "PlainObject");
        Map<Long, List<Dimension>> dimensionMap = convertToDimensions(dims);
        for (Map.Entry<Long, Map<Long, Set<Long>>> datasetDimEntry : datasetDimMap.entrySet()) {
            Long modelId = datasetDimEntry.getKey();
            Map<Long, Set<Long>> datasetDims = datasetDimEntry.getValue();
            List<Dimension> dimensions = dimensionMap.get(modelId);
            for (Map.Entry<Long, Set<Long>> entry : datasetDims.entrySet()) {
                Long datasetId = entry.getKey();
                Set<Long> dimIds = entry.getValue();
                for (Dimension dimension : dimensions) {
                    String number = dimension.getNumber();
                    Long dimensionId = dimension.getId();
                    // Example: with model dimensions ordered [entity, account, period] and
                    // registered ids for entity and period only, the owner's list is [entity,
                    // account, period], because account is always kept.
                    if (SysDimensionEnum.Account.getNumber().equals(number) || dimIds.contains(dimensionId)) {
                        List<String> dimNumbers = dimNumsOfBizModel.computeIfAbsent(datasetId, k -> new ArrayList<>(16));
                        dimNumbers.add(number);
                        if (dimInfoMap != null) {
                            Map<String, Long> dimInfo = dimInfoMap.computeIfAbsent(datasetId, k -> new HashMap<>(16));
                            dimInfo.put(number, dimensionId);
                        }
                        if (shortNumberMap != null) {
                            shortNumberMap.put(dimensionId, dimension.getShortNumber());
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups dimension rows by model and keeps the query order, which collectDimsInDataset depends
     * on for its ordered lists.
     */
    private Map<Long, List<Dimension>> convertToDimensions(DynamicObjectCollection dims) {
        Map<Long, List<Dimension>> map = new HashMap<>(16);
        for (DynamicObject dim : dims) {
            long modelId = dim.getLong("fmodelid");
            List<Dimension> dimensions = map.computeIfAbsent(modelId, k -> new ArrayList<>(16));
            Dimension dimension = new Dimension();
            dimension.setId(dim.getLong("fid"));
            dimension.setNumber(dim.getString("fnumber"));
            dimension.setShortNumber(dim.getString("fshortnumber"));
            dimensions.add(dimension);
        }
        return map;
    }

    /**
     * Generates one string key per remaining multi-language row into fpkid (slot 0); it runs after
     * dirty rows are removed so the counts match.
     */
    private void fillMultiPrimaryKey(List<Object[]> dimGroups_multi) {
        String[] pkIds = DB.genStringIds("t_eb_dimcombinationentity_l", dimGroups_multi.size());
        for (int i = 0; i < dimGroups_multi.size(); i++) {
            Object[] params = dimGroups_multi.get(i);
            params[0] = pkIds[i];
        }
    }

    /**
     * Checks each cell of each row against its field list. A null in a required field (model,
     * business model, dataset, account, metric, dimension or member id) adds one message per cell.
     * Other nulls get defaults by list, and a null in a field outside every list, such as
     * fcreatedate, stays null. Messages are collected rather than thrown, so all problems are
     * reported together.
     */
    private void fillDefaultValue(List<Object[]> dimGroups, List<String> fields, List<String> errMessage) {
        if (dimGroups.size() == 0) {
            return;
        }
        for (Object[] dimGroup : dimGroups) {
            for (int i = 0; i < fields.size(); i++) {
                Object object = dimGroup[i];
                if (object == null) {
                    String field = fields.get(i);
                    if (errNullDataFields.contains(field)) {
                        errMessage.add(ResManager.loadResFormat("存在不能为null的数据，请检查：%1 -- %2", "ReportVarUpgradeServiceImpl_0", "epm-eb-mservice",
                                new Object[]{fields.stream().collect(Collectors.joining(",", "[", "]")), Arrays.toString(dimGroup)}));
                    } else if (defaultLongFields.contains(field)) {
                        dimGroup[i] = Long.valueOf(0L);
                    } else if (defaultStringFields.contains(field)) {
                        dimGroup[i] = " ";
                    } else if (specialStringFields.contains(field)) {
                        dimGroup[i] = getDefaultStringValue(field);
                    }
                }
            }
        }

    }

    /**
     * fseq is the only default returned as an Integer; a missing member class falls back to the
     * entity dimension's member tree model, and any unlisted field gets a single space.
     */
    private Object getDefaultStringValue(String field) {
        Object defaultValue;
        if ("fnumber".equals(field) || "fname".equals(field)) {
            defaultValue = "default";
        } else if ("fsuitobject".equals(field) || "fmetricdatatype".equals(field) || "fdimmembertype".equals(field)) {
            defaultValue = "1";
        } else if ("funit".equals(field)) {
            defaultValue = "0";
        } else if ("fseq".equals(field)) {
            defaultValue = 1;
        } else if ("fmemberclasstype".equals(field)) {
            defaultValue = SysDimensionEnum.Entity.getMemberTreemodel();
        } else if ("flocaleid".equals(field)) {
            defaultValue = Lang.zh_CN.toString();
        } else {
            defaultValue = " ";
        }
        return defaultValue;
    }

    /**
     * Only famountunit values are remapped, for example "2" becomes "3"; a value outside "1" to
     * "4" becomes an empty string, and other fields pass through unchanged.
     */
    private Object getReferValue(String name, Object propertyValue) {
        if (!"famountunit".equals(name)) {
            return propertyValue;
        }
        String unitValue = propertyValue.toString();
        String retValue;
        switch (unitValue) {
            case "1":
                retValue = "0";
                break;
            case "2":
                retValue = "3";
                break;
            case "3":
                retValue = "4";
                break;
            case "4":
                retValue = "8";
                break;
            default:
                retValue = "";
        }
        return retValue;
    }

    /**
     * Maps a copied legacy column to its main-table column; any name other than famountunit or
     * fappobject is treated as fmetrictype and goes to fmetricdatatype.
     */
    private String getReferField(String name) {
        if ("famountunit".equals(name)) {
            return "funit";
        } else if ("fappobject".equals(name)) {
            return "fsuitobject";
        }
        return "fmetricdatatype";
    }

    /**
     * fid fills both the main id and the multi row's foreign key in slot 1, and fcombinationjson
     * is kept by row position for fillChildMemEntry. The remaining special field, fbizscopeid,
     * becomes the dataset id in main slot 4 and is also kept by position.
     */
    private void dealSpecialFields(String name, Object[] mainParam, Object[] multiParam, Object propertyValue,
                                   Map<Integer, String> jsonMap, Map<Integer, Long> dataSetMap, int index) {
        if ("fid".equals(name)) {
            mainParam[0] = propertyValue;
            multiParam[1] = propertyValue;
        } else if ("fcombinationjson".equals(name)) {
            jsonMap.put(index, propertyValue.toString());
        } else {
            mainParam[4] = propertyValue;
            dataSetMap.put(index, ConvertUtils.toLong(propertyValue));
        }
    }

    /**
     * Reads every judge condition joined with its entries, one row per entry. Conditions with
     * neither dimension string get the parameter and function dimensions of their entries' source
     * and compare groups merged. These are rendered in the business model's dimension order and
     * returned as update parameters, but only when one string is non-empty. Each such condition
     * also gets one DIMGROUP quote listing its referenced group ids.
     */
    private List<Object[]> select2UpCondition(Map<Long, RefDimColInfo> dimGroupRefDimInfo, List<MemberQuoteDao> refInfo) {
        String sql = "select A.fid,A.fmodelid,A.fbizmodelid,A.frefparamdimnums,A.freffunctiondimnums ,B.fsourceid,B.fcompareid from " +
                "t_eb_judgecondition A left join t_eb_judgeconditionentry B on A.fid = B.fid ";
        Map<Long, Pair<Long, RefDimColInfo>> refDimNums = new HashMap<>(16);
        Map<Long, Pair<Long, Set<Long>>> refDimGroupIdsMap = new HashMap<>(16);
        Set<Long> refBizModelIds = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet("updateCondition", BgFormConstant.DBROUTE, sql)) {
            for (Row row : dataSet) {
                Long id = row.getLong("fid");
                Long sourceId = row.getLong("fsourceid");
                Long compareId = row.getLong("fcompareid");
                Long bizmodelid = row.getLong("fbizmodelid");
                String refparamdimnums = row.getString("frefparamdimnums");
                String freffunctiondimnums = row.getString("freffunctiondimnums");
                // A row whose condition already has either string is skipped entirely, so it gets
                // neither an update nor a quote.
                if (StringUtils.isNotEmpty(refparamdimnums) || StringUtils.isNotEmpty(freffunctiondimnums)) {
                    continue;
                }
                // <条件id, <业务模型id， 条件引用的维度列表>>
                Pair<Long, RefDimColInfo> dimNumsAndBizModel = refDimNums.computeIfAbsent(id, key -> new Pair<>(bizmodelid, new RefDimColInfo()));
                refBizModelIds.add(bizmodelid);
                // Only groups upgraded in this run appear in dimGroupRefDimInfo; other referenced
                // ids add no dimensions but are still listed in the quote.
                RefDimColInfo s_refDimColInfo = dimGroupRefDimInfo.get(sourceId);
                RefDimColInfo c_refDimColInfo = dimGroupRefDimInfo.get(compareId);
                if (s_refDimColInfo != null) {
                    dimNumsAndBizModel.p2.getRefFunctionDims().addAll(s_refDimColInfo.getRefFunctionDims());
                    dimNumsAndBizModel.p2.getRefParamDims().addAll(s_refDimColInfo.getRefParamDims());
                }
                if (c_refDimColInfo != null) {
                    dimNumsAndBizModel.p2.getRefFunctionDims().addAll(c_refDimColInfo.getRefFunctionDims());
                    dimNumsAndBizModel.p2.getRefParamDims().addAll(c_refDimColInfo.getRefParamDims());
                }
                // <条件行， <模型id， 升级后，条件中引用的维度组合id>>
                Set<Long> refDimGroupIds = refDimGroupIdsMap.computeIfAbsent(id, key -> new Pair<>(row.getLong("fmodelid"), new HashSet<>(16))).p2;
                refDimGroupIds.add(sourceId);
                refDimGroupIds.add(compareId);
            }
        }
        List<Object[]> params = new ArrayList<>(refDimNums.size());
        if (refDimNums.size() > 0) {
            Map<Long, List<String>> dimNumsOfBizModel = new HashMap<>(16);
            // Business model ids are passed as the owners, so the registered dimensions come from
            // t_eb_viewentry joined to t_eb_businessmodel; no id or short-number maps are needed.
            collectDimsInDataset(refBizModelIds, dimNumsOfBizModel, null, null, "t_eb_viewentry",
                    "t_eb_businessmodel", "fdimensionid", "fmodelid");
            refDimNums.forEach((id, refDimInfo) -> {
                Long bizModelId = refDimInfo.p1;
                List<String> dimNums = dimNumsOfBizModel.get(bizModelId);
                RefDimColInfo dimColInfo = refDimInfo.p2;
                Object[] toSaveParam = new Object[3];
                // Example: with business model dims [entity, account, period] and parameter dims
                // {period, entity}, the string is "entity,period".
                String refparamdimnums = getDimNumsStr(dimNums, dimColInfo.getRefParamDims());
                String freffunctiondimnums = getDimNumsStr(dimNums, dimColInfo.getRefFunctionDims());
                if (StringUtils.isNotEmpty(refparamdimnums) || StringUtils.isNotEmpty(freffunctiondimnums)) {
                    toSaveParam[0] = refparamdimnums;
                    toSaveParam[1] = freffunctiondimnums;
                    toSaveParam[2] = id;
                    params.add(toSaveParam);
                }
            });
        }
        // One quote per condition, typed as a dimension-group reference, owned by the condition
        // and carrying the condition's model id.
        refDimGroupIdsMap.forEach((id, refDimGroupIds) -> {
            refInfo.add(new MemberQuoteDao(refDimGroupIds.p1, 0L, 0L, refDimGroupIds.p2,
                    MemberTypeEnum.DIMGROUP, MemberQuoteResourceEnum.JudgeCondition, id));
        });
        return params;
    }

    /**
     * Reads every variable selection of every analysis report template and groups the variable ids
     * by template and variable type. It adds one RPTTEMPLATE quote per template and type, skipping
     * types that map to no variable type or to no member type.
     */
    private void selectRptTempRef(List<MemberQuoteDao> refInfo) {
        String sql = "select A.frpttempid,A.fvarid,A.fvartype,B.fmodelid from t_eb_analysevarsel A left join " +
                "t_eb_analyserpttemplate B on A.frpttempid = B.fid";
        Map<Long, Long> modelMap = new HashMap<>(16);
        Map<Long, Map<String, Set<Long>>> refObjIds = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("selectRptTempRef", BgFormConstant.DBROUTE, sql)) {
            for (Row row : dataSet) {
                Long tempId = row.getLong("frpttempid");
                Long modelId = row.getLong("fmodelid");
                Long varId = row.getLong("fvarid");
                String varType = row.getString("fvartype");
                modelMap.put(tempId, modelId);
                Map<String, Set<Long>> refs = refObjIds.computeIfAbsent(tempId, key -> new HashMap<>(16));
                refs.computeIfAbsent(varType, key -> new HashSet<>(16)).add(varId);
            }
        }
        refObjIds.forEach((tempId, varRefInfo) -> {
            Long modelId = modelMap.get(tempId);
            varRefInfo.forEach((varType, varIds) -> {
                VariableTypeEnum variableTypeEnum = VariableTypeEnum.getVariableTypeByNumber(varType);
                MemberTypeEnum memberTypeEnum;
                if (variableTypeEnum != null && (memberTypeEnum = MemberTypeEnum.getEnumByFormKey(variableTypeEnum.getMetadata())) != null) {
                    refInfo.add(new MemberQuoteDao(modelId, 0L, 0L, varIds,
                            memberTypeEnum, MemberQuoteResourceEnum.RPTTEMPLATE, tempId));
                }
            });
        });
    }

    /**
     * Joins the referenced dimension numbers with commas in the order of dimNums. A null list, a
     * null or empty reference set, or no overlap gives an empty string; for example, [A, B, C]
     * with {C, A} gives "A,C".
     */
    private String getDimNumsStr(List<String> dimNums, Set<String> refDimNums) {
        StringBuilder sb = new StringBuilder();
        if (dimNums != null && refDimNums != null && refDimNums.size() > 0) {
            for (String dimNum : dimNums) {
                if (refDimNums.contains(dimNum)) {
                    sb.append(dimNum).append(',');
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

}
