/*
 * Immutable holder for the referenced parameter dimension numbers kept as one comma-separated
 * string.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

/**
 * 引用的维度编码串（逗号分隔）
 */
public class RefDimStrInfo {

    private final String refParamDims;

    public RefDimStrInfo(String refParamDims) {
        this.refParamDims = refParamDims;
    }

    public String getRefParamDims() {
        return refParamDims;
    }
}
