/*
 * A mutable description of one table's rows for an upgrade. Both lists are stored as given,
 * without copies, so later changes by the caller show through.
 */
package kd.epm.eb.common.crosslibupdate;

import java.util.List;

/**
 * 一张表的升级数据：表名、主键字段（默认 FID）、字段列表及每行的字段值（顺序与字段列表一致）
 */
public class UpgradeTableInfo {

    private String tableName;

    /**
     * Stays FID until setPkField is called with another column name.
     */
    private String pkField = "FID";

    private List<String> upgradeFields;

    private List<Object[]> upgradeParams;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPkField() {
        return pkField;
    }

    public void setPkField(String pkField) {
        this.pkField = pkField;
    }

    public List<String> getUpgradeFields() {
        return upgradeFields;
    }

    public void setUpgradeFields(List<String> upgradeFields) {
        this.upgradeFields = upgradeFields;
    }

    public List<Object[]> getUpgradeParams() {
        return upgradeParams;
    }

    public void setUpgradeParams(List<Object[]> upgradeParams) {
        this.upgradeParams = upgradeParams;
    }
}
