/*
 * Plain holder describing how one table is copied: source and target table names, the source field
 * list, a map of replaced fields, and a table pair with a field kept as partTable and partField.
 * Each value is stored as given and returned unchanged, with no checks.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.Map;

import kd.epm.eb.common.model.Pair;

public class EbModelMapping {

    /**
     * 源表名
     */
    private String sourceTable;
    /**
     * 目标表名
     */
    private String targetTable;

    /**
     * 源表字段
     */
    private String sourceFields;

    /**
     * 替换字段
     */
    private Map<String, String> replaceField;

    /**
     * Pair of table names stored and returned as given; nothing here reads its parts.
     */
    private Pair<String, String> partTable;

    private String partField;
    /**
     * 源表名
     */
    public String getSourceTable() {
        return sourceTable;
    }

    /**
     * 源表名
     */
    public void setSourceTable(String sourceTable) {
        this.sourceTable = sourceTable;
    }

    /**
     * 目标表名
     */
    public String getTargetTable() {
        return targetTable;
    }

    /**
     * 目标表名
     */
    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    /**
     * 源表字段
     */
    public String getSourceFields() {
        return sourceFields;
    }

    /**
     * 源表字段
     */
    public void setSourceFields(String sourceFields) {
        this.sourceFields = sourceFields;
    }

    /**
     * The map is kept by reference, so later changes to it by the caller show through
     * getReplaceField.
     */
    public void setReplaceField(Map<String, String> replaceField) {
        this.replaceField = replaceField;
    }

    public void setPartTable(Pair<String,String> partTable) {
        this.partTable = partTable;
    }

    public void setPartField(String partField) {
        this.partField = partField;
    }

    public Map<String, String> getReplaceField() {
        return replaceField;
    }

    public Pair<String, String> getPartTable() {
        return partTable;
    }

    public String getPartField() {
        return partField;
    }
}
