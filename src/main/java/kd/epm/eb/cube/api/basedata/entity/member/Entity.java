/*
 * A serializable carrier for the data used to create or update an Entity dimension member. It
 * holds only getters and setters, with no validation and no default values. Null means "not
 * given", so the required-field and default rules in its comments are applied by whatever code
 * consumes it, not here.
 */
package kd.epm.eb.cube.api.basedata.entity.member;

import java.io.Serializable;

/**
 * 组织（Entity 维度）成员接口参数：新增时 number、name 必填，parentNumber 为空时挂在维度根成员下；
 * 修改时按 number 找成员，只改传了值（非 null）的属性，parentNumber 不同时移到新上级下
 */
public class Entity implements Serializable {

    /**
     * A fixed serialization version id; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 成员编码 */
    private String number;

    /** 成员名称 */
    private String name;

    /** 上级成员编码 */
    private String parentNumber;

    /** 简称 */
    private String simpleName;

    /** 描述 */
    private String description;

    /** 组织编码（业务组织） */
    private String orgCode;

    /** 本位币编码（t_bd_currency） */
    private String currency;

    /** 汇总符，默认 1（+） */
    private String aggOprt;

    /** 存储类型，默认 2 */
    private String storageType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns null when unset; the default of 1 is not applied here.
     */
    public String getAggOprt() {
        return aggOprt;
    }

    public void setAggOprt(String aggOprt) {
        this.aggOprt = aggOprt;
    }

    /**
     * Returns null when unset; the default of 2 is not applied here.
     */
    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
