/*
 * Builds an IKDOlapRequest from the cube, business model and dataset ids. Cells are added only
 * when a collection is given, so a null collection yields a request with no cells rather than an
 * error.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.Collection;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;

/**
 * OLAP 请求的构建
 */
public final class KDOlapRequestUtils {

    private KDOlapRequestUtils() {
    }

    /**
     * 写入单元格的请求：立方体（体系模型）、业务模型、数据集与单元格；单元格的维度由 getOlapData().setUseDimension 给出
     */
    public static IKDOlapRequest of(Long cubeId, Long busModelId, Long datasetId, Collection<? extends IKDCell> cells) {
        KDOlapRequest request = new KDOlapRequest(cubeId, busModelId, datasetId);
        if (cells != null) {
            request.addCells(cells);
        }
        return request;
    }
}
