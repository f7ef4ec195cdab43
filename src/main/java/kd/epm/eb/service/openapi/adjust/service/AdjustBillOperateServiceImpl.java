/*
 * Runs the bill operations offered by the open API. Each public method loads the bill by number
 * with the same permission check and checks its status against an allowed set. It then either
 * rewrites the status, deletes the bill, or, for audit and unaudit, applies the bill's adjustments
 * to the cube. The cube path groups detail rows into cells per target cube and sums their
 * adjustments. Then, under a per-model distributed lock and a transaction, it reads current
 * values, writes new totals and saves the bill. If a cube write or the bill save throws, the cubes
 * already written get negated deltas and the transaction is rolled back.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.service.adjuest.AdjustExternalInvokeServiceImpl;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * 调整调剂单的提交、撤销、审核、反审核、删除（按单据编号）。
 * 状态流转（AdjustBillStateEnum）：暂存/审批不通过 -提交-> 已提交 -撤销-> 暂存；已提交/审批中 -审核-> 已生效 -反审核-> 暂存；
 * 只有暂存、审批不通过的单据可删除。审核把各分录的调整数加到预算数据（立方体的金额）上，反审核减回。
 */
public class AdjustBillOperateServiceImpl implements AdjustBillOperateService {

    /** 各操作校验的权限项：修改单据的权限项（同 AdjustBillSaveService 修改已有单据时所校验的） */
    private static final String PERM_MODIFY = "4715a0df000000ac";

    /** 立方体中单据未指定的预置维度所取的成员 */
    private static final Map<String, String> DEFAULT_MEMBERS = new HashMap<>(8);

    static {
        // Filled once at class load and only read afterwards. defaultMember uses a preset only
        // when the dimension really has that member.
        DEFAULT_MEMBERS.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
        DEFAULT_MEMBERS.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
        DEFAULT_MEMBERS.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
        DEFAULT_MEMBERS.put(SysDimensionEnum.Process.getNumber(), "IRpt");
        DEFAULT_MEMBERS.put(SysDimensionEnum.Currency.getNumber(), "CNone");
    }

    @Override
    public AdjustBillResponseDto submitBill(String identify) {
        // Every operation runs loadBill before checkState, so an unknown number or a missing
        // permission fails before the status is looked at.
        DynamicObject bill = loadBill(identify, PERM_MODIFY);
        checkState(bill, ResManager.loadKDString("提交", "AdjustBillOperate_0", "epm-eb-formplugin"),
                AdjustBillStateEnum.SAVE, AdjustBillStateEnum.NOPASS);
        // Submit only rewrites the status; nothing reaches the cube until audit.
        return changeState(bill, AdjustBillStateEnum.SUBMIT);
    }

    @Override
    public AdjustBillResponseDto unsubmitBill(String identify) {
        DynamicObject bill = loadBill(identify, PERM_MODIFY);
        checkState(bill, ResManager.loadKDString("撤销", "AdjustBillOperate_1", "epm-eb-formplugin"),
                AdjustBillStateEnum.SUBMIT);
        return changeState(bill, AdjustBillStateEnum.SAVE);
    }

    @Override
    public AdjustBillResponseDto auditBill(String identify) {
        DynamicObject bill = loadBill(identify, PERM_MODIFY);
        checkState(bill, ResManager.loadKDString("审核", "AdjustBillOperate_2", "epm-eb-formplugin"),
                AdjustBillStateEnum.SUBMIT, AdjustBillStateEnum.AUDITING);
        // Audits from SUBMIT and from AUDITING both go through effect, which writes the cube and
        // the new status in one locked step.
        return effect(bill, true, AdjustBillStateEnum.EFFECT);
    }

    @Override
    public AdjustBillResponseDto unauditBill(String identify) {
        DynamicObject bill = loadBill(identify, PERM_MODIFY);
        checkState(bill, ResManager.loadKDString("反审核", "AdjustBillOperate_3", "epm-eb-formplugin"),
                AdjustBillStateEnum.EFFECT);
        // Unaudit passes audit=false, so effect negates every adjustment and undoes exactly what
        // audit added before the status returns to SAVE.
        return effect(bill, false, AdjustBillStateEnum.SAVE);
    }

    @Override
    public AdjustBillResponseDto deleteBill(String identify) {
        DynamicObject bill = loadBill(identify, PERM_MODIFY);
        checkState(bill, ResManager.loadKDString("删除", "AdjustBillOperate_4", "epm-eb-formplugin"),
                AdjustBillStateEnum.SAVE, AdjustBillStateEnum.NOPASS);
        String entityName = bill.getDynamicObjectType().getName();
        // The bill is deleted from its own page entity, not from eb_adjustbill; no cube data is
        // touched here.
        DeleteServiceHelper.delete(entityName, new QFilter("id", "=", bill.getLong("id")).toArray());
        AdjustBillResponseDto responseDto = toResponse(bill);
        // The response is built from the in-memory object after deletion, with the status cleared.
        responseDto.setBillStatus(null);
        return responseDto;
    }

    /**
     * 按编号取单据（按体系和单据类型确定的实体整张加载），并校验权限：功能权限，非体系管理员只能操作自己申请的单据
     */
    private DynamicObject loadBill(String billNumber, String permItemId) {
        // Only the id, model and bill type are read first, because the full bill must be loaded
        // from the page entity, which depends on the model and the type.
        DynamicObject head = QueryServiceHelper.queryOne("eb_adjustbill", "id,model,billtype",
                new QFilter("billno", "=", billNumber).toArray());
        if (head == null) {
            throw new KDBizException(ResManager.loadResFormat("单据%1不存在", "AdjustBillOperate_5", "epm-eb-formplugin", billNumber));
        }
        Long modelId = head.getLong("model");
        String billType = head.getString("billtype");
        // A null bill type counts as 1; otherwise the text is trimmed and parsed, so a non-numeric
        // value throws NumberFormatException.
        String entityName = AdjustBillUtil.getPageEntityName(modelId, billType == null ? 1 : Integer.parseInt(billType.trim()));
        // Permission is checked against the page entity before the full bill is loaded.
        AdjustBillUtil.checkPermission(modelId, entityName, permItemId);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(head.getLong("id"), entityName);
        // Users whose limited model list contains this model may act on any bill; all others must
        // be its applier.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)
                && bill.getLong("applier") != UserUtils.getUserId()) {
            throw new KDBizException(ResManager.loadResFormat("只能操作本人申请的单据%1", "AdjustBillOperate_6", "epm-eb-formplugin", billNumber));
        }
        return bill;
    }

    private void checkState(DynamicObject bill, String operation, AdjustBillStateEnum... allowed) {
        // Statuses are compared by short number, the code stored in billstatus.
        String status = bill.getString("billstatus");
        for (AdjustBillStateEnum state : allowed) {
            if (state.getShortNumber().equals(status)) {
                return;
            }
        }
        // Used only for the message: an unknown code is shown raw instead of by name.
        AdjustBillStateEnum current = AdjustBillStateEnum.getByShortNumber(status);
        throw new KDBizException(ResManager.loadResFormat("单据%1当前状态为“%2”，不能%3", "AdjustBillOperate_7", "epm-eb-formplugin",
                bill.getString("billno"), current == null ? status : current.getName(), operation));
    }

    private AdjustBillResponseDto changeState(DynamicObject bill, AdjustBillStateEnum state) {
        // No lock or transaction here, since a plain status change touches only the bill.
        bill.set("billstatus", state.getShortNumber());
        SaveServiceHelper.update(bill);
        return toResponse(bill);
    }

    private AdjustBillResponseDto toResponse(DynamicObject bill) {
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setId(bill.getLong("id"));
        responseDto.setBillNumber(bill.getString("billno"));
        responseDto.setBillStatus(bill.getString("billstatus"));
        return responseDto;
    }

    /**
     * 审核（audit 为 true）把分录的调整数加到预算数据上，反审核减回；预算数不能因调减成为负数。
     * 费用预算体系写体系立方体（同 AdjustExternalInvokeServiceImpl.saveOlapData），其他体系写科目所属数据集的立方体。
     * 审核时分录的预算数、调整后预算数取写入前后的值。
     */
    private AdjustBillResponseDto effect(DynamicObject bill, boolean audit, AdjustBillStateEnum state) {
        Long modelId = bill.getLong("model");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // isEb picks between two layouts. In one, a single cube serves the whole model under key
        // 0; in the other, each account's dataset has its own cube and the custom dimensions come
        // from the business model.
        boolean isEb = AdjustBillUtil.isEb(modelId);
        Map<String, Dimension> customDims = isEb ? AdjustBillUtil.getCustomDimsByModel(modelId)
                : AdjustBillUtil.getCustomDimsByBizModel(modelId, bill.getLong("bizmodel"));
        // 立方体（费用预算为 0，否则为数据集 id） -> 单元格键 -> 单元格
        Map<Long, Map<String, CellChange>> changesByCube = new LinkedHashMap<>(4);
        DynamicObjectCollection details = bill.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject detail : details) {
            // Rows with a null or zero adjustment are skipped, so on audit they get no before or
            // after values and take no part in the cube write.
            BigDecimal adjust = detail.getBigDecimal("adjustdata");
            if (adjust == null || adjust.signum() == 0) {
                continue;
            }
            // In the non-EB case each row's dataset comes from its account, so one bill can touch
            // several cubes.
            Long datasetId = isEb ? 0L : AdjustHelper.getDatasetId(detail.getLong("account"));
            String[] dims = isEb ? modelCache.getDimensionNums() : modelCache.getDimensionNums(datasetId);
            // For non-EB bills the business-model custom dimensions are narrowed to those of the
            // row's dataset.
            Map<String, String> members = cellMembers(bill, detail, dims, modelCache, isEb,
                    isEb ? customDims : AdjustBillUtil.getCustomDimsByDataset(modelId, datasetId, customDims));
            // Rows that map to the same members share one CellChange, so their adjustments are
            // summed before the cube is read. For example, rows of +100 and -30 on one cell give
            // one delta of +70 on audit and -70 on unaudit.
            CellChange change = changesByCube.computeIfAbsent(datasetId, k -> new LinkedHashMap<>(16))
                    .computeIfAbsent(cellKey(members.values()), k -> new CellChange(members));
            change.delta = change.delta.add(audit ? adjust : adjust.negate());
            change.details.add(detail);
        }
        // The lock is per model, so effects on bills of the same model run one at a time around
        // the read-then-write of cube values. The attempt gives up with an error after waiting
        // 5000 ms.
        try (DLock lock = DLock.create("eb/adjustbill/effect/" + modelId)) {
            if (!lock.tryLock(5000L)) {
                throw new KDBizException(AdjustExternalInvokeServiceImpl.getLockErrorMessage("AdjustBillOperateServiceImpl/effect"));
            }
            // On failure the transaction is marked for rollback, and cubes already written are
            // restored separately by writing negated deltas.
            try (TXHandle tx = TX.required("AdjustBillOperateServiceImpl.effect")) {
                Model model = modelCache.getModelobj();
                // Only cubes that finished writeCube are added to written, so the restore skips a
                // cube that failed partway and any cube never reached.
                List<Map.Entry<Long, Map<String, CellChange>>> written = new ArrayList<>(changesByCube.size());
                try {
                    for (Map.Entry<Long, Map<String, CellChange>> cube : changesByCube.entrySet()) {
                        writeCube(model, modelCache, cube.getKey(), isEb, cube.getValue(), audit);
                        written.add(cube);
                    }
                    // The status and each row's before and after values are saved only after every
                    // cube write has succeeded.
                    bill.set("billstatus", state.getShortNumber());
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                } catch (RuntimeException e) {
                    tx.markRollback();
                    // The restore runs before the rethrow, and its own errors are attached as
                    // suppressed exceptions, so the caller sees the first failure.
                    restoreCubes(model, modelCache, isEb, written, e);
                    throw e;
                }
            }
        }
        return toResponse(bill);
    }

    /** 把已写入的立方体按原变动数减回，恢复写入前的值 */
    private void restoreCubes(Model model, IModelCacheHelper modelCache, boolean isEb,
                              List<Map.Entry<Long, Map<String, CellChange>>> written, RuntimeException cause) {
        // Deltas are negated in place on the same CellChange objects, so the next write reads the
        // current value again and takes back what was added. For example, a cell moved from 500 to
        // 570 by +70 returns to 500.
        for (Map.Entry<Long, Map<String, CellChange>> cube : written) {
            for (CellChange change : cube.getValue().values()) {
                change.delta = change.delta.negate();
            }
            try {
                // audit=false keeps the rows' before and after values from being overwritten. A
                // negative result here still raises the balance error, which is kept only as a
                // suppressed exception.
                writeCube(model, modelCache, cube.getKey(), isEb, cube.getValue(), false);
            } catch (RuntimeException e) {
                cause.addSuppressed(e);
            }
        }
    }

    /** 单元格键：按立方体维度顺序的成员编码 */
    private static String cellKey(Iterable<String> members) {
        // Adds a trailing separator: members [A, B] give "A|B|". Keys built from cellMembers and
        // from select rows match only when both list members in the same dimension order.
        return String.join("|", members) + "|";
    }

    /** 一条分录对应的单元格：维度编码 -> 成员编码（立方体的每个维度） */
    private Map<String, String> cellMembers(DynamicObject bill, DynamicObject detail, String[] dims, IModelCacheHelper modelCache,
                                            boolean isEb, Map<String, Dimension> rowCustomDims) {
        Map<String, String> members = new LinkedHashMap<>(16);
        // Entity, account, period or budget period, metric and custom members come from the detail
        // row. Year, version, currency, data type and change type come from the bill header.
        members.put(SysDimensionEnum.Entity.getNumber(), detail.getString("entity.number"));
        members.put(SysDimensionEnum.Account.getNumber(), detail.getString("account.number"));
        // EB cubes use period and year; other cubes use budget period and metric instead.
        if (isEb) {
            members.put(SysDimensionEnum.Period.getNumber(), detail.getString("period.number"));
            members.put(SysDimensionEnum.Year.getNumber(), bill.getString("year.number"));
        } else {
            members.put(SysDimensionEnum.BudgetPeriod.getNumber(), detail.getString("budgetperiod.number"));
            members.put(SysDimensionEnum.Metric.getNumber(), detail.getString("metric.number"));
        }
        members.put(SysDimensionEnum.Version.getNumber(), bill.getString("version.number"));
        members.put(SysDimensionEnum.Currency.getNumber(), bill.getString("currency.number"));
        members.put(SysDimensionEnum.DataType.getNumber(), bill.getString("datatype.number"));
        members.put(SysDimensionEnum.ChangeType.getNumber(), bill.getString("changetype.number"));
        // Custom dimension keys are detail field names; a row with no value for one falls back to
        // the dimension's default below.
        for (Map.Entry<String, Dimension> customDim : rowCustomDims.entrySet()) {
            String number = detail.getString(customDim.getKey() + ".number");
            if (number != null) {
                members.put(customDim.getValue().getNumber(), number);
            }
        }
        // The result follows the cube's dimension order and holds only cube dimensions; members
        // gathered for dimensions the cube lacks are dropped.
        Map<String, String> cell = new LinkedHashMap<>(dims.length * 2);
        for (String dim : dims) {
            String member = members.get(dim);
            if (member == null) {
                // A missing member, such as Scenario on a bill that has none, takes the preset
                // NoScenario if the dimension holds it, and otherwise the None member.
                member = defaultMember(modelCache.getDimension(dim));
            }
            // A dimension with neither a value nor a default stops the whole operation and reports
            // the row's sequence number.
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("第%1行分录的维度%2没有成员", "AdjustBillOperate_8", "epm-eb-formplugin",
                        detail.getInt("seq"), dim));
            }
            cell.put(dim, member);
        }
        return cell;
    }

    /** 单据不指定的维度：预置维度的默认成员，否则维度的“无”成员（简码 + None）；维度中没有时为 null */
    private String defaultMember(Dimension dimension) {
        // A dimension not found in the model cache gives null, which cellMembers turns into an
        // error.
        if (dimension == null) {
            return null;
        }
        String preset = DEFAULT_MEMBERS.get(dimension.getNumber());
        // The preset is checked against the dimension's members, so a model that lacks it falls
        // back to the None member.
        if (preset != null && dimension.getMember(preset) != null) {
            return preset;
        }
        String none = dimension.getNoneNumber();
        return dimension.getMember(none) != null ? none : null;
    }

    /** 读出单元格现值，加上变动数（调减后不能为负），写回立方体；审核时把前后值记到分录上。changes：单元格键 -> 单元格 */
    private void writeCube(Model model, IModelCacheHelper modelCache, Long datasetId, boolean isEb, Map<String, CellChange> changes,
                           boolean audit) {
        String[] dims = isEb ? modelCache.getDimensionNums() : modelCache.getDimensionNums(datasetId);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SelectCommandInfo select = new SelectCommandInfo();
        // One select covers all changed cells by filtering each dimension to the union of its
        // members. Cells (E1,A1) and (E2,A2) therefore also fetch (E1,A2), which is ignored
        // because only keys of changes are looked up.
        select.addDims(dims);
        for (String dim : dims) {
            Set<String> members = new LinkedHashSet<>(changes.size());
            for (CellChange change : changes.values()) {
                members.add(change.members.get(dim));
            }
            select.addFilter(dim, members.toArray(new String[0]));
        }
        select.addMeasures(new String[]{measure});
        Dataset dataset = null;
        // Non-EB writes need the dataset row to open a connection, so a missing dataset aborts
        // before anything is read.
        if (!isEb) {
            DynamicObject datasetRow = QueryServiceHelper.queryOne("eb_dataset", "id,number,model", new QFilter("id", "=", datasetId).toArray());
            if (datasetRow == null) {
                throw new KDBizException(ResManager.loadKDString("科目所属的数据集不存在", "AdjustBillOperate_9", "epm-eb-formplugin"));
            }
            dataset = Dataset.of(datasetRow);
        }
        Map<String, BigDecimal> current = new HashMap<>(changes.size() * 2);
        // EB cubes are opened by cube number; other cubes through the model and the dataset.
        OlapConnection connection = isEb ? OlapServiceHelper.getOlapConnection(model.getCubeNumber())
                : ShrekOlapServiceHelper.getConnection(model, dataset);
        try {
            CellSet cells = connection.select(select);
            for (int r = 0; r < cells.size(); r++) {
                current.put(cellKey(Arrays.asList(cells.getMembers(r))), toDecimal(cells.getValue(r, 0)));
            }
        } finally {
            connection.Close();
        }
        List<Map<String, String>> dimList = new ArrayList<>(changes.size());
        for (Map.Entry<String, CellChange> entry : changes.entrySet()) {
            CellChange change = entry.getValue();
            // A cell the select did not return counts as 0.
            BigDecimal before = current.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            BigDecimal after = before.add(change.delta);
            // Only decreases are checked. Before 50 with delta -80 gives -30 and fails, while an
            // increase on a cell that is already negative is allowed.
            if (change.delta.signum() < 0 && after.signum() < 0) {
                throw new KDBizException(ResManager.loadResFormat("%1的预算余额不足。", "AdjustBillOperate_10", "epm-eb-formplugin",
                        String.join("!", change.members.values())));
            }
            // Every row that shares the cell gets the same before value, and its final value adds
            // only its own adjustment. Before 100 with rows +20 and +30 gives finaldata 120 and
            // 130, while the cube gets 150.
            if (audit) {
                for (DynamicObject detail : change.details) {
                    detail.set("budgetdata", before);
                    detail.set("finaldata", before.add(detail.getBigDecimal("adjustdata")));
                }
            }
            // Copies the members and adds the money field as plain text, the shape saveOlapData
            // takes; toPlainString avoids exponent notation.
            Map<String, String> cell = new HashMap<>(change.members);
            cell.put(measure, after.toPlainString());
            dimList.add(cell);
        }
        // EB cubes receive the absolute new values through saveOlapData, not deltas.
        if (isEb) {
            new AdjustExternalInvokeServiceImpl().saveOlapData(dimList, model.getId(), model.getCubeNumber());
            return;
        }
        // Non-EB cubes get the same absolute values through a save command, which replaces stored
        // values rather than adding to them.
        SaveCommandInfo save = new SaveCommandInfo();
        save.addDimensions(dims);
        save.setMeasures(new String[]{measure});
        CellSet cells = new CellSet(dims, new String[]{measure});
        for (Map<String, String> cell : dimList) {
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = cell.get(dims[i]);
            }
            // The value is parsed back to BigDecimal from the text set above.
            cells.add(members, new Object[]{new BigDecimal(cell.get(measure))});
        }
        // A second connection is opened for the save, since the read connection is already closed.
        OlapConnection target = ShrekOlapServiceHelper.getConnection(model, dataset);
        try {
            target.save(save, cells);
        } finally {
            target.Close();
        }
    }

    private static BigDecimal toDecimal(Object value) {
        // Null counts as zero; other non-BigDecimal values are parsed from their trimmed text, so
        // a non-numeric value throws NumberFormatException.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /** 一个单元格的变动：成员、变动数及其分录 */
    private static final class CellChange {
        private final Map<String, String> members;
        /**
         * Mutable so rows can be summed into it and the restore can negate it.
         */
        private BigDecimal delta = BigDecimal.ZERO;
        /**
         * The rows that feed this cell; on audit each one gets budgetdata and finaldata set.
         */
        private final List<DynamicObject> details = new ArrayList<>(2);

        private CellChange(Map<String, String> members) {
            this.members = members;
        }
    }
}
