/*
 * Reads the budget control switches into a four-element boolean array indexed by the constants
 * below: control, show balance, check member permission and show over-budget message.
 * getModelParam starts from defaults and overrides three of them from the model's budget-control
 * parameter JSON. getManagerParam finds the model of a bill's first registered control process
 * entry and switches control on. The is* accessors read one slot and treat a null array as false.
 */
package kd.epm.eb.common.utils.control;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;

/**
 * 预算控制参数：[是否控制, 显示余额, 校验成员权限, 显示超预算信息]。
 * 参数存于 t_eb_param_setting（节点 t_eb_param_tree 编码为预算控制）的 JSON：showbalance、checkmemperm、showbeyondmessage；
 * 单据登记在控制过程中即受控制。
 */
public final class BgContParamUtils {

    /**
     * Positions in the parameter array; each array built here has length 4 to match these indexes.
     */
    private static final int CONTROL = 0;
    private static final int SHOW_BALANCE = 1;
    private static final int CHECK_MEM_PERMISSION = 2;
    private static final int SHOW_BEYOND_MESSAGE = 3;

    private BgContParamUtils() {
    }

    /** 单据（与组织）的控制参数：取单据登记的控制过程所在模型的参数 */
    public static boolean[] getManagerParam(String entityNumber, Long orgUnitId) {
        Long modelId = null;
        String sql = "select p.fmodelid from t_eb_bgcontrolprocess p inner join t_eb_bgconprocessentry e on e.fid = p.fid"
                + " inner join t_eb_structofbill b on b.fid = e.fbill where b.fnumber = ? order by e.fentryid";
        try (DataSet ds = DB.queryDataSet("BgContParamUtils.getManagerParam", BgBaseConstant.epm, sql, new Object[]{entityNumber})) {
            // Only the first row in entry id order is used, so a bill registered in several models
            // takes the model of its earliest entry.
            if (ds.hasNext()) {
                modelId = ds.next().getLong("fmodelid");
            }
        }
        if (modelId == null) {
            // A bill with no control process gets all four flags false.
            return new boolean[]{false, false, false, false};
        }
        boolean[] param = getModelParam(modelId);
        param[CONTROL] = true;
        return param;
    }

    /** 模型的控制参数（是否控制取 true） */
    public static boolean[] getModelParam(Long modelId) {
        // Defaults are control on, show balance on, member permission check off and over-budget
        // message on. They are kept when no setting row exists or fparams is not a JSON object.
        boolean[] param = new boolean[]{true, true, false, true};
        String sql = "select ps.fparams from t_eb_param_setting ps inner join t_eb_param_tree pt on ps.fnodeid = pt.fid"
                + " where ps.fmodelid = ? and pt.fcode = ?";
        try (DataSet ds = DB.queryDataSet("BgContParamUtils.getModelParam", BgBaseConstant.epm, sql,
                new Object[]{modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode()})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                String json = row.getString("fparams");
                // Leading spaces are trimmed before the object check, so "  {...}" still parses.
                if (json != null && json.trim().startsWith("{")) {
                    JSONObject params = JSON.parseObject(json);
                    param[SHOW_BALANCE] = flag(params, "showbalance", param[SHOW_BALANCE]);
                    param[CHECK_MEM_PERMISSION] = flag(params, "checkmemperm", param[CHECK_MEM_PERMISSION]);
                    param[SHOW_BEYOND_MESSAGE] = flag(params, "showbeyondmessage", param[SHOW_BEYOND_MESSAGE]);
                }
            }
        }
        return param;
    }

    private static boolean flag(Map<String, Object> params, String key, boolean defaultValue) {
        Object value = params.get(key);
        // A missing key keeps the default. Otherwise the flag is true for "true" in any letter
        // case or for "1", and false for anything else such as "0", "yes" or "false".
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString()) || "1".equals(value.toString());
    }

    public static boolean isControl(boolean[] param) {
        return param != null && param[CONTROL];
    }

    public static boolean isShowBalance(boolean[] param) {
        return param != null && param[SHOW_BALANCE];
    }

    public static boolean isShowCheckMemPermission(boolean[] param) {
        return param != null && param[CHECK_MEM_PERMISSION];
    }

    public static boolean isShowBeyondMessage(boolean[] param) {
        return param != null && param[SHOW_BEYOND_MESSAGE];
    }
}
