package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 业务模型（t_eb_businessmodel）相关查询
 */
public final class BusinessModelServiceHelper {

    private BusinessModelServiceHelper() {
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
                if (onlyView && (viewId == null || viewId == 0L)) {
                    continue;
                }
                viewIds.put(row.getString("fnumber"), viewId);
            }
        }
        return viewIds;
    }
}
