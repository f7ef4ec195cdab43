/*
 * Each constant pairs the report type code stored for a model with an application number;
 * Model.isModelByEB compares against EB's code.
 */
package kd.epm.eb.common.enums;

/**
 * 应用类型：模型的报表类型（freporttype）与应用编码
 */
public enum ApplicationTypeEnum {

    EB("4", "eb"),
    BGMD("7", "bgmd"),
    BGM("5", "bgm"),
    BG("8", "bg");

    private final String index;

    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }
}
