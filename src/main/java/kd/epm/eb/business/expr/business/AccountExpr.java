/*
 * Computes business-rule formulas over an OLAP cube. execute expands the calculation range into
 * member sets using CubeTree. It then runs each formula through calculate, which parses the
 * formula into a target position map, source position maps and a placeholder expression. calculate
 * reads each source with one select and derives target cells from the rows it returns. For each
 * measure it evaluates the expression per target cell and saves the results. Positions in every
 * map and cell key are indexes into the cube's dimension array from getDimensions.
 */
package kd.epm.eb.business.expr.business;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 账户公式（业务规则）表达式：按顺序执行公式，每条公式 "[目标成员] = 表达式" 由其他单元格算出目标单元格并写回立方体。
 * <p>
 * 单元格引用 [成员, 成员, ...]：每个成员为成员编码（按科目维度优先、再按体系维度顺序找所在维度）或 维度编码:成员编码；
 * 引用未指定的维度取目标单元格的成员。表达式支持数字、引用、+ - * / 与括号；引用为上级成员时取其下的合计。
 * 目标单元格：源单元格有数据的成员组合中，目标引用的维度换为目标成员；计算范围（维度 -> 成员）限定其余维度的成员
 * （所给成员及其下级）。全部引用都无数据的单元格不计算，除数为 0 的不写入。
 */
public class AccountExpr implements IExpress {

    private static final Log log = LogFactory.getLog(AccountExpr.class);

    /**
     * The list is returned live by getFormulas, so additions through either path are run by
     * execute in list order.
     */
    private final List<Formula> formulas = new ArrayList<>(16);

    /** 计算范围：维度编码 -> 成员编码 */
    private final Map<String, Set<String>> calcRange = new LinkedHashMap<>(16);

    public List<Formula> getFormulas() {
        return formulas;
    }

    /** 加入一条公式（按加入顺序执行） */
    public void addFormula(Long ruleId, String number, String formula) {
        formulas.add(new Formula(ruleId, number, formula));
    }

    /**
     * Replaces any previous range; null dimensions and null or empty sets are dropped, so an empty
     * set means no restriction for that dimension.
     */
    public void setCalcRange(Map<String, Set<String>> range) {
        calcRange.clear();
        if (range != null) {
            range.forEach((dim, numbers) -> {
                if (dim != null && numbers != null && !numbers.isEmpty()) {
                    calcRange.put(dim, new LinkedHashSet<>(numbers));
                }
            });
        }
    }

    @Override
    public void execute(IModelCacheHelper modelCache, OlapConnection connection) {
        String[] cubeDims = connection.getDimensions();
        Map<String, Set<String>> range = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : calcRange.entrySet()) {
            // Range dimensions that the cube does not have are ignored.
            if (Arrays.asList(cubeDims).contains(entry.getKey())) {
                CubeTree tree = CubeTree.of(modelCache, entry.getKey());
                Set<String> members = new LinkedHashSet<>(16);
                for (String number : entry.getValue()) {
                    members.add(number);
                    // The given number stays in range whatever the tree returns for it, and its
                    // descendants are added beside it.
                    members.addAll(tree.getSelfAndDescendants(number));
                }
                range.put(entry.getKey(), members);
            }
        }
        // Each formula is parsed and computed separately, in list order, against the same
        // connection.
        for (Formula formula : formulas) {
            int saved = calculate(modelCache, connection, cubeDims, range, formula);
            log.info("AccountExpr: rule " + formula.getNumber() + " wrote " + saved + " cells to cube " + connection.getCubeNumber());
        }
    }

    private int calculate(IModelCacheHelper modelCache, OlapConnection connection, String[] cubeDims,
                          Map<String, Set<String>> range, Formula formula) {
        Parsed parsed = parse(modelCache, cubeDims, formula);
        // 各引用的数据：单元格成员组合 -> 度量 -> 值
        List<Map<List<String>, Map<String, BigDecimal>>> refData = new ArrayList<>(parsed.refs.size());
        // Targets are kept as map keys so that a cell derived from several source rows is computed
        // once, in first-seen order.
        Map<List<String>, Boolean> targets = new LinkedHashMap<>(16);
        Set<String> measures = new LinkedHashSet<>(4);
        // Each reference filters only the dimensions it names, so every other dimension returns
        // all of its members.
        for (Map<Integer, String> ref : parsed.refs) {
            SelectCommandInfo select = new SelectCommandInfo();
            select.addDims(cubeDims);
            ref.forEach((at, member) -> select.addFilter(cubeDims[at], new String[]{member}));
            CellSet cells = connection.select(select);
            Map<List<String>, Map<String, BigDecimal>> data = new HashMap<>(16);
            for (int row = 0; row < cells.size(); row++) {
                List<String> key = Arrays.asList(cells.getMembers(row));
                for (int m = 0; m < cells.getMeasures().length; m++) {
                    Object value = cells.getValue(row, m);
                    // Non-decimal values are ignored, and a measure is computed only if at least
                    // one source returned a decimal for it.
                    if (value instanceof BigDecimal) {
                        data.computeIfAbsent(key, k -> new HashMap<>(4)).put(cells.getMeasures()[m], (BigDecimal) value);
                        measures.add(cells.getMeasures()[m]);
                    }
                }
                // The target swaps in the target's fixed members; with cube dimensions [Account,
                // Entity, Period] and "[A3] = [A1] + [A2]", the row (A1, E01, P1) gives the target
                // (A3, E01, P1).
                List<String> target = new ArrayList<>(key);
                parsed.target.forEach(target::set);
                if (inRange(target, cubeDims, range, parsed.target)) {
                    targets.put(target, Boolean.TRUE);
                }
            }
            refData.add(data);
        }
        int saved = 0;
        for (String measure : measures) {
            CellSet result = new CellSet(cubeDims, new String[]{measure});
            for (List<String> target : targets.keySet()) {
                BigDecimal[] values = new BigDecimal[parsed.refs.size()];
                boolean any = false;
                for (int r = 0; r < values.length; r++) {
                    // The source key is the target with the reference's fixed members laid over
                    // it: the target (A3, E01, P1) with the reference {0: A1} reads (A1, E01, P1).
                    List<String> key = new ArrayList<>(target);
                    parsed.refs.get(r).forEach(key::set);
                    Map<String, BigDecimal> cell = refData.get(r).get(key);
                    values[r] = cell == null ? null : cell.get(measure);
                    any |= values[r] != null;
                }
                // Cells where no reference has a value for this measure are skipped; otherwise
                // missing references count as zero in Evaluator.
                if (!any) {
                    continue;
                }
                BigDecimal value = new Evaluator(parsed.expression, values).evaluate();
                // A null value means a division by zero somewhere in the expression, and the cell
                // is not written.
                if (value != null) {
                    result.add(target.toArray(new String[0]), new Object[]{value});
                }
            }
            if (result.size() > 0) {
                SaveCommandInfo save = new SaveCommandInfo();
                save.addDimensions(cubeDims);
                save.setMeasures(new String[]{measure});
                connection.save(save, result);
                // The count is summed over all measures, so one target saved for two measures
                // counts twice.
                saved += result.size();
            }
        }
        return saved;
    }

    /**
     * A dimension passes when it has no range or the target fixes it; for example, a target fixing
     * Account to A3 passes even if the range lists only A1.
     */
    private static boolean inRange(List<String> target, String[] cubeDims, Map<String, Set<String>> range,
                                   Map<Integer, String> fixed) {
        for (int i = 0; i < cubeDims.length; i++) {
            Set<String> members = range.get(cubeDims[i]);
            if (members != null && !fixed.containsKey(i) && !members.contains(target.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** 解析公式：目标引用、表达式（引用替换为 {序号}）、各源引用（立方体维度序号 -> 成员） */
    private static Parsed parse(IModelCacheHelper modelCache, String[] cubeDims, Formula formula) {
        String text = formula.getFormula();
        int eq = text == null ? -1 : text.indexOf('=');
        // Only the first '=' splits the formula; a missing '=' or one at the start is rejected.
        if (eq <= 0) {
            throw new KDBizException(String.format("业务规则%s的公式不正确：%s", formula.getNumber(), text));
        }
        Parsed parsed = new Parsed();
        String left = text.substring(0, eq).trim();
        // The left side must be exactly one bracket pair, so a second '[' is an error.
        if (!left.startsWith("[") || !left.endsWith("]") || left.indexOf('[', 1) >= 0) {
            throw new KDBizException(String.format("业务规则%s的目标须为一个单元格引用：%s", formula.getNumber(), left));
        }
        parsed.target = reference(modelCache, cubeDims, left.substring(1, left.length() - 1), formula);
        StringBuilder expression = new StringBuilder();
        String right = text.substring(eq + 1);
        int at = 0;
        while (at < right.length()) {
            char c = right.charAt(at);
            if (c == '[') {
                int end = right.indexOf(']', at);
                if (end < 0) {
                    throw new KDBizException(String.format("业务规则%s的公式缺少]：%s", formula.getNumber(), text));
                }
                // Each reference becomes a numbered placeholder in order of appearance; "[A1] +
                // [A2]*2" becomes "{0} + {1}*2" with two source maps.
                expression.append('{').append(parsed.refs.size()).append('}');
                parsed.refs.add(reference(modelCache, cubeDims, right.substring(at + 1, end), formula));
                at = end + 1;
            } else {
                expression.append(c);
                at++;
            }
        }
        parsed.expression = expression.toString();
        // This dry run with all values null, which count as zero, catches syntax errors early; a
        // division here only sets the zero flag, so the check does not fail on it.
        new Evaluator(parsed.expression, new BigDecimal[parsed.refs.size()]).check(formula);
        return parsed;
    }

    /** 单元格引用 "成员, 维度:成员, ..." -> 立方体维度序号 -> 成员编码 */
    private static Map<Integer, String> reference(IModelCacheHelper modelCache, String[] cubeDims, String text, Formula formula) {
        Map<Integer, String> ref = new LinkedHashMap<>(4);
        for (String part : text.split(",")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            String dim = null;
            String member = item;
            int colon = item.indexOf(':');
            if (colon > 0) {
                dim = item.substring(0, colon).trim();
                member = item.substring(colon + 1).trim();
            } else {
                dim = findDimension(modelCache, cubeDims, member);
            }
            // An explicit dimension code must also be one of the cube's dimensions, or the
            // reference is rejected like an unknown member.
            int index = dim == null ? -1 : Arrays.asList(cubeDims).indexOf(dim);
            if (index < 0) {
                throw new KDBizException(String.format("业务规则%s引用的成员%s不在立方体的维度中。", formula.getNumber(), item));
            }
            ref.put(index, member);
        }
        return ref;
    }

    /** 成员所在的维度：科目维度优先，再按体系维度顺序 */
    private static String findDimension(IModelCacheHelper modelCache, String[] cubeDims, String member) {
        Dimension account = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        if (account != null && account.getMember(member) != null && Arrays.asList(cubeDims).contains(account.getNumber())) {
            return account.getNumber();
        }
        for (Dimension dimension : modelCache.getDimensionList()) {
            if (dimension.getMember(member) != null && Arrays.asList(cubeDims).contains(dimension.getNumber())) {
                return dimension.getNumber();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AccountExpr" + formulas + " range " + calcRange;
    }

    /** 一条公式 */
    public static class Formula {

        private final Long ruleId;

        private final String number;

        private final String formula;

        public Formula(Long ruleId, String number, String formula) {
            this.ruleId = ruleId;
            this.number = number;
            this.formula = formula;
        }

        public Long getRuleId() {
            return ruleId;
        }

        public String getNumber() {
            return number;
        }

        public String getFormula() {
            return formula;
        }

        @Override
        public String toString() {
            return number + ":" + formula;
        }
    }

    /**
     * Positions in target and refs index the cube dimension array; refs keeps the order of the
     * placeholders in the expression.
     */
    private static final class Parsed {

        private Map<Integer, String> target;

        private final List<Map<Integer, String>> refs = new ArrayList<>(4);

        private String expression;
    }

    /** 四则运算求值：{n} 为第 n 个引用的值（无数据按 0），除数为 0 时结果为空 */
    private static final class Evaluator {

        private final String text;

        private final BigDecimal[] values;

        private int at;

        /**
         * Once set, the flag stays for this evaluator; calculate builds a new Evaluator for every
         * cell, so results do not leak between cells.
         */
        private boolean divideByZero;

        private Evaluator(String text, BigDecimal[] values) {
            this.text = text;
            this.values = values;
        }

        /**
         * Any runtime error during evaluation, such as a missing ')', a bad number or trailing
         * text, is reported as a KDBizException that quotes the formula.
         */
        void check(Formula formula) {
            try {
                evaluate();
            } catch (RuntimeException e) {
                throw new KDBizException(String.format("业务规则%s的公式不正确：%s", formula.getNumber(), formula.getFormula()));
            }
        }

        /**
         * Recursive descent: sum handles + and -, product handles * and /, and factor handles the
         * rest, so "{0} + {1}*2" with 5 and 3 gives 5 + 6 = 11.
         */
        BigDecimal evaluate() {
            at = 0;
            BigDecimal value = sum();
            skipBlank();
            // Leftover text, such as an extra ')', means the expression was not fully consumed.
            if (at < text.length()) {
                throw new IllegalArgumentException("unexpected " + text.substring(at));
            }
            return divideByZero ? null : value;
        }

        private BigDecimal sum() {
            BigDecimal value = product();
            while (true) {
                skipBlank();
                if (peek('+')) {
                    at++;
                    value = value.add(product());
                } else if (peek('-')) {
                    at++;
                    value = value.subtract(product());
                } else {
                    return value;
                }
            }
        }

        private BigDecimal product() {
            BigDecimal value = factor();
            while (true) {
                skipBlank();
                if (peek('*')) {
                    at++;
                    value = value.multiply(factor());
                } else if (peek('/')) {
                    at++;
                    BigDecimal divisor = factor();
                    // On a zero divisor the running value is left unchanged and only the flag is
                    // set, so the rest of the expression still parses.
                    if (divisor.signum() == 0) {
                        divideByZero = true;
                    } else {
                        // DECIMAL64 keeps 16 significant digits with half-even rounding, so 1 / 3
                        // gives 0.3333333333333333.
                        value = value.divide(divisor, MathContext.DECIMAL64);
                    }
                } else {
                    return value;
                }
            }
        }

        private BigDecimal factor() {
            skipBlank();
            // Unary signs recurse, so "--2" evaluates to 2.
            if (peek('-')) {
                at++;
                return factor().negate();
            }
            if (peek('+')) {
                at++;
                return factor();
            }
            if (peek('(')) {
                at++;
                BigDecimal value = sum();
                skipBlank();
                if (!peek(')')) {
                    throw new IllegalArgumentException("missing )");
                }
                at++;
                return value;
            }
            if (peek('{')) {
                // The number between the braces indexes values; a null value counts as zero.
                int end = text.indexOf('}', at);
                BigDecimal value = values[Integer.parseInt(text.substring(at + 1, end))];
                at = end + 1;
                return value == null ? BigDecimal.ZERO : value;
            }
            int start = at;
            // Only digits and dots are accepted; a malformed number such as "1.2.3" fails in the
            // BigDecimal constructor.
            while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) {
                at++;
            }
            if (start == at) {
                throw new IllegalArgumentException("number expected at " + start);
            }
            return new BigDecimal(text.substring(start, at));
        }

        private boolean peek(char c) {
            return at < text.length() && text.charAt(at) == c;
        }

        private void skipBlank() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
