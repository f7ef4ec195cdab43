/*
 * Models one budget cell: its identity (model, business model and an ordered member map), request
 * amount and entry, the figures read from the cube, and model-member objects built on demand.
 * QueryBalanceImpl.fillBalance sets the business model, period, budget, occupation and actual, and
 * getBalance derives what remains. Member lookups place request members set through setReqMember
 * over budget members built once from the model cache. get exposes both of these, plus property
 * values taken from the document, by key.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;

/**
 * 一个预算单元格：模型、业务模型、成员组合（维度编码 -> 成员编码），请求金额，以及从立方体读出的预算、占用、执行数
 */
public class ControlParam implements IControlParam, IBudgetBalance {

    private final Long modelId;

    private final Long bizModelId;

    private final Map<String, String> members;

    /**
     * Never null: setAmount and setEntryId turn null into zero.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    private Long entryId = 0L;

    private BigDecimal budget = BigDecimal.ZERO;

    private BigDecimal occupation = BigDecimal.ZERO;

    private BigDecimal actual = BigDecimal.ZERO;

    private BizModel bizModel;

    /**
     * Set by fillBalance from the period dimension's member in the model cache.
     */
    private Member period;

    /** 单元格（预算）的成员：维度编码 -> 成员，首次取时按模型缓存建立 */
    private Map<String, kd.epm.eb.common.model.Member> budgetMembers;

    /** 单独设置的请求成员：维度编码 -> 成员 */
    private final Map<String, kd.epm.eb.common.model.Member> reqMembers = new LinkedHashMap<>();

    /** 单据上取出的属性值 */
    private final Map<String, Object> propValues = new LinkedHashMap<>();

    /** 请求行所在的单据分录（单据头时为 null） */
    private transient kd.bos.dataentity.entity.DynamicObject bizRow;

    /**
     * A null bizModelId becomes 0, so byCube keys such cells as "modelId#0". The member map is
     * copied, so later changes to the caller's map are not seen here.
     */
    public ControlParam(Long modelId, Long bizModelId, Map<String, String> members) {
        this.modelId = modelId;
        this.bizModelId = bizModelId == null ? 0L : bizModelId;
        this.members = new LinkedHashMap<>(members);
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public Long getBizModelId() {
        return bizModelId;
    }

    @Override
    public Map<String, String> getMembers() {
        return members;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId == null ? 0L : entryId;
    }

    @Override
    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    @Override
    public BigDecimal getOccupation() {
        return occupation;
    }

    public void setOccupation(BigDecimal occupation) {
        this.occupation = occupation;
    }

    @Override
    public BigDecimal getActual() {
        return actual;
    }

    public void setActual(BigDecimal actual) {
        this.actual = actual;
    }

    @Override
    public BigDecimal getBalance() {
        // For example, budget 1000, occupation 300 and actual 200 give 500; a negative result
        // means the figures exceed the budget.
        return budget.subtract(occupation).subtract(actual);
    }

    @Override
    public Member getPeriod(boolean byBudget) {
        // byBudget is ignored; the same period is returned either way.
        return period;
    }

    public void setPeriod(Member period) {
        this.period = period;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    /**
     * 单元格的键：成员编码按成员组合的顺序以 ! 相连；byNumber 为 false 时为 维度编码:成员编码 以 ; 相连
     */
    public String getMemberKeyByBudget(boolean byNumber) {
        // For example, members {Account:A1, Period:M_M03} give "A1!M_M03" by number and
        // "Account:A1;Period:M_M03" otherwise. An empty map gives "".
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, String> member : members.entrySet()) {
            if (key.length() > 0) {
                key.append(byNumber ? "!" : ";");
            }
            key.append(byNumber ? member.getValue() : member.getKey() + ":" + member.getValue());
        }
        return key.toString();
    }

    /** 单元格的期间维度编码：EB 模型为 Period，其他为 BudgetPeriod */
    public String getPeriodDimension() {
        // The choice depends only on whether members contain the BudgetPeriod key; without it
        // Period is returned, even when the cell has no Period member either.
        return members.containsKey(SysDimensionEnum.BudgetPeriod.getNumber()) ? SysDimensionEnum.BudgetPeriod.getNumber()
                : SysDimensionEnum.Period.getNumber();
    }

    @Override
    public Map<String, Object> toMap() {
        // Members come first in the map, followed by the four figures.
        Map<String, Object> map = new LinkedHashMap<>(members);
        map.put("budget", budget);
        map.put("occupation", occupation);
        map.put("actual", actual);
        map.put("balance", getBalance());
        return map;
    }

    /** 单元格（预算）的成员：维度编码 -> 成员（模型的维度中有的） */
    public Map<String, kd.epm.eb.common.model.Member> getBudgetMembers() {
        // Built once and cached, so later changes to members do not refresh it. Dimensions unknown
        // to the model cache, and null member values, are left out.
        if (budgetMembers == null) {
            Map<String, kd.epm.eb.common.model.Member> map = new LinkedHashMap<>();
            kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
            for (Map.Entry<String, String> entry : members.entrySet()) {
                kd.epm.eb.common.cache.impl.Dimension dimension = cache.getDimension(entry.getKey());
                if (dimension != null && entry.getValue() != null) {
                    map.put(entry.getKey(), toModelMember(dimension, cache.getMember(entry.getKey(), entry.getValue()), entry.getValue()));
                }
            }
            budgetMembers = map;
        }
        return budgetMembers;
    }

    private static kd.epm.eb.common.model.Member toModelMember(kd.epm.eb.common.cache.impl.Dimension dimension, Member member, String number) {
        kd.epm.eb.common.model.Dimension dim = new kd.epm.eb.common.model.Dimension(dimension.getId(), dimension.getName(), dimension.getNumber());
        dim.setShortNumber(dimension.getShortNumber());
        dim.setMemberModel(dimension.getMemberModel());
        // When the cache has no such member, a placeholder is made with id 0 and the number as
        // both name and number, and it is marked as a leaf.
        kd.epm.eb.common.model.Member result = member == null ? new kd.epm.eb.common.model.Member(0L, number, number)
                : new kd.epm.eb.common.model.Member(member.getId(), member.getName(), member.getNumber());
        result.setLeaf(member == null || member.isLeaf());
        result.setDimension(dim);
        return result;
    }

    /** 取属性：BUDGET_MEMBER 为单元格的成员（维度编码 -> 成员），REQ_MEMBER 为请求的成员，其他为单据上取出的属性值 */
    public Object get(String key) {
        if ("BUDGET_MEMBER".equals(key)) {
            return getBudgetMembers();
        }
        if ("REQ_MEMBER".equals(key)) {
            // Returns a fresh map in which request members replace budget members of the same
            // dimension.
            Map<String, kd.epm.eb.common.model.Member> map = new LinkedHashMap<>(getBudgetMembers());
            map.putAll(reqMembers);
            return map;
        }
        return propValues.get(key);
    }

    @Override
    public kd.epm.eb.common.model.Member getReqMember(String dimNumber) {
        kd.epm.eb.common.model.Member member = reqMembers.get(dimNumber);
        // A request member for the dimension wins; otherwise the budget member is used, which may
        // be null.
        return member != null ? member : getBudgetMembers().get(dimNumber);
    }

    @Override
    public kd.epm.eb.common.model.Member getMember(boolean byBudget, String dimNumber) {
        return byBudget ? getBudgetMembers().get(dimNumber) : getReqMember(dimNumber);
    }

    @Override
    public kd.epm.eb.common.model.Member getAccount(boolean byBudget) {
        return getMember(byBudget, SysDimensionEnum.Account.getNumber());
    }

    @Override
    public kd.epm.eb.common.model.Member getOrgUnit(boolean byBudget) {
        return getMember(byBudget, SysDimensionEnum.Entity.getNumber());
    }

    @Override
    public void setReqMember(kd.epm.eb.common.model.Member member) {
        // Members without a dimension are ignored. Members are keyed by dimension number, so a
        // later member for the same dimension replaces the earlier one.
        if (member != null && member.getDimension() != null) {
            reqMembers.put(member.getDimension().getNumber(), member);
        }
    }

    @Override
    public Map<String, Object> getPropValueMap() {
        return propValues;
    }

    public kd.bos.dataentity.entity.DynamicObject getBizRow() {
        return bizRow;
    }

    public void setBizRow(kd.bos.dataentity.entity.DynamicObject bizRow) {
        // The field is transient, so Java serialization leaves it out.
        this.bizRow = bizRow;
    }

    @Override
    public String toString() {
        return "ControlParam" + members + " amount=" + amount;
    }
}
