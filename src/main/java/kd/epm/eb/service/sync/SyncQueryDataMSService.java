package kd.epm.eb.service.sync;

/**
 * 数据查询微服务：按维度成员读立方体的数据
 */
public interface SyncQueryDataMSService {

    /**
     * 查询数据
     * @param json {modelNumber, datasetNumber（数据中心体系必填）, dimensions（返回的维度，默认立方体全部维度）,
     *             filter: {维度编码: [成员编码]}}
     * @return MsResult 的 JSON，data 为单元格列表 [{维度编码: 成员编码, ..., value}]
     */
    String query(String json);
}
