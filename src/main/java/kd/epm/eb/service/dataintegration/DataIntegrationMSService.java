package kd.epm.eb.service.dataintegration;

/**
 * 数据集成微服务
 */
public interface DataIntegrationMSService {

    /**
     * 执行输入集成（把外部数据集成到体系）
     * @param paramStr {modelNumber, number（集成编码）, queryModel, executeQueryNumber, executeCriteria, deleteOldData}
     * @return MsResult 的 JSON
     */
    String executeInTask(String paramStr);
}
