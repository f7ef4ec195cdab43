/*
 * Mutable holder for one control-model record. It keeps its own id, the ids of the model and
 * business model it belongs to, and the ids of its control dimensions. It also keeps a list of
 * string-keyed data-set descriptions and lists of ids grouped by string key under controlVersions.
 * Every field starts non-null, with the ids at 0L and the collections empty, but the setters store
 * whatever they are given, including null.
 */
package kd.epm.eb.service.execAnalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 控制模型对象
 */
class ControlBizModel {
    private Long pkId = 0L;
    private Long modelId = 0L;
    private Long bizModelId = 0L;
    private List<Long> controlDimIds = new ArrayList<>(16);

    private List<Map<String, String>> dataSetInfos = new ArrayList<>(16);
    private Map<String, List<Long>> controlVersions = new HashMap<>(16);

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * The getters return the live collections, so a caller that adds to or removes from them
     * changes this object directly.
     */
    public List<Long> getControlDimIds() {
        return controlDimIds;
    }

    public void setControlDimIds(List<Long> controlDimIds) {
        this.controlDimIds = controlDimIds;
    }

    public List<Map<String, String>> getDataSetInfos() {
        return dataSetInfos;
    }

    public void setDataSetInfos(List<Map<String, String>> dataSetInfos) {
        this.dataSetInfos = dataSetInfos;
    }

    public Map<String, List<Long>> getControlVersions() {
        return controlVersions;
    }

    public void setControlVersions(Map<String, List<Long>> controlVersions) {
        this.controlVersions = controlVersions;
    }
}
