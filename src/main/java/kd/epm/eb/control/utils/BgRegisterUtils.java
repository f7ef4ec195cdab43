/*
 * Reads the fields a document has registered for budget control, and returns the organization,
 * business-time and amount field numbers in that fixed order, leaving out any type that is not
 * registered.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 预算控制的业务注册：单据在 t_eb_bgcontrolbizreg 中注册的字段（ffieldtable = 单据，fnumber = 字段，ftype = 字段类型）
 */
public final class BgRegisterUtils {

    /** 默认业务属性的字段类型，依次为 组织、业务时间（期间）、金额 */
    private static final String[] DEFAULT_BIZ_TYPES = {"ORGFIELD", "PERIODFIELD", "AMOUNTFIELD"};

    private BgRegisterUtils() {
    }

    /**
     * 单据注册的默认业务属性：[组织字段, 业务时间字段, 金额字段]；未注册的类型不在结果中（结果少于 3 项即注册不全）
     */
    public static String[] queryRegisterBizUnit(String entityNumber) {
        Map<String, String> fields = new LinkedHashMap<>(8);
        try (DataSet ds = DB.queryDataSet("BgRegisterUtils.queryRegisterBizUnit", BgBaseConstant.epm,
                "select ftype, fnumber from t_eb_bgcontrolbizreg where ffieldtable = ? order by fid", new Object[]{entityNumber})) {
            for (Row row : ds) {
                // Rows come ordered by fid and putIfAbsent keeps the first, so the lowest-fid
                // registration wins for each type.
                fields.putIfAbsent(row.getString("ftype"), row.getString("fnumber"));
            }
        }
        List<String> props = new ArrayList<>(DEFAULT_BIZ_TYPES.length);
        // Missing types are skipped rather than left as gaps, so positions shift. For example,
        // with only ORGFIELD and AMOUNTFIELD registered, the result is [org, amount], and index 1
        // is the amount field.
        for (String type : DEFAULT_BIZ_TYPES) {
            if (fields.get(type) != null) {
                props.add(fields.get(type));
            }
        }
        return props.toArray(new String[0]);
    }
}
