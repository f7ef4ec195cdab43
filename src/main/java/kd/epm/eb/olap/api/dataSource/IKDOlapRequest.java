/*
 * Describes one read or write against a cube. fastjson deserializes it into KDOlapRequest through
 * the JSONType mapping. OlapServiceCaller reads the three ids to open the cube, defaults empty
 * dimensions and measures, and checks SAVE_BY_ADD in the properties.
 */
package kd.epm.eb.olap.api.dataSource;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONType;

import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * OLAP 请求：立方体（体系模型）、业务模型、数据集，维度、过滤、度量、单元格及属性
 */
@JSONType(mappingTo = kd.epm.eb.olap.impl.dataSource.KDOlapRequest.class)
public interface IKDOlapRequest {

    /** 立方体id = 体系模型id */
    Long getCubeId();

    Long getBusModelId();

    Long getDatasetId();

    /** 请求的维度编码；单元格成员与之同序。为空时取立方体的全部维度 */
    String[] getDimensions();

    /** 过滤：维度编码 -> 成员编码 */
    Map<String, Set<String>> getFilters();

    /** 度量；为空时取金额 */
    String[] getMeasures();

    /** 写入或取数的单元格 */
    List<IKDCell> getCells();

    KDProperties getProperties();

    /** 请求的数据设置：使用的维度、维度信息、模型缓存 */
    kd.epm.eb.olap.impl.data.KDOlapData getOlapData();
}
