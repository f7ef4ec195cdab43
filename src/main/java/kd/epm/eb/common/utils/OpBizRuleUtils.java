/*
 * Reports, as JSON, the operations a bill type is registered for in budget control processes.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 单据操作的预算业务规则
 */
public final class OpBizRuleUtils {

    private OpBizRuleUtils() {
    }

    /**
     * 单据在控制过程中登记的操作：JSON 数组，每项 operation（操作标识）、action（occupation 占用 / execute 执行）、
     * model、businessModel（id）；未登记时为空数组
     */
    public static String checkOperation(String entityNumber) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Joins control processes to their entries and to the bill structure, matching the bill by
        // its number; entries come out in entry-id order.
        String sql = "select e.foperation, e.factiontype, p.fmodelid, p.fbussmodelid from t_eb_bgcontrolprocess p"
                + " inner join t_eb_bgconprocessentry e on e.fid = p.fid inner join t_eb_structofbill b on b.fid = e.fbill"
                + " where b.fnumber = ? order by e.fentryid";
        try (DataSet ds = DB.queryDataSet("OpBizRuleUtils.checkOperation", BgBaseConstant.epm, sql, new Object[]{entityNumber})) {
            for (Row row : ds) {
                // A LinkedHashMap keeps the keys in the order they are put, so every JSON object
                // lists them the same way.
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("operation", row.getString("foperation"));
                item.put("action", row.getString("factiontype"));
                item.put("model", row.getLong("fmodelid"));
                item.put("businessModel", row.getLong("fbussmodelid"));
                list.add(item);
            }
        }
        return JSON.toJSONString(list);
    }
}
