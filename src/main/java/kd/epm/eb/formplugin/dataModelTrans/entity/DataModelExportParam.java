/*
 * Serializable holder of one model export's options: model id, model number and output type, which
 * starts as OutputTypeEnum.DEFAULT. DataModelExportMain.getDataModelJson rejects a null or zero id
 * and shows the number only in its not-found message.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;

import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * 体系导出参数
 */
public class DataModelExportParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 体系id */
    private Long modelid;

    /** 体系编码 */
    private String modelNumber;

    /** 输出方式 */
    private OutputTypeEnum exportType = OutputTypeEnum.DEFAULT;

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public OutputTypeEnum getExportType() {
        return exportType;
    }

    public void setExportType(OutputTypeEnum exportType) {
        this.exportType = exportType;
    }
}
