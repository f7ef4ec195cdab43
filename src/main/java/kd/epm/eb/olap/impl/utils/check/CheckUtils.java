/*
 * Holds one fact-table record as an immutable value made only through the static factory: the
 * table name, the partition count and the key.
 */
package kd.epm.eb.olap.impl.utils.check;

/**
 * 旧 OLAP 存储的检查工具：事实表信息（t_eb_cubemanager 的一行）
 */
public final class CheckUtils {

    private CheckUtils() {
    }

    /**
     * 事实表信息：事实表名（ftable）、分区数（fpartition）、键（fkey，数据集id + "_" + ...）
     */
    public static class FactTableInfo {

        private final String tableKey;

        private final int partition;

        private final String key;

        private FactTableInfo(String tableKey, int partition, String key) {
            this.tableKey = tableKey;
            this.partition = partition;
            this.key = key;
        }

        /** @param partition 分区数，为空时 1 */
        public static FactTableInfo of(String table, Integer partition, String key) {
            // A null partition count becomes 1 before unboxing, so it never throws here. For
            // example, of("t", null, "k") gives partition 1 and of("t", 4, "k") gives 4.
            return new FactTableInfo(table, partition == null ? 1 : partition, key);
        }

        /** 事实表名，分区表名由它加分区号得到 */
        public String getTableKey() {
            return tableKey;
        }

        /** 分区数 */
        public int getPartition() {
            return partition;
        }

        public String getKey() {
            return key;
        }
    }
}
