/*
 * Reads and writes budget figures in OLAP cubes for sets of cells. queryMemberBalance wraps each
 * member combination from the calc parameter as a BudgetBalance and calls fillBalance. fillBalance
 * groups cells by model and business model, opens one connection per group, loads each cube
 * dimension's member set once, and runs three single-cell selects per cell. For the
 * year-to-current-month setting, it also reads every earlier month of the same year and adds those
 * figures in. writeAmounts uses the same grouping and the same member choice (cellMember) to save
 * occupation or execution deltas, and getConnection picks the cube for either path.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * 预算余额：从立方体读预算单元格的预算数（数据类型 Budget、变动类型 CurrentPeriod）、占用数（Actual、Occupation）与
 * 执行数（Actual、Execute），余额 = 预算 - 占用 - 执行；占用与执行记在审计线索 BudgetOccupation 上。
 * 成员组合未给出的维度：读时取维度根成员（合计），写时取维度的空成员（简码 + None），没有时取根成员。
 */
public class QueryBalanceImpl {

    public static final String DT_BUDGET = "Budget";
    public static final String DT_ACTUAL = "Actual";
    public static final String CT_BUDGET = "CurrentPeriod";
    public static final String CT_OCCUPATION = "Occupation";
    public static final String CT_EXECUTE = "Execute";
    public static final String AT_OCCUPATION = "BudgetOccupation";
    /**
     * The only measure selected or saved.
     */
    private static final String MEASURE = "FMONEY";
    /** 月份期间的编码：前缀（如 M_M、FY2024.M）+ 月序号 */
    private static final Pattern MONTH = Pattern.compile("(.*M)(\\d+)");

    private final IControlParameter parameter;

    public QueryBalanceImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    /** 按参数中的成员组合查询余额，一个组合一条 */
    public Collection<IBudgetBalance> queryMemberBalance() {
        CalcMemberParameter calc = parameter.getCalcParameter();
        // One cell per member combination, in the calc parameter's order.
        List<ControlParam> params = new ArrayList<>(calc.getMembers().size());
        for (Map<String, String> members : calc.getMembers()) {
            params.add(new BudgetBalance(calc.getModelId(), calc.getBizModelId(), members));
        }
        fillBalance(params);
        // Earlier months are added only when the calc parameter's types include the
        // year-to-current-month gross setting.
        if (calc.getTypes().contains(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber())) {
            // 按年累计到当月：月份期间加上同年此前各月的数（各月一起查询）
            Map<ControlParam, List<ControlParam>> earlier = new LinkedHashMap<>();
            for (ControlParam param : params) {
                String dim = param.getPeriodDimension();
                Matcher month = MONTH.matcher(String.valueOf(param.getMembers().get(dim)));
                List<ControlParam> cells = new ArrayList<>();
                // Counts down from the month before the current one to 1; a period that does not
                // match the pattern gets no earlier cells. For example, "M_M03" yields "M_M02" and
                // "M_M01". The width taken from group 2 keeps the zero padding, so month "03"
                // yields "02", not "2".
                for (int m = month.matches() ? Integer.parseInt(month.group(2)) - 1 : 0; m > 0; m--) {
                    // The constructor copies the member map, so changing the period here leaves
                    // param's own members untouched.
                    ControlParam cell = new ControlParam(param.getModelId(), param.getBizModelId(), param.getMembers());
                    cell.getMembers().put(dim, month.group(1) + String.format("%0" + month.group(2).length() + "d", m));
                    cells.add(cell);
                }
                earlier.put(param, cells);
            }
            // All earlier-month cells from every param are filled in one call, so each cube is
            // opened once for all of them.
            fillBalance(earlier.values().stream().flatMap(List::stream).collect(Collectors.toList()));
            // Runs after the current month's own figures are set, adding each earlier month's
            // budget, occupation and execution onto them. For example, a March budget of 100 plus
            // February 50 and January 30 becomes 180.
            earlier.forEach((param, cells) -> cells.forEach(cell -> {
                param.setBudget(param.getBudget().add(cell.getBudget()));
                param.setOccupation(param.getOccupation().add(cell.getOccupation()));
                param.setActual(param.getActual().add(cell.getActual()));
            }));
        }
        // Returns a new list, not the internal params list.
        return new ArrayList<>(params);
    }

    /** 为单元格读出预算、占用、执行数（同模型同业务模型的一起读） */
    public static void fillBalance(Collection<ControlParam> params) {
        // Within each group, the connection is closed in finally even if a select throws, and the
        // next group opens its own connection.
        for (List<ControlParam> group : byCube(params, ControlParam::getModelId, ControlParam::getBizModelId)) {
            ControlParam first = group.get(0);
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(first.getModelId());
            OlapConnection connection = getConnection(cache, first.getBizModelId());
            try {
                String[] cubeDims = connection.getDimensions();
                // Member sets are read once per dimension so that select can return zero for an
                // unknown member without querying.
                Map<String, Set<String>> cubeMembers = new HashMap<>();
                for (String dim : cubeDims) {
                    cubeMembers.put(dim, connection.getMembers(dim));
                }
                for (ControlParam param : group) {
                    param.setBizModel(ModelUtils.getBizModel(param.getModelId()));
                    // Looks up the period member under BudgetPeriod when the cell has that key,
                    // otherwise under Period.
                    param.setPeriod(cache.getMember(param.getPeriodDimension(), param.getMembers().get(param.getPeriodDimension())));
                    // Budget is read with occupation false, so the cell's own ChangeType member is
                    // kept if given and no audit-trail override applies. Occupation and execution
                    // pass true, which forces the ChangeType and the BudgetOccupation audit trail
                    // when the cube has that member.
                    param.setBudget(select(connection, cubeDims, cubeMembers, cache, param.getMembers(), DT_BUDGET, CT_BUDGET, false));
                    param.setOccupation(select(connection, cubeDims, cubeMembers, cache, param.getMembers(), DT_ACTUAL, CT_OCCUPATION, true));
                    param.setActual(select(connection, cubeDims, cubeMembers, cache, param.getMembers(), DT_ACTUAL, CT_EXECUTE, true));
                }
            } finally {
                connection.Close();
            }
        }
    }

    /**
     * 把金额增量记到单元格的占用（CT_OCCUPATION）或执行（CT_EXECUTE）上，负数为归还；同模型同业务模型的一起写
     * （立方体及其维度、成员只读一次）
     */
    public static void writeAmounts(Collection<AmountChange> changes) {
        // Null and zero amounts are dropped before grouping. If every amount is zero, byCube
        // yields no groups and no connection is opened.
        List<AmountChange> nonZero = new ArrayList<>(changes.size());
        for (AmountChange change : changes) {
            if (change.amount != null && change.amount.signum() != 0) {
                nonZero.add(change);
            }
        }
        for (List<AmountChange> group : byCube(nonZero, change -> change.modelId, change -> change.bizModelId)) {
            AmountChange first = group.get(0);
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(first.modelId);
            OlapConnection connection = getConnection(cache, first.bizModelId);
            try {
                String[] cubeDims = connection.getDimensions();
                List<Set<String>> cubeMembers = new ArrayList<>(cubeDims.length);
                for (String dim : cubeDims) {
                    cubeMembers.add(connection.getMembers(dim));
                }
                // Cell coordinates follow the cube's own dimension order, with a single measure
                // column.
                CellSet cells = new CellSet(cubeDims, new String[]{MEASURE});
                for (AmountChange change : group) {
                    String[] cell = new String[cubeDims.length];
                    for (int i = 0; i < cubeDims.length; i++) {
                        String dim = cubeDims[i];
                        // With occupation set to true, DataType is always Actual and ChangeType is
                        // the change's own type; any ChangeType in change.members is ignored.
                        String member = cellMember(dim, change.members, DT_ACTUAL, change.changeType, true, cubeMembers.get(i));
                        // An unset dimension takes its none member when the cube has it, otherwise
                        // the dimension number itself, which select also uses for unset
                        // dimensions.
                        if (member == null) {
                            Dimension dimension = cache.getDimension(dim);
                            String none = dimension == null ? null : dimension.getNoneNumber();
                            member = none != null && cubeMembers.get(i).contains(none) ? none : dim;
                        }
                        cell[i] = member;
                    }
                    cells.add(cell, new Object[]{change.amount});
                }
                SaveCommandInfo cmd = new SaveCommandInfo();
                cmd.addDimensions(cubeDims);
                cmd.setMeasures(new String[]{MEASURE});
                // Saves all cells of the group in one incremental call.
                connection.saveIncrement(cmd, cells);
            } finally {
                connection.Close();
            }
        }
    }

    /** 按 模型 + 业务模型（同一立方体）分组，保持先后 */
    private static <T> Collection<List<T>> byCube(Collection<T> items, Function<T, Long> modelId, Function<T, Long> bizModelId) {
        // The key is "modelId#bizModelId" (for example "1001#0"); the LinkedHashMap keeps groups
        // in first-seen order. A group is created only when an item is added, so no group is empty
        // and get(0) is always present.
        Map<String, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            groups.computeIfAbsent(modelId.apply(item) + "#" + bizModelId.apply(item), k -> new ArrayList<>()).add(item);
        }
        return groups.values();
    }

    /** 单元格在维度上的成员：给出的成员，数据类型、变动类型、审计线索按用途取；其他未给出的维度为 null */
    private static String cellMember(String dim, Map<String, String> members, String dataType, String changeType,
                                     boolean occupation, Set<String> cubeMembers) {
        // DataType always takes the requested data type, whatever the cell's members say.
        if (SysDimensionEnum.DataType.getNumber().equals(dim)) {
            return dataType;
        }
        if (SysDimensionEnum.ChangeType.getNumber().equals(dim)) {
            // Only budget reads (occupation false) keep a ChangeType given in members; every other
            // case uses the passed changeType.
            return !occupation && members.get(dim) != null ? members.get(dim) : changeType;
        }
        // The audit trail is forced only for occupation or execution, and only when the cube has a
        // BudgetOccupation member; otherwise the cell's own member (or null) is used. Returns null
        // for any dimension that has no member.
        if (occupation && SysDimensionEnum.AuditTrail.getNumber().equals(dim) && cubeMembers.contains(AT_OCCUPATION)) {
            return AT_OCCUPATION;
        }
        return members.get(dim);
    }

    private static BigDecimal select(OlapConnection connection, String[] cubeDims, Map<String, Set<String>> cubeMembers,
                                     IModelCacheHelper cache, Map<String, String> members, String dataType, String changeType,
                                     boolean occupation) {
        List<String> dims = Arrays.asList(cubeDims);
        // Throws KDBizException when the cube lacks a DataType or ChangeType dimension, since
        // every select filters on both.
        if (!dims.contains(SysDimensionEnum.DataType.getNumber()) || !dims.contains(SysDimensionEnum.ChangeType.getNumber())) {
            throw new KDBizException("the cube " + connection.getCubeNumber() + " has no DataType or ChangeType dimension.");
        }
        SelectCommandInfo cmd = new SelectCommandInfo();
        cmd.addMeasures(new String[]{MEASURE});
        for (String dim : cubeDims) {
            String member = cellMember(dim, members, dataType, changeType, occupation, cubeMembers.get(dim));
            if (member == null) {
                // An unset dimension is filtered on the dimension number itself, that is, its root
                // or total member.
                member = dim;
            }
            // A member the cube does not have makes the whole cell read as zero without running a
            // query. For example, an account absent from this cube reads 0.
            if (!cubeMembers.get(dim).contains(member)) {
                return BigDecimal.ZERO;
            }
            cmd.addFilter(dim, new String[]{member});
        }
        CellSet cells = connection.select(cmd);
        BigDecimal total = BigDecimal.ZERO;
        // Sums every returned value. Null or non-numeric values are skipped, and non-BigDecimal
        // numbers are converted through toString.
        for (int i = 0; i < cells.size(); i++) {
            Object value = cells.getValue(i, 0);
            if (value instanceof BigDecimal) {
                total = total.add((BigDecimal) value);
            } else if (value instanceof Number) {
                total = total.add(new BigDecimal(value.toString()));
            }
        }
        return total;
    }

    /** EB 模型的立方体（模型编码），其他模型为业务模型的数据集立方体 */
    private static OlapConnection getConnection(IModelCacheHelper cache, Long bizModelId) {
        Model model = cache.getModelobj();
        // An EB model uses its model cube. Any other model uses the lowest-fid dataset registered
        // for the model and business model, and throws when there is none.
        if (model.isModelByEB()) {
            return EbShrekOlapServiceHelper.getConnection(model);
        }
        try (DataSet ds = DB.queryDataSet("QueryBalanceImpl.dataset", BgBaseConstant.epm,
                "select fid, fnumber from t_eb_dataset where fmodel = ? and fbizmodelid = ? order by fid",
                new Object[]{model.getId(), bizModelId})) {
            if (ds.hasNext()) {
                // The DataSet is closed by try-with-resources as the connection is returned.
                kd.bos.algo.Row row = ds.next();
                return ShrekOlapServiceHelper.getConnection(model, new Dataset(row.getLong("fid"), row.getString("fnumber"), model.getId()));
            }
        }
        throw new KDBizException("the business model " + bizModelId + " of model " + model.getNumber() + " has no dataset.");
    }

    /** 一笔占用/执行增量：单元格（成员组合）记到变动类型 changeType 上的金额，负数为归还 */
    public static final class AmountChange {
        private final Long modelId;
        private final Long bizModelId;
        private final Map<String, String> members;
        private final String changeType;
        private final BigDecimal amount;

        public AmountChange(Long modelId, Long bizModelId, Map<String, String> members, String changeType, BigDecimal amount) {
            this.modelId = modelId;
            this.bizModelId = bizModelId;
            this.members = members;
            this.changeType = changeType;
            this.amount = amount;
        }
    }
}
