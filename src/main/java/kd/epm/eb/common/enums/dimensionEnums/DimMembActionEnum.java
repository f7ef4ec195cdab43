/*
 * Lists the member-management actions, each carrying a lowercase key string that getKey returns.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员管理的操作：操作按钮对应的权限项
 */
public enum DimMembActionEnum {

    ADD("add"),
    EDIT("edit"),
    DELETE("delete"),
    CUT("cut"),
    PASTE("paste"),
    MOVE("move");

    private final String key;

    DimMembActionEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
