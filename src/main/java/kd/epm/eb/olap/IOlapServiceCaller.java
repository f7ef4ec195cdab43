package kd.epm.eb.olap;

import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * 立方体数据的读写：立方体id = 体系模型id；EB 模型读写模型立方体，其它模型读写数据集立方体
 */
public interface IOlapServiceCaller {

    /** 写入请求的单元格（覆盖） */
    CubeDataResult save(IKDOlapRequest request);

    /** 按保存命令写入单元格集（覆盖） */
    CubeDataResult save(Long cubeId, SaveCommandInfo saveInfo, CellSet cellSets, Long modifierId, Long busModelId, Long datasetId);

    /** 写入请求的单元格（在原值上累加） */
    void saveByAdd(IKDOlapRequest request);

    /** 按请求的维度、过滤、度量查询有数据的单元格 */
    List<IKDCell> query(IKDOlapRequest request);

    /** 按查询命令查询：dimensions、measures、rows（成员 + 度量值） */
    Map<String, Object> query(Long cubeId, Long busModelId, Long datasetId, SelectCommandInfo queryInfo);

    /** 取请求单元格（坐标）的值，没有数据的值为 null */
    List<IKDCell> get(IKDOlapRequest request);

    /** 执行请求：写入请求的单元格（属性 SAVE_BY_ADD 为真时累加） */
    void execute(IKDOlapRequest request);

    /** 维度成员（id）在模型的立方体中是否有数据（含其下级的数据） */
    boolean existData(Long modelId, String dimNumber, java.util.Set<Long> memberIds);
}
