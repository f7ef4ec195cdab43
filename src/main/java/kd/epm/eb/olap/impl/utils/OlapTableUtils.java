package kd.epm.eb.olap.impl.utils;

/**
 * 旧 OLAP 存储的表名：事实表分区表、文本数据表
 */
public final class OlapTableUtils {

    private OlapTableUtils() {
    }

    /**
     * 事实表的一个分区表：事实表名 + "_" + 分区号（如 000）
     * @param tableKey 事实表名（t_eb_cubemanager.ftable）
     * @param partition 分区号
     */
    public static String getFactTableName(String tableKey, String partition) {
        // Example: tableKey t_fact and partition 000 give t_fact_000.
        return tableKey + "_" + partition;
    }

    /** 数据集的文本（非数值）数据表 */
    public static String getOtherTableName(Long datasetId) {
        // A null id gives t_eb_otherdata_null through string concatenation.
        return "t_eb_otherdata_" + datasetId;
    }
}
