/*
 * Holds the model id, dataset id and per-dimension filters for a dataset-cube query. A null filter
 * map becomes an empty LinkedHashMap, so getFilters never returns null.
 */
package kd.epm.eb.olap.service.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 数据集立方体的查询请求：模型、数据集，各维度的成员过滤（过滤的维度即查询的维度）
 */
public class QueryRequest {

    private final Long modelId;

    private final Long datasetId;

    private final Map<String, Set<String>> filters;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> filters) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        // A non-null map is kept as passed, so later changes by the caller show through.
        this.filters = filters == null ? new LinkedHashMap<>() : filters;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /** 维度编码 -> 成员编码 */
    public Map<String, Set<String>> getFilters() {
        return filters;
    }
}
