/*
 * Queries a business model's datasets and the view chosen for each dimension. A singleton serves
 * the instance methods, and a static overload returns views keyed by dimension number.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 业务模型（t_eb_businessmodel）相关查询
 */
public final class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    private BusinessModelServiceHelper() {
    }

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 业务模型的数据集 id（t_eb_dataset.fbizmodelid） */
    public List<Long> queryDataSetIds(Long bizModelId) {
        List<Long> ids = new ArrayList<>(8);
        // Sorted by fid, so ids come back ascending; an unknown business model yields an empty
        // list.
        try (DataSet ds = DB.queryDataSet("BusinessModelServiceHelper.queryDataSetIds", BgBaseConstant.epm,
                "select fid from t_eb_dataset where fbizmodelid = ? order by fid", new Object[]{bizModelId})) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    /**
     * 业务模型中这些维度使用的视图（t_eb_viewentry）
     *
     * @return key = 维度 id，value = 视图 id（未指定视图的维度为 0）
     */
    public Map<Long, Long> getViewIds(Long bizModelId, Set<Long> dimIds) {
        Map<Long, Long> viewIds = new HashMap<>(16);
        // Pre-filling with 0 gives every requested dimension an entry even without a view row,
        // e.g. dimIds {10, 11} with a row only for 10 gives {10: its view, 11: 0}.
        for (Long dimId : dimIds) {
            viewIds.put(dimId, 0L);
        }
        try (DataSet ds = DB.queryDataSet("BusinessModelServiceHelper.getViewIds", BgBaseConstant.epm,
                "select fdimensionid, fviewid from t_eb_viewentry where fid = ?", new Object[]{bizModelId})) {
            for (Row row : ds) {
                Long dimId = row.getLong("fdimensionid");
                // Rows for dimensions outside dimIds are dropped; a dimension with several rows
                // keeps the last one read.
                if (dimIds.contains(dimId)) {
                    Long viewId = row.getLong("fviewid");
                    // A null fviewid is stored as 0, matching the pre-filled default.
                    viewIds.put(dimId, viewId == null ? 0L : viewId);
                }
            }
        }
        return viewIds;
    }

    /**
     * 业务模型各维度使用的视图（t_eb_viewentry）
     *
     * @param bizModelId 业务模型 id
     * @param onlyView   true 时跳过未指定视图（fviewid = 0）的维度
     * @return key = 维度编码，value = 视图 id
     */
    public static Map<String, Long> getViewIds(Long bizModelId, boolean onlyView) {
        Map<String, Long> viewIds = new HashMap<>(16);
        String sql = "select d.fnumber, v.fviewid from t_eb_viewentry v inner join t_eb_dimension d on v.fdimensionid = d.fid where v.fid = ?";
        try (DataSet ds = DB.queryDataSet("BusinessModelServiceHelper.getViewIds", BgBaseConstant.epm, sql, new Object[]{bizModelId})) {
            for (Row row : ds) {
                Long viewId = row.getLong("fviewid");
                // With onlyView a null or 0 view is skipped; without it such rows are stored as
                // read, so a value may be null or 0.
                if (onlyView && (viewId == null || viewId == 0L)) {
                    continue;
                }
                // Keyed by dimension number; two rows with the same number keep the last one read.
                viewIds.put(row.getString("fnumber"), viewId);
            }
        }
        return viewIds;
    }
}
