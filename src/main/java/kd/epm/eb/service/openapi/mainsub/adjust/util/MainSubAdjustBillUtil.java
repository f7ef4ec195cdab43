/*
 * Helpers for applying a sub-system adjustment bill to the main-system cube. The lookup methods
 * load the bill and resolve the main model, its receive version and its dimension views.
 * getParentMember maps a sub-system member to the main model, climbing to ancestors until it finds
 * a match. The cube work is built on a per-row Cell from cellOf: getFinalDataByPeriodAndOrgByEnd
 * groups rows into distinct cells and reads their current budget, and calculateFMoney sums the
 * adjustments per cell. getDimQueryListByEnd and addDim build per-cell maps that carry FMONEY,
 * saveDataToOlap writes them to the cube, and updateBillInfoAfterChange writes the budget and
 * final values back to the rows. These methods match one another's results only through the keyOf
 * string, so each must be given the same bill and custom dimension info.
 */
package kd.epm.eb.service.openapi.mainsub.adjust.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * 主子体系调整单工具：取子体系单据、主体系模型与上报版本、成员向主体系的匹配，以及主体系调整单的预算数比对与写入立方体。
 * <p>调整单一行分录对应一个预算单元格：组织、科目、度量、期间（业务期间或年+期间）、自定义维度取分录的，数据类型、版本、
 * 变动类型、币种取单据头的，审计线索为 EntityInput，其他维度为其空成员（简码 + None）。非 EB 模型的单元格在科目所属数据集的立方体上。</p>
 */
public final class MainSubAdjustBillUtil {

    /** 调整单已审核的状态：已生效（调整数已写入立方体） */
    private static final String AUDITED = AdjustBillStateEnum.EFFECT.getShortNumber();

    /**
     * Every cell is written to this audit-trail member, whatever the row holds.
     */
    private static final String ENTITY_INPUT = "EntityInput";

    private MainSubAdjustBillUtil() {
    }

    /**
     * 按单据编号取子体系调整单（按单据的模型与类型取其实体）
     *
     * @param billNumber 单据编号
     * @param view       是否预览
     * @param checkAudit 是否要求单据已审核
     */
    public static DynamicObject getAdjustBill(String billNumber, boolean view, boolean checkAudit) {
        // A blank number is rejected before any query runs.
        if (StringUtils.isEmpty(billNumber)) {
            throw new KDBizException(ResManager.loadKDString("子体系单据编号不能为空。", "MainSubAdjustBillUtil_0", "epm-eb-mservice"));
        }
        // Only the header is queried first. Its model and billtype select the page entity, and the
        // full bill is then loaded from that entity.
        DynamicObject head = QueryServiceHelper.queryOne("eb_adjustbill", "id,model,billtype,billstatus",
                new QFilter[]{new QFilter("billno", "=", billNumber)});
        if (head == null) {
            throw new KDBizException(ResManager.loadResFormat("子体系单据%1不存在。", "MainSubAdjustBillUtil_1", "epm-eb-mservice", billNumber));
        }
        // With checkAudit, any status other than the effective short number is rejected.
        if (checkAudit && !AUDITED.equals(head.getString("billstatus"))) {
            throw new KDBizException(ResManager.loadResFormat("子体系单据%1未审核。", "MainSubAdjustBillUtil_2", "epm-eb-mservice", billNumber));
        }
        // A blank billtype counts as 1. A non-numeric value throws NumberFormatException.
        int billType = StringUtils.isEmpty(head.getString("billtype")) ? 1 : Integer.parseInt(head.getString("billtype").trim());
        String entityName = AdjustBillUtil.getPageEntityName(head.getLong("model"), billType);
        return BusinessDataServiceHelper.loadSingle(head.getLong("id"), entityName);
    }

    /** 子体系模型的上级（主体系）模型；没有上级时抛出异常 */
    public static long getMainModelId(long subModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,parentmodel",
                new QFilter[]{new QFilter("id", "=", subModelId)});
        // A missing model row and a parentmodel of 0 raise the same error. The message shows the
        // id when there is no row and the model number otherwise.
        long parent = model == null ? 0L : model.getLong("parentmodel");
        if (parent == 0L) {
            throw new KDBizException(ResManager.loadResFormat("子体系模型%1没有上级（主体系）模型。", "MainSubAdjustBillUtil_3", "epm-eb-mservice",
                    model == null ? String.valueOf(subModelId) : model.getString("number")));
        }
        return parent;
    }

    /** 主体系模型接收子体系上报数据的版本；未设置时抛出异常 */
    public static long getReceiveVersion(long mainModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,receiveversion",
                new QFilter[]{new QFilter("id", "=", mainModelId)});
        // Handled the same way as the parent model: no row or a receiveversion of 0 both throw.
        long version = model == null ? 0L : model.getLong("receiveversion");
        if (version == 0L) {
            throw new KDBizException(ResManager.loadResFormat("主体系模型%1未设置上报版本。", "MainSubAdjustBillUtil_4", "epm-eb-mservice",
                    model == null ? String.valueOf(mainModelId) : model.getString("number")));
        }
        return version;
    }

    /** 申请人的部门、公司、职位写入单据 */
    public static void setUserInfo(Map<String, Object> userInfoData, DynamicObject bill) {
        // Only non-null values are copied, so a missing key leaves the bill's current value
        // unchanged.
        for (String key : new String[]{"department", "company", "position"}) {
            if (userInfoData.get(key) != null) {
                bill.set(key, userInfoData.get(key));
            }
        }
    }

    /** 业务模型各维度（编码）的视图id，未设视图的维度为基础视图 */
    public static Map<String, Long> getDimensionViewMap(long modelId, long bizModelId) {
        // The cached map is copied into a new HashMap, so callers can change the result without
        // touching the cache.
        return new HashMap<>(ModelCacheContext.getOrCreate(modelId).getViewsByBusModelIncludeBase(bizModelId));
    }

    /**
     * 子体系成员在主体系中对应的成员：主体系（的视图）中有同编码成员时取之，否则沿子体系成员的上级逐级找；都没有时记下错误并返回 null
     *
     * @param number       当前查找的编码
     * @param origNumber   子体系原成员编码（用于错误信息）
     * @param viewId       主体系该维度的视图
     * @param dimNumber    维度编码
     * @param subCache     子体系模型缓存
     * @param mainCache    主体系模型缓存
     * @param rowErrorMsg  错误信息
     */
    public static Member getParentMember(String number, String origNumber, Long viewId, String dimNumber, IModelCacheHelper subCache,
                                         IModelCacheHelper mainCache, Set<String> rowErrorMsg) {
        // A dimension missing from the main model records an error and returns null without
        // climbing.
        Dimension mainDimension = mainCache.getDimension(dimNumber);
        if (mainDimension == null) {
            rowErrorMsg.add(ResManager.loadResFormat("主体系不存在%1维度", "MainSubAdjustBillUtil_5", "epm-eb-mservice", dimNumber));
            return null;
        }
        String current = number;
        int depth = 0;
        // The depth cap of 100 bounds the climb if the parent chain is very long or loops. For
        // example, if "A11" is missing from the main view but its parent "A1" is present, the main
        // model's "A1" is returned.
        while (StringUtils.isNotEmpty(current) && depth++ < 100) {
            Member member = mainDimension.getMember(viewId, current);
            if (member != null) {
                return member;
            }
            Member subMember = subCache.getMember(dimNumber, current);
            // The climb stops when the current number is not a sub-system member or has no parent
            // id. The error then names origNumber, not the last number tried.
            if (subMember == null || !IDUtils.isNotEmptyLong(subMember.getParentId())) {
                break;
            }
            Member parent = subCache.getMember(dimNumber, subMember.getParentId());
            // A parent id with no cached member sets current to null, which ends the loop.
            current = parent == null ? null : parent.getNumber();
        }
        rowErrorMsg.add(ResManager.loadResFormat("子体系的%1维度的%2成员编码在主体系中不存在", "MainSubAdjustBillUtil_6", "epm-eb-mservice",
                dimNumber, origNumber));
        return null;
    }

    /**
     * 单据各分录单元格调整前的预算数（立方体中当前的值），同一单元格一条
     */
    public static List<CompareDataPojo> getFinalDataByPeriodAndOrgByEnd(DynamicObject doc, DynamicInfoCollection customDimInfoList) {
        // The map is keyed by the cell key and keeps first-seen order, so rows sharing a cell
        // share one pojo. Two rows with the same organization, account and period give a single
        // entry.
        Map<String, CompareDataPojo> pojos = new LinkedHashMap<>(16);
        for (DynamicObject row : doc.getDynamicObjectCollection("adjdetailentity")) {
            Cell cell = cellOf(doc, row, customDimInfoList);
            pojos.computeIfAbsent(cell.key, k -> {
                CompareDataPojo pojo = new CompareDataPojo(cell.key, cell.members);
                pojo.setDatasetId(cell.datasetId);
                return pojo;
            });
        }
        // readBudget sets the budget on these same pojo objects, so the list returned next carries
        // the values it read.
        readBudget(doc, new ArrayList<>(pojos.values()));
        return new ArrayList<>(pojos.values());
    }

    /**
     * 单据各分录的单元格（维度编码 -> 成员编码），一行一个
     *
     * @param distinct  为真时同一单元格只加一个
     * @param withMoney 为真时带上调整数（FMONEY）
     */
    public static void getDimQueryListByEnd(DynamicObject doc, DynamicInfoCollection customDimInfoList, List<Map<String, String>> dimList,
                                            boolean distinct, boolean withMoney) {
        // keys is used only when distinct is true. Otherwise every row adds a map, duplicates
        // included.
        Set<String> keys = new java.util.HashSet<>(16);
        for (DynamicObject row : doc.getDynamicObjectCollection("adjdetailentity")) {
            Cell cell = cellOf(doc, row, customDimInfoList);
            if (distinct && !keys.add(cell.key)) {
                continue;
            }
            // The members are copied, so adding FMONEY does not change the cell's own map.
            Map<String, String> map = new LinkedHashMap<>(cell.members);
            if (withMoney) {
                // A null adjustdata is written as "0".
                map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), toPlain(row.getBigDecimal("adjustdata")));
            }
            dimList.add(map);
        }
    }

    /** 按单元格汇总分录的调整数 */
    public static void calculateFMoney(DynamicObject doc, DynamicInfoCollection customDimInfoList, List<CompareDataPojo> finalData) {
        Map<String, CompareDataPojo> byKey = byKey(finalData);
        for (CompareDataPojo pojo : finalData) {
            // Every sum is reset to zero first, so calling this again does not add onto an earlier
            // total. Rows of 100 and -30 on the same cell give 70.
            pojo.setAdjustData(BigDecimal.ZERO);
        }
        for (DynamicObject row : doc.getDynamicObjectCollection("adjdetailentity")) {
            CompareDataPojo pojo = byKey.get(cellOf(doc, row, customDimInfoList).key);
            // Rows whose cell is not in finalData, and rows with a null adjustdata, add nothing.
            if (pojo != null && row.getBigDecimal("adjustdata") != null) {
                pojo.setAdjustData(pojo.getAdjustData().add(row.getBigDecimal("adjustdata")));
            }
        }
    }

    /** 单元格写入调整后的数（FMONEY = 预算数 + 调整数） */
    public static void addDim(List<CompareDataPojo> finalData, DynamicInfoCollection customDimInfoList, List<Map<String, String>> dimList) {
        Map<String, CompareDataPojo> byKey = byKey(finalData);
        for (Map<String, String> map : dimList) {
            // keyOf ignores FMONEY, so maps that already carry a money value still find their
            // pojo. A map with no matching pojo is left unchanged.
            CompareDataPojo pojo = byKey.get(keyOf(map));
            if (pojo != null) {
                // Any FMONEY added earlier with withMoney is overwritten here.
                map.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), pojo.getFinalData().toPlainString());
            }
        }
    }

    /**
     * 调整后回写单据：分录的预算数、调整后数；非预览时单据为已审核（调整数已写入立方体）
     */
    public static void updateBillInfoAfterChange(DynamicObject doc, List<CompareDataPojo> finalData, List<Map<String, String>> dimList,
                                                 DynamicInfoCollection customDimInfoList, boolean view) {
        Map<String, CompareDataPojo> byKey = byKey(finalData);
        for (DynamicObject row : doc.getDynamicObjectCollection("adjdetailentity")) {
            CompareDataPojo pojo = byKey.get(cellOf(doc, row, customDimInfoList).key);
            // The budget is per cell, but each row's finaldata uses its own adjustdata, not the
            // cell total. With a budget of 500 and rows of 100 and -30, finaldata is 600 and 470.
            BigDecimal budget = pojo == null ? BigDecimal.ZERO : pojo.getBudgetData();
            BigDecimal adjust = row.getBigDecimal("adjustdata") == null ? BigDecimal.ZERO : row.getBigDecimal("adjustdata");
            row.set("budgetdata", budget);
            row.set("finaldata", budget.add(adjust));
        }
        // In preview mode the row values are still saved, but the status is left unchanged.
        if (!view) {
            doc.set("billstatus", AUDITED);
        }
        SaveServiceHelper.save(new DynamicObject[]{doc});
    }

    /** 把单元格的调整后数（FMONEY）写入主体系的立方体（覆盖），非 EB 模型按科目所属数据集分别写入 */
    public static void saveDataToOlap(DynamicObject doc, List<Map<String, String>> dimList) {
        long modelId = doc.getLong("model.id");
        long bizModelId = doc.getLong("bizmodel.id");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        boolean isEb = cache.getModelobj().isModelByEB();
        Map<Long, List<IKDCell>> cellsByDataset = new LinkedHashMap<>(4);
        Map<Long, String[]> dimsByDataset = new HashMap<>(4);
        for (Map<String, String> map : dimList) {
            String money = map.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // A map without FMONEY is skipped, for example one that addDim could not match and
            // that was built with withMoney false.
            if (money == null) {
                continue;
            }
            // EB models put every cell under dataset 0. Other models take the dataset from the
            // account member and throw when the account has none.
            Long datasetId = isEb ? 0L : datasetOf(cache, map.get(SysDimensionEnum.Account.getNumber()));
            // The dimension order is worked out once per dataset and turns each map into a
            // positional member array. A dimension missing from the map leaves a null entry.
            String[] dims = dimsByDataset.computeIfAbsent(datasetId, id -> dimNumbers(cache, isEb, id));
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = map.get(dims[i]);
            }
            // The money string is parsed with new BigDecimal, which throws NumberFormatException
            // on a non-numeric value.
            cellsByDataset.computeIfAbsent(datasetId, id -> new ArrayList<>()).add(KDCell.of(members, new BigDecimal(money)));
        }
        IOlapServiceCaller caller = new OlapServiceCaller();
        // One save request is sent per dataset, in the order each dataset was first seen.
        for (Map.Entry<Long, List<IKDCell>> entry : cellsByDataset.entrySet()) {
            IKDOlapRequest request = KDOlapRequestUtils.of(modelId, bizModelId, entry.getKey(), entry.getValue());
            request.getOlapData().setUseDimension(dimsByDataset.get(entry.getKey()));
            request.getOlapData().setModelCacheHelper(cache);
            caller.save(request);
        }
    }

    // ------------------------------------------------------------------ cells

    private static final class Cell {
        /**
         * The key is the members joined as "dim:member!" in dimension order, for example
         * "Entity:E1!Account:A1!".
         */
        final String key;
        final Map<String, String> members;
        final Long datasetId;

        Cell(Map<String, String> members, Long datasetId) {
            this.members = members;
            this.datasetId = datasetId;
            this.key = keyOf(members);
        }
    }

    /**
     * FMONEY is left out, so a map gives the same key with or without money. Entry order matters,
     * so maps only match when they share cellOf's dimension order.
     */
    private static String keyOf(Map<String, String> members) {
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, String> entry : members.entrySet()) {
            if (FacTabFieldDefEnum.FIELD_MONEY.getField().equals(entry.getKey())) {
                continue;
            }
            key.append(entry.getKey()).append(':').append(entry.getValue()).append('!');
        }
        return key.toString();
    }

    private static Map<String, CompareDataPojo> byKey(List<CompareDataPojo> pojos) {
        // If two pojos share a key, the later one wins.
        Map<String, CompareDataPojo> map = new HashMap<>(pojos.size());
        for (CompareDataPojo pojo : pojos) {
            map.put(pojo.getKey(), pojo);
        }
        return map;
    }

    /** 分录的单元格：维度按模型（EB）或科目所属数据集的维度顺序 */
    private static Cell cellOf(DynamicObject doc, DynamicObject row, DynamicInfoCollection customDims) {
        long modelId = doc.getLong("model.id");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        boolean isEb = cache.getModelobj().isModelByEB();
        Long datasetId = isEb ? 0L : datasetOf(cache, row.getString("account.number"));
        Map<String, String> customFields = new HashMap<>(8);
        if (customDims != null) {
            for (Map<String, Object> info : customDims) {
                // Each custom dimension is mapped to a row field by removing "adj" from its
                // controlkey: "adjproject" would give "project", read as "project.number". Entries
                // without a controlkey are ignored.
                Object controlKey = info.get("controlkey");
                if (controlKey != null) {
                    customFields.put(String.valueOf(info.get("number")), String.valueOf(controlKey).replace("adj", ""));
                }
            }
        }
        Map<String, String> members = new LinkedHashMap<>(16);
        for (String dim : dimNumbers(cache, isEb, datasetId)) {
            String number = memberOf(doc, row, dim, customFields);
            Dimension dimension = cache.getDimension(dim);
            // An empty member becomes the dimension's none number when that member exists in the
            // cache, and the dimension number itself otherwise. A dimension the cache does not
            // know keeps the empty value.
            if (StringUtils.isEmpty(number) && dimension != null) {
                number = cache.getMember(dim, dimension.getNoneNumber()) != null ? dimension.getNoneNumber() : dim;
            }
            members.put(dim, number);
        }
        return new Cell(members, datasetId);
    }

    private static String memberOf(DynamicObject doc, DynamicObject row, String dim, Map<String, String> customFields) {
        // Entity, account, metric and both period dimensions come from the row. Year, data type,
        // version, change type and currency come from the header through the lowercased dimension
        // number: a dimension numbered "Version" would read "version.number".
        if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
            return row.getString("entity.number");
        } else if (SysDimensionEnum.Account.getNumber().equals(dim)) {
            return row.getString("account.number");
        } else if (SysDimensionEnum.Metric.getNumber().equals(dim)) {
            return row.getString("metric.number");
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
            return row.getString("budgetperiod.number");
        } else if (SysDimensionEnum.Period.getNumber().equals(dim)) {
            return row.getString("period.number");
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
            return ENTITY_INPUT;
        } else if (SysDimensionEnum.Year.getNumber().equals(dim) || SysDimensionEnum.DataType.getNumber().equals(dim)
                || SysDimensionEnum.Version.getNumber().equals(dim) || SysDimensionEnum.ChangeType.getNumber().equals(dim)
                || SysDimensionEnum.Currency.getNumber().equals(dim)) {
            return doc.getString(dim.toLowerCase() + ".number");
        } else if (customFields.containsKey(dim)) {
            return row.getString(customFields.get(dim) + ".number");
        }
        // A dimension not matched above returns null, which cellOf replaces with the none member.
        return null;
    }

    private static Long datasetOf(IModelCacheHelper cache, String accountNumber) {
        Member account = accountNumber == null ? null : cache.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        Long datasetId = account == null ? null : account.getDatasetId();
        // An unknown account, or an account without a dataset id, throws with the account number
        // in the message.
        if (!IDUtils.isNotEmptyLong(datasetId)) {
            throw new KDBizException(ResManager.loadResFormat("未找到科目%1对应的数据集", "MainSubAdjustBillUtil_7", "epm-eb-mservice", accountNumber));
        }
        return datasetId;
    }

    private static String[] dimNumbers(IModelCacheHelper cache, boolean isEb, Long datasetId) {
        // EB models use the full dimension list of the model; other models use the dimension list
        // of the given dataset.
        List<Dimension> dims = isEb ? cache.getDimensionList() : cache.getDimensionList(datasetId);
        String[] numbers = new String[dims.size()];
        for (int i = 0; i < dims.size(); i++) {
            numbers[i] = dims.get(i).getNumber();
        }
        return numbers;
    }

    /** 读出单元格当前的预算数（立方体中没有数据时为 0） */
    private static void readBudget(DynamicObject doc, List<CompareDataPojo> pojos) {
        long modelId = doc.getLong("model.id");
        long bizModelId = doc.getLong("bizmodel.id");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        boolean isEb = cache.getModelobj().isModelByEB();
        Map<Long, List<CompareDataPojo>> byDataset = new LinkedHashMap<>(4);
        for (CompareDataPojo pojo : pojos) {
            // Cells are grouped by dataset so each dataset is read with one request.
            byDataset.computeIfAbsent(pojo.getDatasetId(), id -> new ArrayList<>()).add(pojo);
        }
        IOlapServiceCaller caller = new OlapServiceCaller();
        for (Map.Entry<Long, List<CompareDataPojo>> entry : byDataset.entrySet()) {
            String[] dims = dimNumbers(cache, isEb, entry.getKey());
            List<IKDCell> cells = new ArrayList<>(entry.getValue().size());
            for (CompareDataPojo pojo : entry.getValue()) {
                String[] members = new String[dims.length];
                for (int i = 0; i < dims.length; i++) {
                    members[i] = pojo.getDimMembers().get(dims[i]);
                }
                // The value is null because these cells only address the query; the values come
                // back in the result.
                cells.add(KDCell.of(members, null));
            }
            IKDOlapRequest request = KDOlapRequestUtils.of(modelId, bizModelId, entry.getKey(), cells);
            request.getOlapData().setUseDimension(dims);
            List<IKDCell> values = caller.get(request);
            // Results are paired with pojos by position within the dataset group.
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i).getValue();
                // A cell with no value in the cube reads as zero. Any other value is parsed from
                // its string form.
                entry.getValue().get(i).setBudgetData(value == null ? BigDecimal.ZERO : new BigDecimal(value.toString()));
            }
        }
    }

    private static String toPlain(BigDecimal value) {
        // null is written as "0", so a row with no adjustment still gets a numeric FMONEY.
        return value == null ? "0" : value.toPlainString();
    }
}
