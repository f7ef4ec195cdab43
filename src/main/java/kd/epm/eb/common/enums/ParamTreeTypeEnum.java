/*
 * Two parameter tree node types, each with the code string that identifies it.
 */
package kd.epm.eb.common.enums;

/**
 * 参数设置树节点类型（t_eb_param_tree.fcode）
 */
public enum ParamTreeTypeEnum {

    /** 预算控制参数 */
    BUDGET_CONTROL("budgetcontrol"),

    /** 审批参数 */
    APPROVE("approve");

    private final String code;

    ParamTreeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
