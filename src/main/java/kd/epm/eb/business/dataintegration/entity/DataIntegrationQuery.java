/*
 * Holds one dimension filter of an integration query: a dimension, a member and a range index. It
 * also holds the code of the owning query and that query's delete-old-data flag, both copied onto
 * each item when the query is read. It has plain getters and setters and no validation.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 集成查询规则（eb_integration_query.queryjson 的一项）：维度编码、成员编码与范围（RangeEnum 的值，默认仅本身）；
 * 读取时记下所属查询规则的编码与是否删除旧数据
 */
public class DataIntegrationQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;

    private String memberNumber;

    /**
     * Defaults to the index of RangeEnum.ONLY, so an item read without a range covers only the
     * member itself.
     */
    private int range = RangeEnum.ONLY.getIndex();

    private String queryNumber;

    /**
     * Copied from the owning query. Every item of one query carries the same value.
     */
    private boolean deleteData;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /** 所属查询规则的编码 */
    public String getQueryNumber() {
        return queryNumber;
    }

    public void setQueryNumber(String queryNumber) {
        this.queryNumber = queryNumber;
    }

    /** 所属查询规则是否先删除范围内的旧数据 */
    public boolean isDeleteData() {
        return deleteData;
    }

    public void setDeleteData(boolean deleteData) {
        this.deleteData = deleteData;
    }
}
