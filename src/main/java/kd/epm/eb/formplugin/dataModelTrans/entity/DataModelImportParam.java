/*
 * Carries one model import's settings into DataModelImportMain.doSave: cover, import type and
 * import mode are fixed by the constructor, while the model ids, data source, export JSON and
 * batch size are set afterwards. doSave rejects any import type other than IMPORT_TYPE_MODEL and
 * needs the JSON to hold the model and dimension sections.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

/**
 * 体系导入参数
 */
public class DataModelImportParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 导入类型：体系（维度与成员） */
    public static final String IMPORT_TYPE_MODEL = "1";

    /** 覆盖：先清除目标体系已有的维度和成员；否则只加入目标体系没有的维度和成员（按编码） */
    private final boolean cover;

    /** 导入类型，见 IMPORT_TYPE_MODEL */
    private final String importType;

    /** 导入方式 */
    private final ImportModelTypeEnum modelType;

    /** 导出数据中的源体系id */
    private long fromModelID;

    /** 目标体系id */
    private long toModelID;

    /** 目标体系的数据源id */
    private long datasourceId;

    /** 导出的全部数据（体系导出的 JSON） */
    private JSONObject jsonAllObject;

    /** 批量写入的行数 */
    private int sqlBatch = 1000;

    public DataModelImportParam(boolean cover, String importType, ImportModelTypeEnum modelType) {
        this.cover = cover;
        this.importType = importType;
        this.modelType = modelType;
    }

    public boolean isCover() {
        return cover;
    }

    public String getImportType() {
        return importType;
    }

    public ImportModelTypeEnum getModelType() {
        return modelType;
    }

    public long getFromModelID() {
        return fromModelID;
    }

    /**
     * 0 makes the import take the first model row in the JSON; a nonzero id picks the row with
     * that FID, falling back to the first when none matches.
     */
    public void setFromModelID(long fromModelID) {
        this.fromModelID = fromModelID;
    }

    public long getToModelID() {
        return toModelID;
    }

    public void setToModelID(long toModelID) {
        this.toModelID = toModelID;
    }

    public long getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public JSONObject getJsonAllObject() {
        return jsonAllObject;
    }

    public void setJsonAllObject(JSONObject jsonAllObject) {
        this.jsonAllObject = jsonAllObject;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    /**
     * Read only by the batched inserts: zero or negative falls back to 1000 rows per batch.
     */
    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }
}
