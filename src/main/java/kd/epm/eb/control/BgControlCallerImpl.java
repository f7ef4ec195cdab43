/*
 * Runs budget control for bills. For a bill and operation it finds the registered control
 * processes, maps the registered bill fields to dimension members and an amount for each row,
 * merges rows into cells and compares each cell's added amount with its balance under the first
 * matching control rule. requestBudget checks every process first, so one rigid over-budget cell
 * turns the records of all processes into beyond records. Otherwise the bill's earlier occupation
 * or execution is reversed and the new amounts are written to the cube. Records live in per-model
 * tables listed in t_eb_bgcontrolindex, which return, close, reopen and release use to reverse or
 * remove them. All writes run inside a required transaction.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.ControlResult;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.QueryBalanceImpl.AmountChange;
import kd.epm.eb.control.impl.ResultCause;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 预算控制引擎。
 * <p>单据（实体）登记在控制过程中（t_eb_bgcontrolprocess 的模型、业务模型；分录 t_eb_bgconprocessentry：单据
 * t_eb_structofbill、操作 foperation、动作 factiontype = occupation 占用 / execute 执行），其字段注册在
 * t_eb_bgcontrolbizreg（ffieldtable = 单据，fnumber = 字段，ftype = ORGFIELD/ACCOUNTFIELD/PERIODFIELD/CURRENCYFIELD/
 * AMOUNTFIELD 或模型的维度编码）。分录上的字段写为 分录.字段，一行分录一条请求。</p>
 * <p>请求：每个单元格新增的金额（请求金额 - 本单据已占用/执行的金额）与余额比较；单元格在控制规则
 * （t_eb_controlrulemain 的科目、分配组织）范围内且超出余额时，刚性规则（fcontroltype = 1）拒绝，柔性允许。
 * 通过时先归还本单据原有的占用/执行，再把请求金额记到立方体的占用/执行上；无论是否通过都写控制记录
 * （拒绝的记录 fresult = beyond，不计入立方体）。</p>
 */
public class BgControlCallerImpl implements IBgControlCaller {

    /**
     * fsource values of the reversal records written by closeBudget and releaseEntryBudget;
     * reopenBudget removes the close ones.
     */
    private static final String SOURCE_CLOSE = "close";
    private static final String SOURCE_RELEASE = "release";
    /**
     * fresult of records from a refused request; sumRecords ignores them and the next taking
     * request deletes them.
     */
    private static final String RESULT_BEYOND = "beyond";

    @Override
    public IControlResult requestBudget(String entityNumber, String bizId, String operationKey) {
        // Loads the bill first; a bill that does not exist raises a KDBizException from loadBill.
        return requestBudget(loadBill(entityNumber, bizId), operationKey, null);
    }

    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operationKey) {
        return requestBudget(bizObj, operationKey, null);
    }

    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operationKey, String upstreamId) {
        // take = true: cells are checked and, if not refused, amounts are occupied or executed and
        // records are written.
        return control(bizObj, operationKey, upstreamId, true);
    }

    @Override
    public IControlResult specialBudget(DynamicObject bizObj, String operationKey) {
        // take = false: the cells are only checked and causes reported; nothing is written.
        return control(bizObj, operationKey, null, false);
    }

    @Override
    public IControlResult isBeyond(DynamicObject bizObj, String operationKey) {
        return control(bizObj, operationKey, null, false);
    }

    @Override
    public void returnBudget(String entityNumber, String bizId, String operationKey) {
        // Reverses the net amount of every non-refused record from the cube, deletes all of the
        // bill's records, then drops its index rows so later close or release find no tables.
        inTransaction("BgControlCallerImpl.returnBudget", () -> {
            withdraw(entityNumber, bizId, null);
            DB.execute(BgBaseConstant.epm, "delete from t_eb_bgcontrolindex where fentitynumber = ? and fbizid = ?",
                    new Object[]{entityNumber, bizId});
        });
    }

    @Override
    public void closeBudget(String entityNumber, String bizId, String operationKey) {
        // operationKey is stored on the reversal records; a null entry id means all entries of the
        // bill.
        offset(entityNumber, bizId, operationKey, null, SOURCE_CLOSE);
    }

    @Override
    public void reopenBudget(String entityNumber, String bizId, String operationKey) {
        // Only records with fsource close are reversed and deleted; for example a close record of
        // -500 is reversed as +500, which restores what closeBudget removed.
        inTransaction("BgControlCallerImpl.reopenBudget", () -> withdraw(entityNumber, bizId, SOURCE_CLOSE));
    }

    @Override
    public void releaseEntryBudget(String entityNumber, String bizId, String entryId) {
        // The entry id text is converted with IDUtils.toLong, and release is stored as the
        // operation on the reversal records.
        offset(entityNumber, bizId, SOURCE_RELEASE, IDUtils.toLong(entryId), SOURCE_RELEASE);
    }

    @Override
    public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj) {
        String entityNumber = EntityUtils.getEntityNumber(bizObj);
        List<ControlParam> cells = new ArrayList<>();
        // Each model and business model pair is taken once, and lines are merged per pair, so each
        // member combination appears once with its amounts added together.
        for (Process process : billProcesses(entityNumber)) {
            cells.addAll(merge(lines(bizObj, entityNumber, process)).values());
        }
        QueryBalanceImpl.fillBalance(cells);
        return new ArrayList<>(cells);
    }

    @Override
    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
        return queryBalance(loadBill(entityNumber, bizId));
    }

    /**
     * 按成员组合查询余额：每项含 model（模型编码）、可选 businessModel（业务模型编码或id），其余为 维度编码 -> 成员编码
     */
    public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> valueMap) {
        List<ControlParam> cells = new ArrayList<>(valueMap.size());
        for (Map<String, Object> item : valueMap) {
            // Accepts either model or modelNumber, matched only against fnumber; an unknown model
            // throws.
            Object modelNumber = item.get("model") != null ? item.get("model") : item.get("modelNumber");
            Long modelId = modelNumber == null ? null : IDUtils.toLong(DB.query(BgBaseConstant.epm,
                    "select fid from t_eb_model where fnumber = ?", new Object[]{String.valueOf(modelNumber)},
                    rs -> rs.next() ? rs.getLong(1) : null));
            if (modelId == null) {
                throw new KDBizException(ResManager.loadResFormat("模型%1不存在。", "BgControlCallerImpl_0", "epm-eb-mservice", modelNumber));
            }
            // A missing businessModel gives 0, and an unknown one throws.
            Long bizModelId = businessModelId(modelId, item.get("businessModel"));
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
            Map<String, String> members = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                // Keys that are not dimensions of the model, such as model and businessModel, are
                // ignored; a dimension value that is not an existing member throws.
                if (cache.getDimension(entry.getKey()) != null && entry.getValue() != null) {
                    checkMember(cache, entry.getKey(), String.valueOf(entry.getValue()));
                    members.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            cells.add(new ControlParam(modelId, bizModelId, members));
        }
        QueryBalanceImpl.fillBalance(cells);
        return new ArrayList<>(cells);
    }

    /** 按成员组合（维度编码 -> 成员编码）查询模型、业务模型的余额 */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimlist, Collection<String> types,
                                                   boolean queryCentralized, Long busModelId) {
        ControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(queryCentralized);
        // Member combinations, types and business model go in through CalcMemberParameter, and
        // QueryBalanceImpl computes the balances.
        parameter.setCalcParameter(new CalcMemberParameter(modelId, dimlist, types, busModelId));
        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }

    /** 按成员组合查询模型的余额（业务模型取模型控制用的业务模型） */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimlist, Collection<String> types) {
        return queryBalance(modelId, dimlist, types, false);
    }

    /** 按成员组合查询模型的余额（业务模型取模型控制用的业务模型） */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> dimlist, Collection<String> types,
                                                   boolean queryCentralized) {
        // The business model used is the model's control business model as returned by
        // ModelUtils.getBizModel.
        return queryBalance(modelId, dimlist, types, queryCentralized, kd.epm.eb.common.utils.ModelUtils.getBizModel(modelId).getControlBusModelId());
    }

    /** 单据对应的预算单元格及其余额：每行请求一条（不合并） */
    public Collection<kd.epm.eb.control.face.IControlParam> queryDimensionMember(DynamicObject bizObj) {
        // An empty field set means no property values are filled.
        return queryDimensionMemberBySetFiled(bizObj, new HashSet<>());
    }

    /**
     * 单据对应的预算单元格及其余额：按单据登记的控制过程与字段，每行请求一条；单元格未由字段给出的维度取默认成员
     * （数据类型 Budget、变动类型 CurrentPeriod、审计线索 EntityInput，其他为维度的空成员）；
     * fields 中的字段值（分录字段取该行分录的）放入属性值（getPropValueMap）
     */
    public Collection<kd.epm.eb.control.face.IControlParam> queryDimensionMemberBySetFiled(DynamicObject bizObj, Set<String> fields) {
        String entityNumber = EntityUtils.getEntityNumber(bizObj);
        List<ControlParam> cells = new ArrayList<>();
        for (Process process : billProcesses(entityNumber)) {
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(process.modelId);
            for (ControlParam line : lines(bizObj, entityNumber, process)) {
                Map<String, String> members = new LinkedHashMap<>();
                // Members follow the model's dimension order; a dimension without a field value
                // gets a default member or is left out when none exists.
                for (Dimension dimension : cache.getDimensionList()) {
                    String number = line.getMembers().get(dimension.getNumber());
                    if (number == null) {
                        number = defaultMember(cache, dimension);
                    }
                    if (number != null) {
                        members.put(dimension.getNumber(), number);
                    }
                }
                kd.epm.eb.control.impl.model.BudgetBalance cell = new kd.epm.eb.control.impl.model.BudgetBalance(line.getModelId(), line.getBizModelId(), members);
                cell.setAmount(line.getAmount());
                cell.setEntryId(line.getEntryId());
                cell.setBizRow(line.getBizRow());
                if (fields != null) {
                    for (String field : fields) {
                        // Entry fields take the value of this line's entry row and header fields
                        // the value of the bill header.
                        cell.getPropValueMap().put(field, propValue(bizObj, line.getBizRow(), field));
                    }
                }
                cells.add(cell);
            }
        }
        QueryBalanceImpl.fillBalance(cells);
        return new ArrayList<>(cells);
    }

    /** 单元格未给出的维度的默认成员 */
    private static String defaultMember(IModelCacheHelper cache, Dimension dimension) {
        String dim = dimension.getNumber();
        String number = null;
        // DataType, ChangeType and AuditTrail first try their fixed defaults, used only if that
        // member exists in the model; otherwise, and for every other dimension, the none member is
        // tried, and null means the dimension is omitted.
        if (SysDimensionEnum.DataType.getNumber().equals(dim)) {
            number = QueryBalanceImpl.DT_BUDGET;
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dim)) {
            number = QueryBalanceImpl.CT_BUDGET;
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
            number = "EntityInput";
        }
        if (number != null && cache.getMember(dim, number) != null) {
            return number;
        }
        String none = dimension.getNoneNumber();
        return none != null && cache.getMember(dim, none) != null ? none : null;
    }

    /** 单据字段的值：分录.字段 或分录上有的字段取该行分录的，否则取单据头的；基础资料取其编码 */
    private static Object propValue(DynamicObject bill, DynamicObject row, String field) {
        Object value;
        // Dotted fields, header lines (row null) and fields that the entry row lacks are read
        // through fieldValue; a property that exists on the entry row is read straight from it.
        if (field.indexOf('.') > 0 || row == null || row.getDataEntityType().getProperty(field) == null) {
            value = fieldValue(bill, row, field);
        } else {
            value = row.get(field);
        }
        // Base data objects are reduced to their number.
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value;
    }

    // ---------------------------------------------------------------- control

    private IControlResult control(DynamicObject bill, String operationKey, String upstreamId, boolean take) {
        String entityNumber = EntityUtils.getEntityNumber(bill);
        String bizId = String.valueOf(bill.getPkValue());
        ControlResult result = new ControlResult(ControlResultEnum.NOCONTROL);
        List<Process> processes = processes(entityNumber, operationKey);
        // With no process registered for this operation the result stays NOCONTROL and no
        // transaction is opened.
        if (processes.isEmpty()) {
            return result;
        }
        inTransaction("BgControlCallerImpl.requestBudget", () -> {
            // 先检查全部控制过程：任一过程拒绝时，所有过程都只写拒绝记录
            boolean refused = false;
            // The pre-check uses throwaway results, so its causes are not added to the returned
            // result.
            if (take) {
                for (Process process : processes) {
                    refused |= controlProcess(bill, entityNumber, bizId, operationKey, upstreamId, process, false, false,
                            new ControlResult(ControlResultEnum.NOCONTROL));
                }
            }
            for (Process process : processes) {
                // Each process overwrites this flag, so the setting of the last process is the one
                // the result keeps.
                result.setShowBeyondMessage(BgContParamUtils.isShowBeyondMessage(BgContParamUtils.getModelParam(process.modelId)));
                controlProcess(bill, entityNumber, bizId, operationKey, upstreamId, process, take, refused, result);
            }
        });
        return result;
    }

    /** 检查（take 为 false 时只检查）并占用/执行一个控制过程；refuseAll 时按拒绝处理。返回本过程是否拒绝 */
    private boolean controlProcess(DynamicObject bill, String entityNumber, String bizId, String operationKey, String upstreamId,
                                   Process process, boolean take, boolean refuseAll, ControlResult result) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(process.modelId);
        String table = BgControlUtils.getRecordTable(cache.getModelobj().isModelByEB(), process.modelId, process.bizModelId);
        List<ControlParam> lines = lines(bill, entityNumber, process);
        Map<String, ControlParam> cells = merge(lines);
        // Balances are filled on merged cells, so rows that hit the same cell are compared with
        // its balance once, using their summed amount.
        QueryBalanceImpl.fillBalance(cells.values());
        // 本单据在该业务模型下已有的占用/执行
        Map<String, RecordSum> existing = new LinkedHashMap<>();
        // Sums cover the whole table for this bill; only those of this process's model and
        // business model count as the bill's own amount.
        for (RecordSum sum : sumRecords(table, entityNumber, bizId, null).values()) {
            if (sum.modelId.equals(process.modelId) && sum.bizModelId.equals(process.bizModelId)) {
                existing.put(sum.key + "#" + sum.changeType, sum);
            }
        }
        List<Rule> rules = rules(process.modelId, process.bizModelId);
        Map<String, ResultCause> causes = new LinkedHashMap<>(cells.size());
        boolean refused = refuseAll;
        for (Map.Entry<String, ControlParam> cell : cells.entrySet()) {
            ControlParam param = cell.getValue();
            BigDecimal own = BigDecimal.ZERO;
            // existing is keyed by cell plus change type, so both occupation and execution sums of
            // the cell are added here.
            for (RecordSum sum : existing.values()) {
                if (sum.key.equals(cell.getKey())) {
                    own = own.add(sum.amount);
                }
            }
            // Example: requesting 1000 where the bill already holds 600 gives an added amount of
            // 400; with balance 300 a rigid rule gives BYOND and a flexible rule PERMIT, and with
            // balance 500 the cell passes.
            BigDecimal added = param.getAmount().subtract(own);
            Rule rule = matchRule(rules, cache, param.getMembers());
            ControlCauseEnum cause;
            // A cell outside every rule is NORULE and never refuses; a zero or negative added
            // amount always passes.
            if (rule == null) {
                cause = ControlCauseEnum.NORULE;
            } else if (added.signum() <= 0 || added.compareTo(param.getBalance()) <= 0) {
                cause = ControlCauseEnum.PASS;
            } else {
                cause = rule.rigid ? ControlCauseEnum.BYOND : ControlCauseEnum.PERMIT;
            }
            refused |= cause == ControlCauseEnum.BYOND;
            ResultCause resultCause = new ResultCause(cause, param, added, rule == null ? 0L : rule.id);
            causes.put(cell.getKey(), resultCause);
            result.addCause(resultCause);
        }
        // Check-only calls stop here and leave the database untouched.
        if (!take) {
            return refused;
        }
        // Earlier refused records of the bill in this table are removed on every taking call,
        // whether or not this one is refused.
        DB.execute(BgBaseConstant.epm, "delete from " + table + " where fentitynumber = ? and fbizid = ? and fresult = ?",
                new Object[]{entityNumber, bizId, RESULT_BEYOND});
        List<AmountChange> changes = new ArrayList<>();
        // Only when nothing is refused is the previous occupation reversed and its records
        // deleted; on refusal the previous amounts and records stay as they were.
        if (!refused) {
            for (RecordSum sum : existing.values()) {
                changes.add(sum.reversal());
            }
            DB.execute(BgBaseConstant.epm, "delete from " + table + " where fentitynumber = ? and fbizid = ? and fmodelid = ? and fbizmodelid = ?",
                    new Object[]{entityNumber, bizId, process.modelId, process.bizModelId});
        }
        String bizNumber = billNumber(bill, bizId);
        List<Object[]> rows = new ArrayList<>(lines.size());
        for (ControlParam line : lines) {
            // key(line) gives the same key as the merged cell, so each line finds its cell's
            // cause.
            ResultCause cause = causes.get(key(line));
            // When any process refuses, every line is recorded as beyond even if its own cell
            // passed.
            String lineResult = refused ? RESULT_BEYOND : cause.getCause().getNumber();
            if (!refused) {
                // Lines, not merged cells, are written to the cube, each with its own amount.
                changes.add(new AmountChange(line.getModelId(), line.getBizModelId(), line.getMembers(), process.changeType(), line.getAmount()));
            }
            // The process change type is stored both as the change type and, lower-cased, as
            // fsource.
            rows.add(recordRow(cache, line, entityNumber, bizId, bizNumber, operationKey, upstreamId,
                    process.changeType(), line.getAmount(), process.changeType().toLowerCase(), lineResult, cause.getRuleId()));
        }
        // Cube changes are written once all reversals and new amounts are collected; then records
        // and the index row follow.
        QueryBalanceImpl.writeAmounts(changes);
        insertRecords(table, rows);
        // The index row lets later return, close and release find this table for the bill.
        indexBill(entityNumber, bizId, table);
        return refused;
    }

    /** 关闭或按分录释放：写出冲回记录，把净占用/执行从立方体减去 */
    private void offset(String entityNumber, String bizId, String operationKey, Long entryId, String source) {
        inTransaction("BgControlCallerImpl." + source, () -> {
            List<AmountChange> changes = new ArrayList<>();
            for (String table : recordTables(entityNumber, bizId)) {
                // Restricts the sums to one entry; null covers every entry.
                String where = entryId == null ? null : "fentryid = " + entryId;
                List<Object[]> rows = new ArrayList<>();
                for (RecordSum sum : sumRecords(table, entityNumber, bizId, where).values()) {
                    // Cells whose net is zero get no reversal; for example 500 occupied and then
                    // closed with -500 nets to 0, so a second close writes nothing.
                    if (sum.amount.signum() == 0) {
                        continue;
                    }
                    changes.add(sum.reversal());
                    ControlParam param = new ControlParam(sum.modelId, sum.bizModelId, sum.members);
                    // For a whole-bill close the entry id is that of the last record summed for
                    // the cell.
                    param.setEntryId(entryId == null ? sum.entryId : entryId);
                    // The reversal record carries the negated net amount, result PASS and the
                    // cell's last rule id.
                    rows.add(recordRow(ModelCacheContext.getOrCreate(sum.modelId), param, entityNumber, bizId, sum.bizNumber,
                            operationKey, null, sum.changeType, sum.amount.negate(), source, ControlCauseEnum.PASS.getNumber(), sum.ruleId));
                }
                insertRecords(table, rows);
            }
            // Cube changes for all tables are written together after the reversal records.
            QueryBalanceImpl.writeAmounts(changes);
        });
    }

    /** 从立方体减去单据记录的净占用/执行并删除这些记录；source 不为空时只取该来源（fsource）的记录 */
    private void withdraw(String entityNumber, String bizId, String source) {
        List<AmountChange> changes = new ArrayList<>();
        for (String table : recordTables(entityNumber, bizId)) {
            // The source filter is added to the SQL as quoted text, for example fsource = 'close';
            // refused records are left out of the sums.
            for (RecordSum sum : sumRecords(table, entityNumber, bizId, source == null ? null : "fsource = '" + source + "'").values()) {
                changes.add(sum.reversal());
            }
            // The delete removes refused records as well, since it does not filter on fresult.
            DB.execute(BgBaseConstant.epm, "delete from " + table + " where fentitynumber = ? and fbizid = ?" + (source == null ? "" : " and fsource = ?"),
                    source == null ? new Object[]{entityNumber, bizId} : new Object[]{entityNumber, bizId, source});
        }
        QueryBalanceImpl.writeAmounts(changes);
    }

    /** 在事务中执行（有进行中的事务时加入），出错时回滚 */
    private static void inTransaction(String name, Runnable work) {
        // TX.required joins an active transaction; a RuntimeException marks it for rollback and is
        // rethrown, and the handle is closed either way.
        try (TXHandle tx = TX.required(name)) {
            try {
                work.run();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    // ---------------------------------------------------------------- bill

    private DynamicObject loadBill(String entityNumber, String bizId) {
        // An id made only of digits is loaded as a Long primary key, any other id as text, and
        // null stays null.
        Object pk = bizId != null && bizId.matches("\\d+") ? (Object) Long.valueOf(bizId) : bizId;
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        if (bill == null) {
            throw new KDBizException(ResManager.loadResFormat("单据%1不存在：%2", "BgControlCallerImpl_1", "epm-eb-mservice", entityNumber, bizId));
        }
        return bill;
    }

    private String billNumber(DynamicObject bill, String bizId) {
        // Tries billno and then number, taking the first that exists and is non-null; otherwise
        // the bill id is used.
        for (String field : new String[]{"billno", "number"}) {
            if (bill.getDataEntityType().getProperty(field) != null && bill.getString(field) != null) {
                return bill.getString(field);
            }
        }
        return bizId;
    }

    /** 单据的请求行：字段注册映射出的成员组合与金额，一行分录一条（字段都在单据头时一条） */
    private List<ControlParam> lines(DynamicObject bill, String entityNumber, Process process) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(process.modelId);
        boolean isEB = cache.getModelobj().isModelByEB();
        Map<String, String> fieldDims = new LinkedHashMap<>();
        String amountField = null;
        String entry = null;
        // Registered fields are read in fid order; a type that is neither a known field type nor a
        // model dimension is skipped.
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.fields", BgBaseConstant.epm,
                "select fnumber, ftype from t_eb_bgcontrolbizreg where ffieldtable = ? order by fid", new Object[]{entityNumber})) {
            for (Row row : ds) {
                String field = row.getString("fnumber");
                String dim = fieldDimension(row.getString("ftype"), isEB, cache);
                if (field == null || dim == null) {
                    continue;
                }
                // A dotted field marks an entry-level request; the part before the dot of the last
                // dotted field names the entry collection that gives the rows.
                if (field.contains(".")) {
                    entry = field.substring(0, field.indexOf('.'));
                }
                if ("amount".equals(dim)) {
                    amountField = field;
                } else {
                    fieldDims.put(field, dim);
                }
            }
        }
        // Without an amount field or at least one dimension field the bill cannot be controlled,
        // so the call throws.
        if (amountField == null || fieldDims.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("单据%1未注册控制字段。", "BgControlCallerImpl_2", "epm-eb-mservice", entityNumber));
        }
        List<DynamicObject> rows = new ArrayList<>();
        // A single null row gives exactly one line read from the bill header.
        if (entry == null) {
            rows.add(null);
        } else {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entry);
            if (entries != null) {
                // A missing or empty entry collection gives no lines at all.
                rows.addAll(entries);
            }
        }
        List<ControlParam> lines = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, String> byDim = new LinkedHashMap<>();
            for (Map.Entry<String, String> field : fieldDims.entrySet()) {
                // A null or empty field value leaves that dimension out of the line; a value that
                // is not a member of the dimension throws.
                String number = memberNumber(fieldValue(bill, row, field.getKey()));
                if (number != null) {
                    checkMember(cache, field.getValue(), number);
                    byDim.put(field.getValue(), number);
                }
            }
            Map<String, String> members = new LinkedHashMap<>();
            // Members are put into the model's dimension order rather than the registration order.
            for (Dimension dimension : cache.getDimensionList()) {
                if (byDim.containsKey(dimension.getNumber())) {
                    members.put(dimension.getNumber(), byDim.get(dimension.getNumber()));
                }
            }
            ControlParam line = new ControlParam(process.modelId, process.bizModelId, members);
            Object amount = fieldValue(bill, row, amountField);
            // A missing amount is zero; the value goes through its text form into BigDecimal, so
            // non-numeric text throws NumberFormatException.
            line.setAmount(amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString()));
            // Header lines get entry id 0.
            line.setEntryId(row == null ? 0L : IDUtils.toLong(row.getPkValue()));
            line.setBizRow(row);
            lines.add(line);
        }
        return lines;
    }

    /**
     * Maps a registration type to a dimension number, the amount marker or null; period fields map
     * to Period on EB models and BudgetPeriod on others, and any other type is used as is if the
     * model has that dimension.
     */
    private static String fieldDimension(String type, boolean isEB, IModelCacheHelper cache) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "ORGFIELD":
                return SysDimensionEnum.Entity.getNumber();
            case "ACCOUNTFIELD":
                return SysDimensionEnum.Account.getNumber();
            case "PERIODFIELD":
                return isEB ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
            case "CURRENCYFIELD":
                return SysDimensionEnum.Currency.getNumber();
            case "AMOUNTFIELD":
                return "amount";
            default:
                return cache.getDimension(type) != null ? type : null;
        }
    }

    private static Object fieldValue(DynamicObject bill, DynamicObject row, String field) {
        int dot = field.indexOf('.');
        if (dot > 0) {
            // Dotted fields read the part after the dot from the entry row, or null on a header
            // line; other fields read the bill header.
            return row == null ? null : row.get(field.substring(dot + 1));
        }
        return bill.get(field);
    }

    private static String memberNumber(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    private static void checkMember(IModelCacheHelper cache, String dim, String number) {
        if (cache.getMember(dim, number) == null) {
            throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2", "BgControlServiceImpl_0", "epm-eb-mservice", dim, number));
        }
    }

    private static String key(ControlParam param) {
        // Cell key made of model id, business model id and the ControlParam member key joined by
        // #; merge, sumRecords and the cause lookup all rely on this form.
        return param.getModelId() + "#" + param.getBizModelId() + "#" + param.getMemberKeyByBudget(false);
    }

    /** 成员组合相同的请求行合为一个单元格，金额相加 */
    private static Map<String, ControlParam> merge(List<ControlParam> lines) {
        Map<String, ControlParam> cells = new LinkedHashMap<>();
        for (ControlParam line : lines) {
            // The first line's model, business model and members set up the cell, and each line's
            // amount, the first included, is added to it.
            ControlParam cell = cells.computeIfAbsent(key(line), k -> new ControlParam(line.getModelId(), line.getBizModelId(), line.getMembers()));
            cell.setAmount(cell.getAmount().add(line.getAmount()));
        }
        return cells;
    }

    // ---------------------------------------------------------------- process and rules

    /** 单据登记的控制过程，同模型同业务模型的只取第一个 */
    private List<Process> billProcesses(String entityNumber) {
        Set<String> done = new HashSet<>();
        List<Process> list = new ArrayList<>();
        for (Process process : processes(entityNumber, null)) {
            // done.add returns false for a repeated pair, so later processes of the same model and
            // business model are skipped.
            if (done.add(process.modelId + "#" + process.bizModelId)) {
                list.add(process);
            }
        }
        return list;
    }

    /** 单据登记的控制过程；operationKey 为空时为单据的全部过程 */
    private List<Process> processes(String entityNumber, String operationKey) {
        List<Process> list = new ArrayList<>();
        String sql = "select p.fmodelid, p.fbussmodelid, e.foperation, e.factiontype from t_eb_bgcontrolprocess p"
                + " inner join t_eb_bgconprocessentry e on e.fid = p.fid inner join t_eb_structofbill b on b.fid = e.fbill"
                + " where b.fnumber = ?" + (operationKey == null ? "" : " and e.foperation = ?") + " order by e.fentryid";
        Object[] params = operationKey == null ? new Object[]{entityNumber} : new Object[]{entityNumber, operationKey};
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.processes", BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                list.add(new Process(row.getLong("fmodelid"), row.getLong("fbussmodelid"), row.getString("factiontype")));
            }
        }
        return list;
    }

    private Long businessModelId(Long modelId, Object businessModel) {
        if (businessModel == null || businessModel.toString().isEmpty()) {
            return 0L;
        }
        Long id = DB.query(BgBaseConstant.epm, "select fid from t_eb_businessmodel where fmodelid = ? and (fnumber = ? or cast(fid as varchar) = ?)",
                new Object[]{modelId, businessModel.toString(), businessModel.toString()}, rs -> rs.next() ? rs.getLong(1) : null);
        if (id == null) {
            throw new KDBizException(ResManager.loadResFormat("业务模型%1不存在。", "BgControlCallerImpl_3", "epm-eb-mservice", businessModel));
        }
        return id;
    }

    private List<Rule> rules(Long modelId, Long bizModelId) {
        Map<Long, Rule> rules = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.rules", BgBaseConstant.epm,
                "select fid, fcontroltype from t_eb_controlrulemain where fmodelid = ? and fbussmodelid = ? and coalesce(fenable, '1') = '1' order by fid",
                new Object[]{modelId, bizModelId})) {
            for (Row row : ds) {
                // Disabled rules are excluded and a null fenable counts as enabled; fcontroltype 0
                // means flexible, and any other value, including null, means rigid.
                rules.put(row.getLong("fid"), new Rule(row.getLong("fid"), !"0".equals(row.getString("fcontroltype"))));
            }
        }
        // With no rules the two detail queries are skipped.
        if (rules.isEmpty()) {
            return new ArrayList<>();
        }
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.ruleAccounts", BgBaseConstant.epm, new SqlBuilder()
                .append("select fid, faccountid from t_eb_controlruleaccount where").appendIn("fid", rules.keySet()))) {
            for (Row row : ds) {
                // Each account row is added to its rule's account set, keyed by fid.
                rules.get(row.getLong("fid")).accounts.add(row.getLong("faccountid"));
            }
        }
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.ruleOrgs", BgBaseConstant.epm, new SqlBuilder()
                .append("select fcontrolrulemainid, fallotedorgid from t_eb_controlruleallot where")
                .appendIn("fcontrolrulemainid", rules.keySet()))) {
            for (Row row : ds) {
                // Allocated organisations are added to their rule's org set.
                rules.get(row.getLong("fcontrolrulemainid")).orgs.add(row.getLong("fallotedorgid"));
            }
        }
        return new ArrayList<>(rules.values());
    }

    /** 单元格所在的第一条规则：科目是规则科目或其下级（规则无科目时不限），组织是分配组织或其下级（无分配时不限） */
    private static Rule matchRule(List<Rule> rules, IModelCacheHelper cache, Map<String, String> members) {
        // Collects the member and all its ancestors, so a rule on a parent account or organisation
        // covers its descendants.
        Set<Long> accounts = ancestorsOrSelf(cache, SysDimensionEnum.Account.getNumber(), members.get(SysDimensionEnum.Account.getNumber()));
        Set<Long> orgs = ancestorsOrSelf(cache, SysDimensionEnum.Entity.getNumber(), members.get(SysDimensionEnum.Entity.getNumber()));
        for (Rule rule : rules) {
            // Rules are tried in fid order and the first match wins; an empty account or org set
            // matches anything, so a rule with account A and no orgs matches a child of A in any
            // organisation.
            if ((rule.accounts.isEmpty() || intersects(rule.accounts, accounts)) && (rule.orgs.isEmpty() || intersects(rule.orgs, orgs))) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Checks the second set against the first and returns true on the first shared id.
     */
    private static boolean intersects(Set<Long> a, Set<Long> b) {
        for (Long id : b) {
            if (a.contains(id)) {
                return true;
            }
        }
        return false;
    }

    private static Set<Long> ancestorsOrSelf(IModelCacheHelper cache, String dim, String number) {
        Set<Long> ids = new HashSet<>();
        Member member = number == null ? null : cache.getMember(dim, number);
        // ids.add stops the walk when a member repeats, so a parent cycle cannot loop forever; an
        // empty parent id ends the walk.
        while (member != null && ids.add(member.getId())) {
            member = IDUtils.isNotEmptyLong(member.getParentId()) ? cache.getMember(dim, member.getParentId()) : null;
        }
        return ids;
    }

    // ---------------------------------------------------------------- records

    private Object[] recordRow(IModelCacheHelper cache, ControlParam line, String entityNumber, String bizId, String bizNumber,
                               String operation, String upstreamId, String changeType, BigDecimal amount, String source,
                               String result, Long ruleId) {
        Map<String, String> members = line.getMembers();
        // JSONObject(true) keeps insertion order, so the stored JSON holds members in their given
        // order followed by changeType.
        JSONObject json = new JSONObject(true);
        json.put("members", members);
        json.put("changeType", changeType);
        Long org = memberId(cache, SysDimensionEnum.Entity.getNumber(), members);
        Long account = memberId(cache, SysDimensionEnum.Account.getNumber(), members);
        // Values must match the column order of BgControlUtils.RECORD_COLUMNS; organisation and
        // account ids each appear twice, and a null operation or upstream id is stored as a single
        // space.
        return new Object[]{DB.genGlobalLongId(), line.getModelId(), line.getBizModelId(), entityNumber, bizId, bizNumber,
                operation == null ? " " : operation, org, org, account, account, memberId(cache, line.getPeriodDimension(), members),
                memberId(cache, SysDimensionEnum.Currency.getNumber(), members), memberId(cache, SysDimensionEnum.Version.getNumber(), members),
                fixedId(cache, SysDimensionEnum.AuditTrail.getNumber(), QueryBalanceImpl.AT_OCCUPATION),
                fixedId(cache, SysDimensionEnum.ChangeType.getNumber(), changeType),
                fixedId(cache, SysDimensionEnum.DataType.getNumber(), QueryBalanceImpl.DT_ACTUAL),
                memberId(cache, SysDimensionEnum.Metric.getNumber(), members), amount, new Timestamp(System.currentTimeMillis()),
                RequestContext.getOrCreate().getCurrUserId(), ruleId, upstreamId == null ? " " : upstreamId, line.getEntryId(),
                json.toJSONString(), source, result};
    }

    private static Long memberId(IModelCacheHelper cache, String dim, Map<String, String> members) {
        return fixedId(cache, dim, members.get(dim));
    }

    private static Long fixedId(IModelCacheHelper cache, String dim, String number) {
        // An unknown dimension, a null number or a missing member all give id 0.
        Member member = number == null || cache.getDimension(dim) == null ? null : cache.getMember(dim, number);
        return member == null ? 0L : member.getId();
    }

    private void insertRecords(String table, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        // The placeholder count comes from the first row, since each row built by recordRow has
        // the same length.
        for (int i = 0; i < rows.get(0).length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        DB.executeBatch(BgBaseConstant.epm, "insert into " + table + " (" + BgControlUtils.RECORD_COLUMNS + ") values (" + marks + ")", rows);
    }

    private void indexBill(String entityNumber, String bizId, String table) {
        // Checks first and inserts only if missing, so each bill and table pair is indexed once.
        Boolean exists = DB.query(BgBaseConstant.epm, "select fid from t_eb_bgcontrolindex where fentitynumber = ? and fbizid = ? and ftable = ?",
                new Object[]{entityNumber, bizId, table}, rs -> rs.next());
        if (!Boolean.TRUE.equals(exists)) {
            DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontrolindex (fid, fentitynumber, fbizid, ftable) values (?,?,?,?)",
                    new Object[]{DB.genGlobalLongId(), entityNumber, bizId, table});
        }
    }

    /** 单据的控制记录所在的表（t_eb_bgcontrolindex） */
    private List<String> recordTables(String entityNumber, String bizId) {
        List<String> tables = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.index", BgBaseConstant.epm,
                "select distinct ftable from t_eb_bgcontrolindex where fentitynumber = ? and fbizid = ?", new Object[]{entityNumber, bizId})) {
            for (Row row : ds) {
                tables.add(row.getString("ftable"));
            }
        }
        return tables;
    }

    /** 单据记录按 单元格 + 变动类型 汇总的净额（不含被拒绝的记录） */
    private Map<String, RecordSum> sumRecords(String table, String entityNumber, String bizId, String where) {
        Map<String, RecordSum> sums = new LinkedHashMap<>();
        // Refused records are excluded and a null fresult counts as not refused; the extra where
        // text is appended as raw SQL.
        String sql = "select fmodelid, fbizmodelid, fbiznumber, fmembers, famount, fentryid, fruleid from " + table
                + " where fentitynumber = ? and fbizid = ? and coalesce(fresult, ' ') <> '" + RESULT_BEYOND + "'"
                + (where == null ? "" : " and " + where) + " order by fid";
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.records", BgBaseConstant.epm, sql, new Object[]{entityNumber, bizId})) {
            for (Row row : ds) {
                JSONObject json = JSON.parseObject(row.getString("fmembers"));
                Map<String, String> members = new LinkedHashMap<>();
                JSONObject jsonMembers = json.getJSONObject("members");
                for (String dim : jsonMembers.keySet()) {
                    members.put(dim, jsonMembers.getString(dim));
                }
                ControlParam param = new ControlParam(row.getLong("fmodelid"), row.getLong("fbizmodelid"), members);
                String changeType = json.getString("changeType");
                // Sums per cell and change type, so an occupation of 500 and a close of -500 on
                // one cell net to 0; bizNumber, entryId and ruleId end up as those of the last row
                // in fid order.
                RecordSum sum = sums.computeIfAbsent(key(param) + "#" + changeType, k -> new RecordSum(param, key(param), changeType));
                sum.amount = sum.amount.add(row.getBigDecimal("famount"));
                sum.bizNumber = row.getString("fbiznumber");
                sum.entryId = row.getLong("fentryid");
                sum.ruleId = row.getLong("fruleid");
            }
        }
        return sums;
    }

    /**
     * A registered control process; an action of execute in any letter case selects the execute
     * change type, any other value occupation.
     */
    private static final class Process {
        final Long modelId;
        final Long bizModelId;
        final String action;

        Process(Long modelId, Long bizModelId, String action) {
            this.modelId = modelId;
            this.bizModelId = bizModelId == null ? 0L : bizModelId;
            this.action = action;
        }

        String changeType() {
            return "execute".equalsIgnoreCase(action) ? QueryBalanceImpl.CT_EXECUTE : QueryBalanceImpl.CT_OCCUPATION;
        }
    }

    /**
     * A control rule; accounts and orgs are filled after construction from the detail tables, and
     * an empty set means unrestricted.
     */
    private static final class Rule {
        final Long id;
        final boolean rigid;
        final Set<Long> accounts = new HashSet<>();
        final Set<Long> orgs = new HashSet<>();

        Rule(Long id, boolean rigid) {
            this.id = id;
            this.rigid = rigid;
        }
    }

    /**
     * Net amount of a bill's records for one cell and change type; bizNumber, entryId and ruleId
     * keep the values of the last row summed.
     */
    private static final class RecordSum {
        final Long modelId;
        final Long bizModelId;
        final Map<String, String> members;
        final String key;
        final String changeType;
        BigDecimal amount = BigDecimal.ZERO;
        String bizNumber;
        Long entryId = 0L;
        Long ruleId = 0L;

        RecordSum(ControlParam param, String key, String changeType) {
            this.modelId = param.getModelId();
            this.bizModelId = param.getBizModelId();
            this.members = param.getMembers();
            this.key = key;
            this.changeType = changeType;
        }

        /** 冲回本汇总的增量 */
        AmountChange reversal() {
            // Negating the net amount takes back exactly what these records added to the cube.
            return new AmountChange(modelId, bizModelId, members, changeType, amount.negate());
        }
    }
}
