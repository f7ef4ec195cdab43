/*
 * Declares cube lifecycle operations keyed by the model id that serves as cube id, at the levels
 * of model, business model, dataset, dimension, view and member. Going by the documented methods,
 * check operations synchronize structure into the cube, checkDelete operations refuse a removal
 * while affected data exists, and delete operations perform the removal.
 */
package kd.epm.eb.olap.api.dataSource;

/**
 * 立方体管理：按体系模型（cubeId = 模型id）同步、校验、删除立方体及其维度、成员、视图
 */
public interface IKDCubeManager {

    /** 同步模型的立方体（datasetId 不为空时只同步该数据集的立方体） */
    void checkCube(Long cubeId, Long datasetId);

    /** 同步模型的立方体，版本维只同步给定的版本 */
    void checkCube(Long cubeId, Long[] versionIds);

    /** 立方体有数据时不允许删除 */
    void checkDeleteCube(Long cubeId);

    /** 同步维度的成员 */
    void checkDimension(Long cubeId, Long[] dimensionIds);

    void checkDimension(Long cubeId, Long dimensionId, Long viewId);

    void checkDimension(Long cubeId, Long datasetId, Long dimensionId, Long viewId);

    /** 维度在立方体中有数据时不允许删除 */
    void checkDeleteDimension(Long cubeId, Long datasetId, Long dimensionId);

    /** 删除模型的全部立方体 */
    void deleteCube(Long cubeId);

    /** 同步业务模型下各数据集的立方体 */
    void checkBusModel(Long cubeId, Long busModelId);

    void checkDataset(Long cubeId, Long datasetId);

    void checkDeleteDataset(Long cubeId, Long datasetId);

    void deleteDataset(Long cubeId, Long datasetId);

    /** 把视图的成员补充到立方体 */
    void checkView(Long cubeId, Long dimensionId, Long viewId);

    /** 视图独有的成员有数据时不允许删除视图 */
    void checkDeleteView(Long cubeId, Long dimensionId, Long viewId);

    /** 从立方体删除视图独有的成员 */
    void deleteView(Long cubeId, Long dimensionId, Long viewId);

    /** 成员有数据时拒绝 */
    void checkMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);

    /** 成员有数据时不允许删除 */
    void checkDeleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);

    /** 从立方体删除成员（及其下级） */
    void deleteMember(Long cubeId, Long dimensionId, Long viewId, Long[] memberIds);
}
