/*
 * Lists template types for template permission rows, each constant holding its string code, such
 * as APPLY with "1".
 */
package kd.epm.eb.common.templateperm;

/**
 * 模板权限的模板类型（t_eb_templateuser.ftemplatetype）
 */
public enum TemplateTypeEnum {

    /** 申报模板：权限挂在申报模板（fapplytemplateid）上 */
    APPLY("1");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
