/*
 * Two mutable sets of dimension numbers, one for those referenced as parameters and one for those
 * referenced by functions; the getters return the live sets, so callers fill them directly.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.HashSet;
import java.util.Set;

/**
 * 引用的维度编码集合：参数维度、函数维度
 */
public class RefDimColInfo {

    private final Set<String> refParamDims = new HashSet<>(16);

    private final Set<String> refFunctionDims = new HashSet<>(16);

    public Set<String> getRefParamDims() {
        return refParamDims;
    }

    public Set<String> getRefFunctionDims() {
        return refFunctionDims;
    }
}
