package kd.epm.eb.service.sync;

/**
 * 预算数据同步微服务（EB 体系，数据存入体系的立方体）
 */
public interface SyncBudgetDataMSService {

    /**
     * 同步预算数
     * @param json {modelNumber, increment, data: [{维度编码: 成员编码, ..., value}]}
     * @return MsResult 的 JSON，失败时 data 为错误列表
     */
    String syncData(String json);

    /** 同步实际数（数据类型 Actual、变动类型 Execute），参数同 syncData */
    String syncActualData(String json);

    /**
     * 体系的维度及其成员
     * @param json {modelNumber}
     * @return {"dimensions": [DimensionResponse]} 的 JSON
     */
    String getDimensionInfo(String json);
}
