/*
 * Writes externally supplied cell values into an OLAP cube, which is either the model's own cube
 * or a dataset's cube, and lists a cube's dimensions with their members. A subclass decides
 * through getDataset which dataset a request names. isModelCube then picks the model cube when the
 * model is an EB model or no dataset came back. save reads the cube's dimensions and member sets
 * once, computes a default member per dimension, validates every row while collecting errors, and
 * writes through SyncCommonService.saveCells only when no row failed. Budget and actual syncs
 * share this path and differ only in the defaults and the data-type check.
 */
package kd.epm.eb.business.apiservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.apiservice.entity.DimensionResponse;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * 预算数据同步：外部系统的数据存入立方体（EB 体系为体系的立方体，数据中心体系为数据集的立方体）。
 * 参数 {modelNumber, datasetNumber, data: [{维度编码: 成员编码, ..., value}]}。行中未给出的维度取默认成员：
 * 预算数的数据类型 Budget、变动类型 CurrentPeriod，实际数的数据类型 Actual、变动类型 Execute、审计线索 BudgetOccupation，
 * 其他维度取维度的空成员（简码 + None）；立方体中没有默认成员的维度须在行中给出。
 * value 为数值（空值清除该单元格）。先校验全部行，有错误时不保存，返回错误列表（"第 n 行：原因"）；否则覆盖保存。
 */
public abstract class AbstractSyncDataService {

    /** 数据行中的数值 */
    public static final String VALUE = "value";

    /**
     * These preset member numbers are used as defaults only when the cube actually contains them;
     * see defaults.
     */
    private static final String DT_BUDGET = "Budget";
    private static final String DT_ACTUAL = "Actual";
    private static final String CT_BUDGET = "CurrentPeriod";
    private static final String CT_EXECUTE = "Execute";
    private static final String AT_OCCUPATION = "BudgetOccupation";

    /**
     * 数据所在的数据集：EB 体系的立方体为体系的立方体，数据集仅用于取维度；数据中心体系为数据集的立方体
     * @param datasetNumber 参数中的数据集编码，可为空
     */
    protected abstract Dataset getDataset(Model model, String datasetNumber);

    /**
     * This is an overridable hook for parsing and lookups; it returns the shared singleton.
     */
    protected SyncCommonService common() {
        return SyncCommonService.getInstance();
    }

    /** 同步预算数，返回错误列表（空表示成功） */
    public List<String> syncData(String json) {
        return save(json, false);
    }

    /** 同步实际数，返回错误列表（空表示成功） */
    public List<String> syncActualData(String json) {
        return save(json, true);
    }

    /** 立方体（数据集）的维度及其成员 */
    public List<DimensionResponse> getDimensionInfo(String json) {
        Map<String, Object> param = common().parseParam(json);
        Model model = common().getModel(common().getRequired(param, "modelNumber"));
        Dataset dataset = getDataset(model, common().getOptional(param, "datasetNumber"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        // The same rule as in save applies: an EB model or a missing dataset lists the model-wide
        // dimensions and all their members; otherwise the dataset's dimensions and members are
        // listed.
        boolean modelCube = isModelCube(model, dataset);
        List<Dimension> dimensions = modelCube ? modelCache.getDimensionList()
                : modelCache.getDimensionList(dataset.getId());
        List<DimensionResponse> result = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            DimensionResponse response = new DimensionResponse(dimension.getNumber(), dimension.getName(), dimension.getShortNumber());
            List<Member> members = modelCube ? dimension.getAllMembers()
                    : dimension.getAllMembersByDataSetId(dataset.getId());
            for (Member member : members) {
                // The parent is resolved within the same dimension; a null parent id or an unknown
                // parent gives a null parent number.
                Member parent = member.getParentId() == null ? null : dimension.getMember(member.getParentId());
                response.getMembers().add(new DimensionResponse.MemberResponse(member.getNumber(), member.getName(),
                        parent == null ? null : parent.getNumber(), member.isLeaf()));
            }
            result.add(response);
        }
        return result;
    }

    /** 数据存入体系的立方体（EB 体系） */
    private static boolean isModelCube(Model model, Dataset dataset) {
        return model.isModelByEB() || dataset == null;
    }

    /** 数据集参数：给出时按编码取，未给出时为 null */
    protected Dataset findDataset(Model model, String datasetNumber) {
        return datasetNumber == null ? null : common().getDataset(model.getId(), datasetNumber);
    }

    @SuppressWarnings("unchecked")
    private List<String> save(String json, boolean actual) {
        Map<String, Object> param = common().parseParam(json);
        Model model = common().getModel(common().getRequired(param, "modelNumber"));
        Dataset dataset = getDataset(model, common().getOptional(param, "datasetNumber"));
        // getList returns an empty list when "data" is absent, so a missing list and an empty list
        // both raise the exception below.
        List<Object> rows = common().getList(param, "data");
        if (rows.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "data"));
        }
        // The model cube is a Dataset built from the model's own id and number.
        Dataset cube = isModelCube(model, dataset) ? common().getModelCube(model) : dataset;
        Map<String, Set<String>> membersByDim = ShrekOlapServiceHelper.getCubeMembers(model, cube);
        // dims and cubeMembers come from the same map; index i in dims is paired with index i in
        // cubeMembers throughout checkRow, defaults and the key arrays passed to saveCells.
        String[] dims = membersByDim.keySet().toArray(new String[0]);
        List<Set<String>> cubeMembers = new ArrayList<>(membersByDim.values());
        Map<String, String> defaults = defaults(model, dims, cubeMembers, actual);

        List<String> errors = new ArrayList<>();
        List<String[]> keys = new ArrayList<>(rows.size());
        List<BigDecimal> values = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            // Row numbers in messages are 1-based.
            String prefix = ResManager.loadResFormat("第%1行：", "AbstractSyncDataService_0", "epm-eb-business", r + 1);
            // A row that is not an object is recorded and skipped while validation continues, so
            // every bad row is reported in one response.
            if (!(rows.get(r) instanceof Map)) {
                errors.add(prefix + ResManager.loadKDString("数据行应为维度编码到成员编码的对象", "AbstractSyncDataService_1", "epm-eb-business"));
                continue;
            }
            Map<String, Object> row = (Map<String, Object>) rows.get(r);
            String error = checkRow(row, dims, cubeMembers, defaults, actual);
            BigDecimal value = null;
            // The value is parsed only after checkRow passes, so each row reports at most one
            // error, the first one found.
            if (error == null) {
                try {
                    value = toValue(row);
                } catch (KDBizException e) {
                    error = e.getMessage();
                }
            }
            if (error != null) {
                errors.add(prefix + error);
                continue;
            }
            // The key is built in dims order, and a blank or missing member is replaced by its
            // default, which checkRow has already ensured is non-null. Example: with dims
            // [Account, DataType], the budget row {Account: "A1", value: 5} gives the key ["A1",
            // "Budget"] when Budget is in the cube.
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                Object member = row.get(dims[i]);
                String number = member == null ? "" : member.toString().trim();
                members[i] = number.isEmpty() ? defaults.get(dims[i]) : number;
            }
            keys.add(members);
            values.add(value);
        }
        // Any error rejects the whole batch with nothing saved; an empty returned list means the
        // rows were saved.
        if (!errors.isEmpty()) {
            return errors;
        }
        common().saveCells(model, cube, dims, keys, values);
        return errors;
    }

    /** 行的错误，没有错误时为 null */
    private static String checkRow(Map<String, Object> row, String[] dims, List<Set<String>> cubeMembers,
            Map<String, String> defaults, boolean actual) {
        // Checks run in this order: unknown keys first, then a missing "value" key, then each
        // dimension in cube order.
        List<String> dimList = Arrays.asList(dims);
        for (String key : row.keySet()) {
            if (!VALUE.equals(key) && !dimList.contains(key)) {
                return ResManager.loadResFormat("维度%1不存在", "AbstractSyncDataService_2", "epm-eb-business", key);
            }
        }
        // The key must be present, but its value may be null or blank, which toValue turns into
        // null so the cell is cleared.
        if (!row.containsKey(VALUE)) {
            return ResManager.loadResFormat("缺少%1", "AbstractSyncDataService_3", "epm-eb-business", VALUE);
        }
        for (int i = 0; i < dims.length; i++) {
            Object member = row.get(dims[i]);
            if (member == null || member.toString().trim().isEmpty()) {
                // A blank member falls back to the default; a dimension with no default rejects
                // the row.
                if (defaults.get(dims[i]) == null) {
                    return ResManager.loadResFormat("维度%1没有给出成员", "AbstractSyncDataService_4", "epm-eb-business", dims[i]);
                }
                continue;
            }
            String number = member.toString().trim();
            if (!cubeMembers.get(i).contains(number)) {
                return ResManager.loadResFormat("维度%1的成员%2不存在", "AbstractSyncDataService_5", "epm-eb-business", dims[i], number);
            }
            // Only the actual sync restricts DataType; the budget sync accepts any DataType member
            // that exists in the cube.
            if (actual && SysDimensionEnum.DataType.getNumber().equals(dims[i]) && !DT_ACTUAL.equals(number)) {
                return ResManager.loadResFormat("实际数的数据类型应为%1", "AbstractSyncDataService_6", "epm-eb-business", DT_ACTUAL);
            }
        }
        return null;
    }

    /** 行的数值：数值或数值文本，空值为清除 */
    private static BigDecimal toValue(Map<String, Object> row) {
        Object value = row.get(VALUE);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            // A BigDecimal passes through unchanged; anything else is parsed from its trimmed
            // text. For example, "12.50" gives 12.50, "1e3" gives 1E+3, and "abc" raises an error
            // that save reports as the row's error.
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadResFormat("数值%1不是数字", "AbstractSyncDataService_7", "epm-eb-business", value));
        }
    }

    /** 各维度的默认成员（立方体中有该成员时） */
    private static Map<String, String> defaults(Model model, String[] dims, List<Set<String>> cubeMembers, boolean actual) {
        Map<String, String> preset = new HashMap<>(8);
        preset.put(SysDimensionEnum.DataType.getNumber(), actual ? DT_ACTUAL : DT_BUDGET);
        preset.put(SysDimensionEnum.ChangeType.getNumber(), actual ? CT_EXECUTE : CT_BUDGET);
        if (actual) {
            preset.put(SysDimensionEnum.AuditTrail.getNumber(), AT_OCCUPATION);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        Map<String, String> defaults = new LinkedHashMap<>(16);
        for (int i = 0; i < dims.length; i++) {
            String member = preset.get(dims[i]);
            // When there is no preset, or the preset is not in the cube, the dimension's
            // none-member number is tried instead.
            if (member == null || !cubeMembers.get(i).contains(member)) {
                Dimension dimension = modelCache.getDimension(dims[i]);
                member = dimension == null ? null : dimension.getNoneNumber();
            }
            // A default is kept only if the cube contains it; null forces rows to give that
            // dimension's member. Every dimension gets an entry, in dims order.
            defaults.put(dims[i], member != null && cubeMembers.get(i).contains(member) ? member : null);
        }
        return defaults;
    }
}
