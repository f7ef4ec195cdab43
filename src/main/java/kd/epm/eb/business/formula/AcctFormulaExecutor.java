/*
 * Evaluates the BgAcct and BgAcctYear formulas by mapping formula arguments to one member per cube
 * dimension and summing the money measure read from the model's OLAP cube. `executeBatch` calls
 * `execute` once per keyed argument list and turns every failure into an error result, so one bad
 * entry does not stop the batch. `execute` checks the formula name and arguments, then resolves
 * the model id from its number. It builds a dimension-to-member map in this order: account, entity
 * and period from the common parameter, then explicit overrides. It validates that map against the
 * model cache and the cube, and issues a single select. Each evaluation opens and closes its own
 * connection, and only after all validation has passed.
 */
package kd.epm.eb.business.formula;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

/**
 * 科目取数公式（供合并报表取预算数）：在模型的立方体上取一个科目的金额。
 * 公式参数（按顺序）：体系编码、科目编码，其后可跟“维度编码:成员编码”指定其他维度的成员；
 * 组织取公共参数的组织，年度、期间取公共参数的预算期间（FY年度.M期间），未指定的维度取维度根成员（汇总）。
 * <ul>
 * <li>BgAcct：预算期间的金额；</li>
 * <li>BgAcctYear：预算期间所在年度全年的金额（期间取期间维度根成员）。</li>
 * </ul>
 */
public final class AcctFormulaExecutor {

    /** 期间取数 */
    public static final String BG_ACCT = "BgAcct";

    /** 全年取数 */
    public static final String BG_ACCT_YEAR = "BgAcctYear";

    /** 金额度量 */
    private static final String MEASURE = "FMONEY";

    /** 指定维度成员的参数中维度编码与成员编码的分隔 */
    private static final String DIM_SEPARATOR = ":";

    private static final Log log = LogFactory.getLog(AcctFormulaExecutor.class);

    private AcctFormulaExecutor() {
    }

    /**
     * 批量执行同一公式
     *
     * @param formulaParams 每次取数的键 -> 公式参数
     * @param param 公共参数：组织、预算期间、公式名称
     * @return 每次取数的键 -> 结果
     */
    public static Map<String, FormulaResult> executeBatch(Map<String, List<String>> formulaParams, FormulaParam param) {
        // Insertion order keeps the results in the iteration order of `formulaParams`.
        Map<String, FormulaResult> results = new LinkedHashMap<>(16);
        if (formulaParams == null) {
            return results;
        }
        for (Map.Entry<String, List<String>> entry : formulaParams.entrySet()) {
            FormulaResult result;
            try {
                // `param` is dereferenced here for every entry, so a null `param` becomes a logged
                // runtime error for each entry rather than an exception out of the batch.
                result = FormulaResult.ofValue(execute(param.getFormulaName(), entry.getValue(), param));
            } catch (FormulaException e) {
                result = FormulaResult.ofError(e.getMessage());
            } catch (RuntimeException e) {
                log.error(e);
                result = FormulaResult.ofError(e.getMessage());
            }
            results.put(entry.getKey(), result);
        }
        return results;
    }

    private static BigDecimal execute(String formulaName, List<String> args, FormulaParam param) {
        boolean wholeYear;
        // Names match case-insensitively, so "bgacct" selects the per-period variant.
        if (BG_ACCT.equalsIgnoreCase(formulaName)) {
            wholeYear = false;
        } else if (BG_ACCT_YEAR.equalsIgnoreCase(formulaName)) {
            wholeYear = true;
        } else {
            throw new FormulaException(ResManager.loadResFormat("不支持的公式：%1", "AcctFormulaExecutor_0", "epm-eb-business", formulaName));
        }
        // The first two arguments must be the model number and the account number, both non-blank
        // after trimming.
        if (args == null || args.size() < 2 || isBlank(args.get(0)) || isBlank(args.get(1))) {
            throw new FormulaException(ResManager.loadKDString("公式参数须含体系编码和科目编码", "AcctFormulaExecutor_1", "epm-eb-business"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId(args.get(0).trim()));
        Map<String, String> members = new HashMap<>(16);
        members.put(SysDimensionEnum.Account.getNumber(), args.get(1).trim());
        members.put(SysDimensionEnum.Entity.getNumber(), param.getEntityNum());
        // With a budget-period dimension, the whole-year variant filters that dimension on the
        // year number and the period variant filters it on the budget period. Otherwise Year and
        // Period are separate dimensions, and the whole-year variant leaves Period unset so it
        // falls back to its default member below.
        if (modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()) != null) {
            members.put(SysDimensionEnum.BudgetPeriod.getNumber(), wholeYear ? param.getYearNum() : param.getBudgetPeriod());
        } else {
            members.put(SysDimensionEnum.Year.getNumber(), param.getYearNum());
            if (!wholeYear) {
                members.put(SysDimensionEnum.Period.getNumber(), param.getPeriodNum());
            }
        }
        // Extra arguments are applied last, so they can replace the account, entity or period set
        // above. `index <= 0` rejects a null argument, a missing colon and an empty dimension
        // code. Example: for "Dim:M1", index is 3, giving dimension "Dim" and member "M1". Only
        // the first colon splits the argument, so a member code may itself contain colons.
        for (String arg : args.subList(2, args.size())) {
            int index = arg == null ? -1 : arg.indexOf(DIM_SEPARATOR);
            if (index <= 0) {
                throw new FormulaException(ResManager.loadResFormat("维度成员参数格式应为 维度编码:成员编码：%1",
                        "AcctFormulaExecutor_2", "epm-eb-business", arg));
            }
            members.put(arg.substring(0, index).trim(), arg.substring(index + 1).trim());
        }
        String[] cubeDims = modelCache.getDimensionNums();
        // Every dimension named in the map must be a cube dimension. This check runs before any
        // member lookup, so a misspelled dimension code is reported as such rather than as a
        // missing member.
        for (String dim : members.keySet()) {
            if (!Arrays.asList(cubeDims).contains(dim)) {
                throw new FormulaException(ResManager.loadResFormat("体系%1没有维度%2", "AcctFormulaExecutor_3", "epm-eb-business",
                        args.get(0), dim));
            }
        }
        SelectCommandInfo command = new SelectCommandInfo();
        command.addMeasures(new String[]{MEASURE});
        for (String dim : cubeDims) {
            // A dimension with no chosen member falls back to the member whose code equals the
            // dimension code.
            String member = members.getOrDefault(dim, dim);
            Dimension dimension = modelCache.getDimension(dim);
            if (isBlank(member) || dimension.getMember(member) == null) {
                throw new FormulaException(ResManager.loadResFormat("维度%1没有成员%2", "AcctFormulaExecutor_4", "epm-eb-business",
                        dim, member));
            }
            command.addFilter(dim, new String[]{member});
        }
        // The connection is opened only after every argument has been validated, so invalid input
        // never opens one.
        OlapConnection connection = EbShrekOlapServiceHelper.getConnection(modelCache.getModelobj());
        try {
            // If any filter member is missing from the cube's own member list, the result is zero
            // without running the select, even when the model cache knows that member.
            for (String dim : cubeDims) {
                Set<String> cubeMembers = connection.getMembers(dim);
                if (!cubeMembers.contains(members.getOrDefault(dim, dim))) {
                    return BigDecimal.ZERO;
                }
            }
            CellSet cells = connection.select(command);
            BigDecimal total = BigDecimal.ZERO;
            // Only Number cells are added, through their string form, so null and non-numeric
            // cells are ignored; an empty cell set gives zero.
            for (int row = 0; row < cells.size(); row++) {
                Object value = cells.getValue(row, 0);
                if (value instanceof Number) {
                    total = total.add(new BigDecimal(value.toString()));
                }
            }
            return total;
        } finally {
            // Closes the connection on every path, including the early zero return.
            connection.Close();
        }
    }

    /**
     * Exact match on the model number; no match raises a FormulaException, so an unknown model
     * becomes an error result for that entry only.
     */
    private static Long getModelId(String modelNumber) {
        try (DataSet ds = DB.queryDataSet("AcctFormulaExecutor.getModelId", BgBaseConstant.epm,
                "select fid from t_eb_model where fnumber = ?", new Object[]{modelNumber})) {
            if (ds.hasNext()) {
                return ds.next().getLong("fid");
            }
        }
        throw new FormulaException(ResManager.loadResFormat("体系不存在：%1", "AcctFormulaExecutor_5", "epm-eb-business", modelNumber));
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** 公式参数不合要求：作为该次取数的提示信息 */
    private static class FormulaException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        FormulaException(String message) {
            super(message);
        }
    }
}
