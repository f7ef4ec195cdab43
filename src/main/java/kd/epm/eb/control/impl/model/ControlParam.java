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

    private BigDecimal amount = BigDecimal.ZERO;

    private Long entryId = 0L;

    private BigDecimal budget = BigDecimal.ZERO;

    private BigDecimal occupation = BigDecimal.ZERO;

    private BigDecimal actual = BigDecimal.ZERO;

    private BizModel bizModel;

    private Member period;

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
        return budget.subtract(occupation).subtract(actual);
    }

    @Override
    public Member getPeriod(boolean byBudget) {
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
        return members.containsKey(SysDimensionEnum.BudgetPeriod.getNumber()) ? SysDimensionEnum.BudgetPeriod.getNumber()
                : SysDimensionEnum.Period.getNumber();
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(members);
        map.put("budget", budget);
        map.put("occupation", occupation);
        map.put("actual", actual);
        map.put("balance", getBalance());
        return map;
    }

    @Override
    public String toString() {
        return "ControlParam" + members + " amount=" + amount;
    }
}
