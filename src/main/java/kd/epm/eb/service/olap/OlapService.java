/*
 * Saves, queries, reads and executes against a cube, mostly through an IKDOlapRequest. Lower-level
 * overloads take a raw SaveCommandInfo with a CellSet, or a SelectCommandInfo.
 */
package kd.epm.eb.service.olap;

import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 微服务：多维数据的保存与查询
 */
public interface OlapService {

    CubeDataResult save(IKDOlapRequest request);

    /**
     * The raw form names the cube, business model, dataset and modifier id explicitly instead of
     * reading them from a request.
     */
    CubeDataResult save(Long cubeId, SaveCommandInfo saveInfo, CellSet cellSets, Long modifierId, Long busModelId, Long datasetId);

    void saveByAdd(IKDOlapRequest request);

    List<IKDCell> query(IKDOlapRequest request);

    List<IKDCell> queryByRead(IKDOlapRequest request);

    Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo);

    List<IKDCell> get(IKDOlapRequest request);

    void execute(IKDOlapRequest request);

    /**
     * Deprecated; answers values keyed by MembersKey.
     */
    @Deprecated
    Map<MembersKey, Object[]> drill(IKDOlapRequest request);
}
