/*
 * One cube coordinate with its value; fastjson maps this interface to KDCell when deserializing.
 */
package kd.epm.eb.olap.api.metadata;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 立方体单元格：各维度成员编码（与请求的维度同序）及其值
 */
@JSONType(mappingTo = kd.epm.eb.olap.impl.metadata.KDCell.class)
public interface IKDCell {

    /** 成员编码，按请求维度的顺序 */
    String[] getMembers();

    Object getValue();

    void setValue(Object value);
}
