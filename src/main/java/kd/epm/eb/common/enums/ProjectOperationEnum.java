/*
 * Each operation carries a one-digit text index, 1 to 6 in declaration order. The enum has no
 * lookup from an index back to a constant.
 */
package kd.epm.eb.common.enums;

/**
 * 项目（立项单）调剂指令：外部调用时 restoreData 的取值
 */
public enum ProjectOperationEnum {
    /** 提交：只比对、记录，不生成调剂单 */
    Submit("1"),
    /** 审核：调出原项目的预算到新项目 */
    Audit("2"),
    /** 反审核：反向调剂，释放预算 */
    Auditee("3"),
    /** 关闭：反向调剂，释放预算 */
    Close("4"),
    /** 反关闭 */
    Closeable("5"),
    /** 查询余额：只返回预算余额 */
    QueryBalance("6");

    private final String index;

    ProjectOperationEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
