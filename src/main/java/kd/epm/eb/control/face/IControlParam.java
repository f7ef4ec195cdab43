package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 一次控制请求中的一个预算单元格：模型、业务模型、成员组合与请求金额
 */
public interface IControlParam {

    Long getModelId();

    Long getBizModelId();

    /** 维度编码 -> 成员编码（按模型维度顺序） */
    Map<String, String> getMembers();

    /** 请求金额 */
    BigDecimal getAmount();

    /** 单据分录 id，单据头时为 0 */
    Long getEntryId();
}
