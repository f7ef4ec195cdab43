/*
 * A serializable holder of IDs for the dimension management screen. The two-argument constructor
 * leaves the dataset null, and every field can be changed later through its setter.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * 维度管理界面的当前信息：体系、维度、选中的成员及其所属数据集
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long model;

    private Long dimension;

    private Long member;

    private Long dataset;

    public DimManagerInfo() {
    }

    public DimManagerInfo(Long model, Long dimension, Long member) {
        this.model = model;
        this.dimension = dimension;
        this.member = member;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    /** 选中的成员 */
    public Long getMember() {
        return member;
    }

    public void setMember(Long member) {
        this.member = member;
    }

    /** 选中成员所属数据集（科目），0 或 null 为公共 */
    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }
}
