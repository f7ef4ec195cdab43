/*
 * Plain mutable holder with getter and setter pairs and no logic of its own. KDOlapRequest creates
 * one for each request and reads useDimension from it in getDimensions.
 */
package kd.epm.eb.olap.impl.data;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * OLAP 请求的数据设置：单元格使用的维度（请求未给维度时按此顺序）、维度信息、模型缓存
 */
public class KDOlapData {

    /**
     * KDOlapRequest.getDimensions returns this whenever the request's own dimensions are null or
     * empty. It stays null until set, and while null that fallback does not apply.
     */
    private String[] useDimension;

    private Map<String, Dimension> dimensionMap;

    private IModelCacheHelper modelCacheHelper;

    public String[] getUseDimension() {
        return useDimension;
    }

    public void setUseDimension(String[] useDimension) {
        this.useDimension = useDimension;
    }

    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }
}
