/*
 * Holds the model id, dataset id and cells to write. A null list becomes an empty ArrayList, so
 * getCells never returns null and OlapCommService.write returns at once for such a request.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * 数据集立方体的写入请求：模型、数据集及单元格
 */
public class SaveRequest {

    private final Long modelId;

    private final Long datasetId;

    private final List<BGCell> cells;

    public SaveRequest(Long modelId, Long datasetId, List<BGCell> cells) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.cells = cells == null ? new ArrayList<>() : cells;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<BGCell> getCells() {
        return cells;
    }
}
