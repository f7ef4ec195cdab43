/*
 * One budget cell of a control request: the model and business model ids, the member combination,
 * the requested amount and the entry id. The member getters take a byBudget switch choosing
 * between the cell's member and the member read from the document. toMap flattens the cell and its
 * figures into one map.
 */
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

    /** 请求（单据）上的成员：未单独设置时为单元格的成员 */
    kd.epm.eb.common.model.Member getReqMember(String dimNumber);

    /** 科目成员：byBudget 为真时取单元格（预算）的，否则取请求的 */
    kd.epm.eb.common.model.Member getAccount(boolean byBudget);

    /** 组织成员：byBudget 为真时取单元格（预算）的，否则取请求的 */
    kd.epm.eb.common.model.Member getOrgUnit(boolean byBudget);

    /** 维度的成员：byBudget 为真时取单元格（预算）的，否则取请求的 */
    kd.epm.eb.common.model.Member getMember(boolean byBudget, String dimNumber);

    /** 单据上取出的属性值：字段 -> 值 */
    Map<String, Object> getPropValueMap();

    /** 维度编码 -> 成员编码，以及 budget、occupation、actual、balance */
    Map<String, Object> toMap();
}
