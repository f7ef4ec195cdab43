/*
 * Looks up budget control records for a list of related bill ids and returns, for each matching
 * fbizid, a string of the form "fbiznumber#fentitynumber". doCustomService parses the JSON held in
 * params "data" and checks relBillId. It then picks the table from isModelByEB and
 * bussinessModelId and asks getSqlAppend, which calls sqlAppend, for a select with one bind
 * placeholder per id. The ids are bound in list order, so the placeholder count must equal the
 * list size. Bad input becomes ApiResult.fail, a blank input or no matching row gives null, and
 * any thrown exception is logged and returned as ApiResult.ex.
 */
package kd.epm.eb.service.openapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.BgBaseConstant;

public class RelevanceBillApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(RelevanceBillApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Stays null when "data" is blank or no row matches, so in those cases callers get null
        // rather than a failure result.
        ApiResult result = null;
        // data校验
        try {
            String param = (String) params.get("data");

            if (param == null || StringUtils.isBlank(param)) {
                return result;
            }
            Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(param, Map.class);
            if (valueMap == null || valueMap.size() == 0) {
                return ApiResult.fail(ResManager.loadKDString("数据为空,请检查。", "BgControlRecordApi_0",
                        "epm-eb-mservice"));
            }
            List<String> refbizId = null;
            Object relBillId = valueMap.get("relBillId");

            // Only a JSON array is accepted here; any other type leaves refbizId null, which ends
            // in the empty-id failure below.
            if (relBillId instanceof List) {
                refbizId = (List<String>) relBillId;
            }
            if (refbizId == null || refbizId.size() == 0) {
                return ApiResult.fail(ResManager.loadKDString("关联单据Id为空,请检查。", "BgControlRecordApi_0",
                        "epm-eb-mservice"));
            }
            // A missing or non-Boolean isModelByEB counts as true and selects the shared record
            // table; only an explicit false switches to the per-model table.
            boolean isEb = true;
            Object model = valueMap.get("isModelByEB");
            if (model instanceof Boolean) {
                isEb = (Boolean) model;
            }
            String bussinessModelId = null;
            Object bussiness = valueMap.get("bussinessModelId");
            // Only a String or a Long is taken; any other type leaves the id null.
            if (bussiness instanceof String) {
                bussinessModelId = (String) bussiness;
            } else if (bussiness instanceof Long) {
                bussinessModelId = String.valueOf(bussiness);
            }
            // 模型Id拼入表名,只接受数字
            if (bussinessModelId != null && !bussinessModelId.matches("\\d+")) {
                bussinessModelId = null;
            }
            // With isModelByEB false, bussinessModelId "1024" gives table t_eb_cr1024, while a
            // value such as "10a" was cleared above, so the request falls to the model-id failure
            // in the else branch.
            if (isEb || bussinessModelId != null) {
                String crTable;
                if (isEb) {
                    crTable = "t_eb_bgcontrolrecord";
                } else {
                    crTable = "t_eb_cr" + bussinessModelId;
                }
                StringBuilder sql = getSqlAppend(refbizId, crTable);
                Map<String, String> recordMap = new HashMap<>(16);
                // try-with-resources closes the DataSet on every exit, including the early return
                // when the row limit is hit.
                try (DataSet ds = DB.queryDataSet("relevanceBill", BgBaseConstant.epm, sql.toString(),
                        refbizId.toArray())) {
                    int count = 0;
                    for (Row row : ds) {
                        // Because of the pre-increment, up to 10000 rows are accepted; the 10001st
                        // returns a failure and drops everything gathered so far.
                        if (++count > 10000) {
                            recordMap.clear();
                            return ApiResult.fail(ResManager.loadKDString("数据超过10000条", "BgQueryBalanceApi_0", "epm-eb-mservice"));
                        }
                        String fbizid = row.getString("fbizid");
                        String fbiznumber = row.getString("fbiznumber");
                        String fentitynumber = row.getString("fentitynumber");
                        // computeIfAbsent keeps the first row seen for each fbizid, and later rows
                        // with the same fbizid are ignored.
                        recordMap.computeIfAbsent(fbizid, k -> fbiznumber + "#" + fentitynumber);
                    }
                }
                if (recordMap.size() > 0) {
                    result = ApiResult.success(recordMap);
                }
                return result;
            } else {
                return ApiResult.fail(ResManager.loadKDString("业务模型Id为空,请检查。", "BgControlRecordApi_0",
                        "epm-eb-mservice"));
            }
        } catch (Exception ex) {
            // Catches casting errors from unexpected JSON shapes as well as database errors.
            log.error(ex);
            result = ApiResult.ex(ex);
        }
        return result;
    }

    /**
     * For two ids and the shared table it builds "select frefbizid,fbizid,fentitynumber,fbiznumber
     * from t_eb_bgcontrolrecord where fbizid in (?,?)" and logs it before returning.
     */
    private StringBuilder getSqlAppend(List<String> refbizId, String crTable) {
        StringBuilder sql = new StringBuilder();
        sql.append("select frefbizid,fbizid,fentitynumber,fbiznumber");
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("fbizid in (");
        sqlAppend(refbizId, sqlBuilder);
        sql.append(" from ").append(crTable);
        sql.append(" where ").append(sqlBuilder);
        log.info("ControlRecordUtils:sql:" + sql);
        return sql;
    }

    // 每个Id一个参数占位符
    private void sqlAppend(List<String> accountId, StringBuilder sqlBuilder) {
        // The closing parenthesis is written only after the last id, so the list must not be
        // empty; doCustomService rejects empty lists before it gets here.
        for (int i = 0; i < accountId.size(); i++) {
            sqlBuilder.append("?");
            if (i != accountId.size() - 1) {
                sqlBuilder.append(",");
            } else {
                sqlBuilder.append(")");
            }
        }
    }

}
