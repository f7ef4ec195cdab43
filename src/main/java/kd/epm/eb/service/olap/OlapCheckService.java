/*
 * All operations are keyed by cube id and narrowed by dataset, dimension, view or version ids.
 * They come in check, checkDelete and delete forms. Every method returns void, so a failure can
 * surface only as an exception.
 */
package kd.epm.eb.service.olap;

/**
 * 微服务：校验并同步底座引擎中的模型、维度、数据集与视图
 */
public interface OlapCheckService {

    void checkCube(Long cubeId);

    void checkCube(Long cubeId, Long datasetId);

    /**
     * The overloads grow by one narrowing argument each: cube, then dataset, then version ids.
     */
    void checkCube(Long cubeId, Long datasetId, Long[] versionIds);

    void checkDeleteCube(Long cubeId);

    void checkDimension(Long cubeId, Long[] dimensionIds);

    void checkDimension(Long cubeId, Long dimensionId, Long viewId);

    void checkDimension(Long cubeId, Long datasetId, Long dimensionId, Long viewId);

    void checkDeleteDimension(Long cubeId, Long datasetId, Long dimensionId);

    void deleteCube(Long cubeId);

    void checkBusModel(Long cubeId, Long busModelId);

    void checkDataset(Long cubeId, Long datasetId);

    void checkDeleteDataset(Long cubeId, Long datasetId);

    void deleteDataset(Long cubeId, Long datasetId);

    void checkView(Long cubeId, Long dimensionId, Long viewId);

    void checkDeleteView(Long cubeId, Long dimensionId, Long viewId);

    void deleteView(Long cubeId, Long dimensionId, Long viewId);
}
