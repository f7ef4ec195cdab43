/*
 * Shared helpers for the sync services. They parse the JSON request into a map, read required,
 * optional and list parameters, resolve model and dataset records by number or id, and write cells
 * to a cube. Every lookup or parse failure is raised as a KDBizException with a localized message,
 * so callers let it propagate as the request's error. The instance is a singleton, but the
 * constructor is protected, so subclasses can be made.
 */
package kd.epm.eb.business.apiservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * 同步与数据集成服务的公共部分：解析参数，按编码取体系、数据集
 */
public class SyncCommonService {

    private static final SyncCommonService INSTANCE = new SyncCommonService();

    /**
     * These fields are read by every model lookup, and getModel builds the cached Model from them.
     */
    private static final String MODEL_FIELDS = "id,number,name,shownumber,reporttype";

    public static SyncCommonService getInstance() {
        return INSTANCE;
    }

    protected SyncCommonService() {
    }

    /** 参数 JSON 对象；为空或不是对象时报错 */
    public Map<String, Object> parseParam(String json) {
        if (json == null || json.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-business"));
        }
        // An array or scalar JSON value is rejected, so callers always get a key-value map.
        Object value = JSON.parse(json);
        if (!(value instanceof JSONObject)) {
            throw new KDBizException(ResManager.loadResFormat("参数应为 JSON 对象：%1", "SyncCommonService_0", "epm-eb-business", json));
        }
        return (JSONObject) value;
    }

    /** 必填的文本参数 */
    public String getRequired(Map<String, Object> param, String key) {
        Object value = param.get(key);
        // A whitespace-only value counts as missing, and the returned value is trimmed.
        if (value == null || value.toString().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", key));
        }
        return value.toString().trim();
    }

    /** 可选的文本参数，没有时为 null */
    public String getOptional(Map<String, Object> param, String key) {
        Object value = param.get(key);
        // This applies the same trimming as getRequired but returns null instead of throwing.
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    /** 列表参数（没有时为空列表） */
    public List<Object> getList(Map<String, Object> param, String key) {
        Object value = param.get(key);
        if (value == null) {
            return new ArrayList<>(0);
        }
        if (!(value instanceof Collection)) {
            throw new KDBizException(ResManager.loadResFormat("参数%1应为列表。", "SyncCommonService_1", "epm-eb-business", key));
        }
        // The result is a new list copied from the collection; a scalar value, such as a string,
        // is rejected.
        return new ArrayList<>((Collection<?>) value);
    }

    /** 按编码取体系（显示编码，其次编码），不存在时报错 */
    public DynamicObject getModelObj(String modelNumber) {
        if (modelNumber == null || modelNumber.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "AbstractImpl_0", "epm-eb-business", "modelNumber"));
        }
        // shownumber is tried first and number second, so a match on shownumber wins over a
        // different model whose number matches.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", MODEL_FIELDS, new QFilter("shownumber", "=", modelNumber).toArray());
        if (model == null) {
            model = QueryServiceHelper.queryOne("epm_model", MODEL_FIELDS, new QFilter("number", "=", modelNumber).toArray());
        }
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "AbstractImpl_1", "epm-eb-business", modelNumber));
        }
        return model;
    }

    /** 体系（缓存对象） */
    public Model getModel(String modelNumber) {
        return Model.of(getModelObj(modelNumber));
    }

    /** 按编码取体系的数据集，不存在时报错 */
    public Dataset getDataset(Long modelId, String datasetNumber) {
        // The number is matched only within the given model, so a dataset with the same number in
        // another model is not found.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number,name,model",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", datasetNumber)});
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1不存在。", "AbstractImpl_2", "epm-eb-business", datasetNumber));
        }
        return new Dataset(dataset.getLong("id"), dataset.getString("number"), modelId);
    }

    /** 体系的立方体（EB 体系的数据所在）：以体系为数据集 */
    public Dataset getModelCube(Model model) {
        // The model cube is represented as a Dataset whose id and number are the model's own.
        return new Dataset(model.getId(), model.getNumber(), model.getId());
    }

    /** 覆盖保存单元格：keys 为各单元格按 dims 顺序的成员，values 为其值（null 清除该单元格） */
    public void saveCells(Model model, Dataset cube, String[] dims, List<String[]> keys, List<BigDecimal> values) {
        // Cells are added in list order with keys[i] paired with values[i], and the saver is
        // closed in finally even if an add throws.
        IShrekSave saver = ShrekOlapServiceHelper.saveData(model, cube, dims, null);
        try {
            for (int i = 0; i < keys.size(); i++) {
                saver.add(keys.get(i), values.get(i));
            }
        } finally {
            saver.close();
        }
    }

    /** 按 id 取数据集 */
    public Dataset getDatasetById(Long modelId, long datasetId) {
        // Unlike getDataset, this lookup filters only by id; modelId is only copied into the
        // result.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number,name,model",
                new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1不存在。", "AbstractImpl_2", "epm-eb-business", datasetId));
        }
        return new Dataset(dataset.getLong("id"), dataset.getString("number"), modelId);
    }
}
