/*
 * Reads the control fields registered for a bill from the registration table and its text table,
 * and returns them as ordered maps.
 */
package kd.epm.eb.formplugin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 单据注册的预算控制字段
 */
public final class QueryFieldByBill {

    private QueryFieldByBill() {
    }

    /**
     * 单据（实体编码）注册的控制字段（t_eb_bgcontrolbizreg）：每项 number（字段）、name、type（字段类型编码）、typename
     */
    public static List<Map<String, Object>> queryFieldByDefault(String billNumber) {
        List<Map<String, Object>> fields = new ArrayList<>();
        // Names are joined only from zh_CN text rows, so a field without one has a null name. Rows
        // are filtered by ffieldtable equal to the bill number and sorted by id.
        String sql = "select r.fnumber, l.fname, r.ftype, r.ftypename from t_eb_bgcontrolbizreg r"
                + " left join t_eb_bgcontrolbizreg_l l on l.fid = r.fid and l.flocaleid = 'zh_CN' where r.ffieldtable = ? order by r.fid";
        // No matching rows give an empty list.
        try (DataSet ds = DB.queryDataSet("QueryFieldByBill.queryFieldByDefault", BgBaseConstant.epm, sql, new Object[]{billNumber})) {
            for (Row row : ds) {
                // LinkedHashMap keeps the keys in the order number, name, type, typename.
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("number", row.getString("fnumber"));
                field.put("name", row.getString("fname"));
                field.put("type", row.getString("ftype"));
                field.put("typename", row.getString("ftypename"));
                fields.add(field);
            }
        }
        return fields;
    }
}
