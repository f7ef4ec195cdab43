/*
 * Describes a dataset by id, number and an optional owning model id, all fixed at construction.
 * Its dimension list is not stored: it is read on each call from the owning model's cache in
 * ModelCacheContext, which loads that model on first use.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 数据集缓存：id、编码与所属模型。BGMD 模型一个数据集一个立方体，立方体编码为数据集编码。
 */
public class Dataset extends BaseCache {

    private final Long modelId;

    public Dataset(Long id, String number) {
        this(id, number, null);
    }

    public Dataset(Long id, String number, Long modelId) {
        super(id, number);
        this.modelId = modelId;
    }

    /** 由数据集行（eb_dataset 的数据或查询结果）构建：id、number，所属模型取 model 或 model_id */
    public static Dataset of(DynamicObject datasetRow) {
        if (datasetRow == null) {
            return null;
        }
        // The owner is read under "model" and, when that gives null, under "model_id", so rows of
        // either shape carry the model id.
        Long modelId = Model.readId(datasetRow, "model");
        if (modelId == null) {
            modelId = Model.readId(datasetRow, "model_id");
        }
        return new Dataset(Model.readId(datasetRow, "id"), datasetRow.getString("number"), modelId);
    }

    /** 所属模型 id，未知时为 null */
    public Long getModelId() {
        return modelId;
    }

    /** 数据集的维度（按维度顺序，取自所属模型的缓存）；所属模型未知时为空列表 */
    public List<Dimension> getDimensions() {
        // A model id of 0 counts as unknown as well, so no cache lookup is made for it.
        if (modelId == null || modelId == 0L) {
            return new ArrayList<>(0);
        }
        // The dimensions come from the dataset-to-dimension map that ModelCacheHelper built, in
        // dimension order.
        return ModelCacheContext.getOrCreate(modelId).getDimensionList(getId());
    }

    @Override
    public String toString() {
        return "Dataset[" + getId() + ", " + getNumber() + "]";
    }
}
