/*
 * Metadata lookups keyed by primitive long ids, answering string maps or a single string. The
 * connection information depends only on the dataset id.
 */
package kd.epm.eb.service.openapi;

import java.util.Map;

/**
 * 微服务：多维元数据（维度、成员）与多维连接信息
 */
public interface MPOlapService {

    Map<String, String> loadModuleAllDimensionMetas(long modelId, long datasetId);

    String loadModuleDimensionMeta(long modelId, String dimNumber);

    Map<String, String> loadDimensionMembers(long modelId, String dimensionEntityName, long dimId, long datasetId);

    Map<String, String> getOlapConnectionInformation(long datasetId);
}
