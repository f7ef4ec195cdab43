/*
 * Carries the parameters of one version-copy call as a plain serializable bean: the model and
 * business model codes, the source and target version codes, and lists of period, data type and
 * entity codes. Callers fill it through the setters and pass it to copyExecute of
 * VersionCopyApiService. It holds no logic beyond field access and a text form.
 */
package kd.epm.eb.service.versioncopy;

import java.io.Serializable;
import java.util.List;

/**
 * 调用版本拷贝请求参数
 */
public class VersionCopyExecuteRequestEntry implements Serializable {
    /**
     * A fixed serial version id; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 模型编码
     */
    private String modelNumber;

    /**
     * 业务模型编码
     */
    private String businessModelNumber;

    /**
     * 期间编码
     */
    private List<String> priodNumbers;

    /**
     * 数据类型编码
     */
    private List<String> datatypeNumbers;

    /**
     * 源版本
     */
    private String srcVersion;

    /**
     * 目标版本
     */
    private String targetVersion;

    /**
     * 实体
     */
    private List<String> entityNumbers;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBusinessModelNumber() {
        return businessModelNumber;
    }

    public void setBusinessModelNumber(String businessModelNumber) {
        this.businessModelNumber = businessModelNumber;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes are seen here. The
     * other list getters and setters work the same way.
     */
    public List<String> getPriodNumbers() {
        return priodNumbers;
    }

    public void setPriodNumbers(List<String> priodNumbers) {
        this.priodNumbers = priodNumbers;
    }

    public List<String> getDatatypeNumbers() {
        return datatypeNumbers;
    }

    public void setDatatypeNumbers(List<String> datatypeNumbers) {
        this.datatypeNumbers = datatypeNumbers;
    }

    public String getSrcVersion() {
        return srcVersion;
    }

    public void setSrcVersion(String srcVersion) {
        this.srcVersion = srcVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public List<String> getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(List<String> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    @Override
    public String toString() {
        // Builds a readable text of every field. String fields are wrapped in single quotes, lists
        // print through their own toString, and null fields print as null.
        return "VersionCopyExecuteRequestEntry{" +
                "modelNumber='" + modelNumber + '\'' +
                ", businessModelNumber='" + businessModelNumber + '\'' +
                ", priodNumbers=" + priodNumbers +
                ", datatypeNumbers=" + datatypeNumbers +
                ", srcVersion='" + srcVersion + '\'' +
                ", targetVersion='" + targetVersion + '\'' +
                ", entityNumbers=" + entityNumbers +
                '}';
    }
}
