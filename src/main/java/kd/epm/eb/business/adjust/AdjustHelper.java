/*
 * Static helpers for adjustment bills. They look up the dataset of an account member, build the
 * custom-dimension rows shown on a bill, and narrow those rows to the dimensions a dataset has.
 * buildCustomDimInfo produces rows keyed id, number, name, controlkey and fieldkey.
 * getRowCustomDimInfo then filters such rows by matching each row's "number" against the dataset's
 * dimension numbers from the model cache, so its input is normally the output of
 * buildCustomDimInfo.
 */
package kd.epm.eb.business.adjust;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * 调整单公共方法：科目所属数据集、单据上的自定义维度信息
 */
public final class AdjustHelper {

    /** 自定义维度信息中控件标识的前缀：adjcustomdim{i} 对应分录字段 customdim{i} */
    public static final String CONTROL_KEY = "adjcustomdim";

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private AdjustHelper() {
    }

    /** 科目成员所属的数据集 id（epm_accountmembertree.dataset），科目不存在或无数据集时为 0 */
    public static Long getDatasetId(Long accountId) {
        // Both null and 0 mean "no account" and return before any query runs.
        if (accountId == null || accountId == 0L) {
            return 0L;
        }
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "id,dataset",
                new QFilter("id", "=", accountId).toArray());
        // queryOne gives null when no member has this id, which also yields 0.
        return account == null ? 0L : account.getLong("dataset");
    }

    /**
     * 单据上的自定义维度：费用预算体系为体系的自定义维度，其他体系为业务模型（全部数据集）的自定义维度；按维度顺序，至多 6 个。
     * 每行：id（维度 id）、number、name、controlkey（adjcustomdim{i}）、fieldkey（分录字段 customdim{i}）
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        // The model-level dimensions are used when the model passes isEb, or when no business
        // model is given (null or 0); otherwise the business model's dimensions are used. The
        // iteration order of the returned map decides the order of the rows.
        Map<String, Dimension> customDims = AdjustBillUtil.isEb(modelId) || bizModelId == null || bizModelId == 0L
                ? AdjustBillUtil.getCustomDimsByModel(modelId)
                : AdjustBillUtil.getCustomDimsByBizModel(modelId, bizModelId);
        DynamicInfoCollection infos = new DynamicInfoCollection();
        for (Map.Entry<String, Dimension> entry : customDims.entrySet()) {
            Dimension dimension = entry.getValue();
            Map<String, Object> info = new HashMap<>(8);
            info.put("id", dimension.getId());
            info.put("number", dimension.getNumber());
            info.put("name", dimension.getName());
            // The control key is the entry key with the CUSTOM_DIM_KEY prefix cut off, appended to
            // CONTROL_KEY; if that prefix is "customdim", key "customdim3" yields "adjcustomdim3".
            info.put("controlkey", CONTROL_KEY + entry.getKey().substring(AdjustBillUtil.CUSTOM_DIM_KEY.length()));
            info.put("fieldkey", entry.getKey());
            infos.add(info);
        }
        return infos;
    }

    /** 数据集具有的那部分自定义维度信息（行不变、顺序不变）；数据集为空或 0 时为全部 */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {
        DynamicInfoCollection result = new DynamicInfoCollection();
        // A null input gives an empty collection rather than null.
        if (customDims == null) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> datasetDims = new HashSet<>(16);
        // datasetDims is filled only for a real dataset; otherwise it stays empty and the filter
        // below lets every row through.
        if (datasetId != null && datasetId != 0L) {
            for (String number : modelCache.getDimensionNums(datasetId)) {
                datasetDims.add(number);
            }
        }
        for (Map<String, Object> info : customDims) {
            // Kept rows are the same map objects, in their original order.
            if (datasetId == null || datasetId == 0L || datasetDims.contains(String.valueOf(info.get("number")))) {
                result.add(info);
            }
        }
        return result;
    }
}
