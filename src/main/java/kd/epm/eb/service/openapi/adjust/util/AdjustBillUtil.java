/*
 * Resolves, for the adjustment and transfer bill OpenAPI, which bill entity a model uses, checks
 * the current user's function permission on that entity, and maps a model's non-preset dimensions
 * onto the entry fields customdim1 to customdim6. getReportType reads the model's report type from
 * the model cache, and getPageEntityName tests isEb before isBgm. Every custom-dimension map is
 * built by toCustomDimMap, which numbers dimensions in cache order. getCustomDimsByDataset then
 * narrows an existing map without renumbering, so a dimension keeps the same entry field across
 * datasets.
 */
package kd.epm.eb.service.openapi.adjust.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 调整调剂单 OpenAPI 工具：体系类型、单据实体、功能权限、单据分录上的自定义维度
 */
public final class AdjustBillUtil {

    /** 分录上自定义维度字段前缀：customdim1 ~ customdim6 */
    public static final String CUSTOM_DIM_KEY = "customdim";

    /** 分录上最多的自定义维度数 */
    public static final int MAX_CUSTOM_DIM = 6;

    private AdjustBillUtil() {
    }

    /** 是否费用预算（EB）体系 */
    public static boolean isEb(Long modelId) {
        return ApplicationTypeEnum.EB.getIndex().equals(getReportType(modelId));
    }

    /** 是否全面预算（BGM / BGMD）体系：单据须指定业务模型 */
    public static boolean isBgm(Long modelId) {
        String reportType = getReportType(modelId);
        // Both the BGM and BGMD report types count as this kind of model.
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType) || ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }

    private static String getReportType(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
    }

    /**
     * 单据实体：billType 1 为调整单，2 为调剂单；费用预算体系为 eb_adjustbill / eb_adjpstbill，
     * 全面预算体系为 bgm_adjustbill / bgm_adjpstbill，其他（单业务模型）体系为 eb_adjustbill_nbg / eb_adjpstbill_nbg
     */
    public static String getPageEntityName(Long modelId, int billType) {
        // Any billType other than 2 is treated as an adjustment bill; for example, an EB model
        // with billType 2 gives eb_adjpstbill, and with billType 1 or 0 gives eb_adjustbill.
        String bill = billType == 2 ? "adjpstbill" : "adjustbill";
        // The EB test comes first, and a model that is neither EB nor BGM/BGMD gets the _nbg
        // entity.
        if (isEb(modelId)) {
            return "eb_" + bill;
        }
        if (isBgm(modelId)) {
            return "bgm_" + bill;
        }
        return "eb_" + bill + "_nbg";
    }

    /**
     * 功能权限校验：体系管理员有全部权限；否则须有用户在该体系（权限记录的组织为体系）下该实体该权限项的授权
     *
     * @param permItemId 权限项（查询、新增、修改等）
     */
    public static void checkPermission(Long modelId, String entityName, String permItemId) {
        // A model found in this list is granted at once, without running the permission query.
        if (MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            return;
        }
        // The org column is compared with the model id, and a detail row whose enable flag is null
        // or any value other than '0' counts as enabled.
        String sql = "select 1 from t_perm_userperm u inner join t_perm_userpermdetail d on d.fid = u.fid"
                + " where u.fuserid = ? and u.forgid = ? and d.fentitytypeid = ? and d.fpermitemid = ?"
                + " and (d.fenable is null or d.fenable <> '0')";
        // One matching row is enough, and try-with-resources closes the DataSet before the
        // exception below is thrown.
        try (DataSet ds = DB.queryDataSet("AdjustBillUtil.checkPermission", BgBaseConstant.epm, sql,
                new Object[]{UserUtils.getUserId(), modelId, entityName, permItemId})) {
            if (ds.hasNext()) {
                return;
            }
        }
        // Reached only when no enabled grant row exists; the message carries the entity name and
        // the permission item.
        throw new KDBizException(ResManager.loadResFormat("没有单据%1的操作权限（%2）", "AdjustBillUtil_0", "epm-eb-formplugin",
                entityName, permItemId));
    }

    /** 体系的自定义维度（非预置维度，按维度顺序，至多 6 个）：分录字段 customdim{i} -> 维度 */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        return toCustomDimMap(ModelCacheContext.getOrCreate(modelId).getDimensionList(), null);
    }

    /** 业务模型（其全部数据集）的自定义维度（按维度顺序，至多 6 个）：分录字段 customdim{i} -> 维度 */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Collects the union of dimension numbers across all datasets of the business model; if it
        // has no datasets the set stays empty, so the resulting map is empty.
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);
        java.util.Set<String> used = new java.util.HashSet<>(16);
        for (Long datasetId : datasetIds) {
            for (String number : modelCache.getDimensionNums(datasetId)) {
                used.add(number);
            }
        }
        return toCustomDimMap(modelCache.getDimensionList(), used);
    }

    /** 数据集具有的那部分自定义维度（键不变，即分录字段不变） */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDimMap) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        // A null or empty input map gives an empty result without reading the model cache.
        if (customDimMap == null || customDimMap.isEmpty()) {
            return result;
        }
        java.util.Set<String> datasetDims = new java.util.HashSet<>(java.util.Arrays.asList(
                ModelCacheContext.getOrCreate(modelId).getDimensionNums(datasetId)));
        for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
            // Keys are kept as they are, so if only customdim1 and customdim3 match, the result
            // has those two keys and no customdim2.
            if (datasetDims.contains(entry.getValue().getNumber())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * A null only set means no filtering, while an empty set filters out every dimension.
     */
    private static Map<String, Dimension> toCustomDimMap(List<Dimension> dimensions, java.util.Set<String> only) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        int index = 1;
        for (Dimension dimension : dimensions) {
            // Skipped dimensions consume no index, so numbering stays dense: for [preset, A,
            // preset, B] the result is customdim1=A and customdim2=B.
            if (dimension.isPreset() || (only != null && !only.contains(dimension.getNumber()))) {
                continue;
            }
            // After six custom dimensions the loop stops, so a seventh and any later ones get no
            // entry field.
            if (index > MAX_CUSTOM_DIM) {
                break;
            }
            result.put(CUSTOM_DIM_KEY + index, dimension);
            index++;
        }
        return result;
    }
}
