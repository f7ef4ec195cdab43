/*
 * Maps adjustment bill states between their long numbers, the one-letter codes stored on the bill,
 * and localized names. getByShortNumber scans every constant by code. A null code returns null,
 * because equals is called on the constant's own code.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整调剂单状态（单据字段 billstatus 存简码）：暂存 A、已提交 B、审批中 C、审批不通过 D、已生效 E。
 * 暂存与审批不通过的单据可修改、提交、删除；已提交的可撤销、审核；审核后生效（调整数写入预算数据），生效的可反审核回到暂存。
 */
public enum AdjustBillStateEnum {

    SAVE("save", "A", "暂存"),
    SUBMIT("submit", "B", "已提交"),
    AUDITING("auditing", "C", "审批中"),
    NOPASS("nopass", "D", "审批不通过"),
    EFFECT("effect", "E", "已生效");

    private final String number;

    private final String shortNumber;

    private final String name;

    AdjustBillStateEnum(String number, String shortNumber, String name) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** 单据字段 billstatus 中的值 */
    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        // The resource key uses the ordinal, so reordering the constants changes which translation
        // each name loads; SAVE, for example, reads AdjustBillStateEnum_0.
        return ResManager.loadKDString(name, "AdjustBillStateEnum_" + ordinal(), "epm-eb-common");
    }

    /** 按简码取状态，未知时为 null */
    public static AdjustBillStateEnum getByShortNumber(String shortNumber) {
        for (AdjustBillStateEnum state : values()) {
            if (state.shortNumber.equals(shortNumber)) {
                return state;
            }
        }
        return null;
    }
}
