/*
 * An upgrade step that sets the inner-organization and outer-organization flags on entity view
 * members from the internal-company dimension. For each model whose freporttype is '7' it finds
 * the InternalCompany dimension and reads its view members in views whose number starts with
 * "ic_". For each member it notes whether the parent is ICOEntity or ICEntity. The prefix is then
 * stripped, and the same member numbers are looked up in the matching view of the model's Entity
 * dimension; rows with both flags still 0 are updated in one batch per view. All of it runs in one
 * transaction that is marked for rollback if any step throws.
 */
package kd.epm.eb.service.viewmember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.StringUtils;

public class ContactOrgUpdateServiceImpl implements IUpgradeService {

    /**
     * Builds a comma-separated id list, e.g. [10, 11] gives "10,11", finds each model's
     * InternalCompany dimension, then processes the models one by one. A null or empty list does
     * nothing.
     */
    private void update(List<Long> modelIds) {
        if (modelIds == null || modelIds.size() == 0) {
            return;
        }
        StringBuilder modelStr = new StringBuilder();
        for (Long aLong : modelIds) {
            modelStr.append(aLong).append(',');
        }

        if (modelStr.length() < 1) {
            return;
        }

        // Drops the trailing comma left by the loop.
        modelStr.deleteCharAt(modelStr.length() - 1);
        // Maps model id to dimension id; if a model had two such dimensions, the row read last
        // wins.
        Map<Long, Long> map = new HashMap<Long, Long>(16);
        StringBuilder sql = new StringBuilder();
        sql.append("select fid,fmodelid from t_eb_dimension where fnumber ='InternalCompany' and fmodelid in (").append(modelStr).append(')');
        try (DataSet ds = DB.queryDataSet("queryDimenion", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                map.put(row.getLong("fmodelid"), row.getLong("fid"));
            }
        }
        if (map.size() == 0) {
            return;
        }

        for (Map.Entry<Long, Long> en : map.entrySet()) {
            queryView(en.getKey(), en.getValue());
        }
    }

    /**
     * Returns the id of the dimension with the given number in the model, taking the first row if
     * several match, or null when none exists.
     */
    private Long getDimensionId(Long modelId, String dimensionNumber) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fid from t_eb_dimension where fnumber ='").append(dimensionNumber).append("' and fmodelid = ").append(modelId);
        try (DataSet ds = DB.queryDataSet("queryDimenion", DBRoute.of("epm"), sql.toString(), null)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                return row.getLong("fid");
            }
        }
        return null;
    }

    /**
     * Collects, per view of the internal-company dimension, which members are marked inner and
     * which outer, and hands the result to updateEntityViewMember. The left joins keep members
     * that have no view or parent; those rows then fail the checks below and are skipped.
     */
    private void queryView(Long modelId, Long dimensionId) {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>(16);
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid,a.fnumber,a.fviewid,b.fnumber viewnumber,c.fnumber parentnumber from t_eb_viewmember a left join t_eb_dimensionview b on a.fviewid=b.fid " +
                "left join t_eb_viewmember c on a.fparentid=c.fid " +
                "where a.fmodelid =").append(modelId).append(" and a.fdimensionid=").append(dimensionId);
        try (DataSet ds = DB.queryDataSet("queryViewMember", DBRoute.of("epm"), sql.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String icViewNumber = row.getString("viewnumber");
                // Only views whose number is longer than three characters and starts with "ic_" in
                // any case are used. For example, "IC_East" passes, while "ic_" alone or "Sales"
                // is skipped.
                if ((StringUtils.isEmpty(icViewNumber)) || !(icViewNumber.length() > 3) || !icViewNumber.toLowerCase(Locale.getDefault()).startsWith("ic_")) {
                    continue;
                }

                // Strips the three-character prefix, so "IC_East" becomes "East", the number later
                // matched against Entity views.
                String viewNumber = row.getString("viewnumber").substring(3);
                String number = row.getString("fnumber");
                String parentNumber = row.getString("parentnumber");
                String isInner = "0";
                // A parent of ICOEntity marks the member "1" and ICEntity marks it "0". A member
                // under any other parent is left out, and a member repeated in one view keeps the
                // last mark read.
                if ("ICOEntity".equalsIgnoreCase(parentNumber)) {
                    isInner = "1";
                } else if ("ICEntity".equalsIgnoreCase(parentNumber)) {
                    isInner = "0";
                } else {
                    continue;
                }

                if (map.containsKey(viewNumber)) {
                    map.get(viewNumber).put(number, isInner);
                } else {
                    Map<String, String> map1 = new HashMap<String, String>(16);
                    map1.put(number, isInner);
                    map.put(viewNumber, map1);
                }
            }
        }
        if (map.size() == 0) {
            return;
        }

        updateEntityViewMember(map, modelId);
    }

    /**
     * Resolves the model's Entity dimension once and updates each collected view against it. A
     * missing dimension, or an id of 0, stops the work for this model.
     */
    private void updateEntityViewMember(Map<String, Map<String, String>> map, Long modelId) {
        Long dimensionId = getDimensionId(modelId, "Entity");
        if (dimensionId == null || dimensionId == 0L) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            String viewNumbers = entry.getKey();
            Map<String, String> memberNumbers = entry.getValue();
            update(viewNumbers, memberNumbers, dimensionId);
        }
    }

    /**
     * Finds Entity view members with the given numbers in the view of that number, keeping only
     * those whose two flags are both still 0. Rows already set are therefore left alone when the
     * step runs again.
     */
    private void update(String viewNumbers, Map<String, String> memberNumbers, Long dimensionId) {
        List<Object[]> list = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        if (memberNumbers.size() == 0) {
            return;
        }
        Set<String> numbers = memberNumbers.keySet();
        // Joins the numbers into a quoted SQL list: {"A","B"} gives A','B, which is wrapped below
        // as ('A','B').
        String members = String.join("','", numbers);
        sb.append("select a.fid id,a.fnumber mnumber,a.fviewid from t_eb_viewmember a left join t_eb_dimensionview b on a.fviewid = b.fid where ");
        sb.append("b.fdimensionid =").append(dimensionId).append(" and b.fnumber = '").append(viewNumbers).append("' and a.fnumber in ('").append(members).append("') and a.fisinnerorg = 0 and a.fisouterorg = 0");
        try (DataSet ds = DB.queryDataSet("queryEntity", DBRoute.of("epm"), sb.toString(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                String number = row.getString("mnumber");
                String isInner = memberNumbers.get(number);
                if (StringUtils.isEmpty(isInner)) {
                    continue;
                }

                Long id = row.getLong("id");
                Object[] obj = new Object[3];
                // Mark "0" writes fisinnerorg 1 and fisouterorg 0; mark "1" writes fisinnerorg 0
                // and fisouterorg 1. Element order must match the placeholders of the update
                // below: the two flags, then fid.
                if ("0".equals(isInner)) {
                    obj[0] = 1;
                    obj[1] = 0;
                } else {
                    obj[0] = 0;
                    obj[1] = 1;
                }
                obj[2] = id;
                list.add(obj);
            }
        }
        if (list == null || list.size() == 0) return;
        String sql = "update t_eb_viewmember set fisinnerorg = ? , fisouterorg= ? where fid =?";
        try {
            // Batch failures are rethrown unchecked, so beforeExecuteSqlWithResult catches them
            // and marks the transaction for rollback.
            DB.executeBatch(DBRoute.of("epm"), sql, list);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Lists the ids of every model whose freporttype is '7'; these are the only models the upgrade
     * touches.
     */
    private List<Long> queryModelIds() {
        List<Long> modelIds = new ArrayList<Long>(16);
        try (DataSet ds = DB.queryDataSet("createbizModel_queryEpmBizModel", DBRoute.of("epm"), "select fid from t_eb_model where freporttype='7'", null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                modelIds.add(row.getLong("fid"));
            }
        }
        return modelIds;
    }

    /**
     * Returns the name of the first missing table, or an empty string when both exist.
     * T_EB_VIEWMEMBER is checked before T_EB_STRUCTOFENT.
     */
    private String checkTableExist() {
        boolean b = DB.exitsTable(DBRoute.of("epm"), "T_EB_VIEWMEMBER");
        if (!b) {
            return "T_EB_VIEWMEMBER";
        }
        boolean b1 = DB.exitsTable(DBRoute.of("epm"), "T_EB_STRUCTOFENT");
        if (!b1) {
            return "T_EB_STRUCTOFENT";
        }
        return "";
    }

    /**
     * Upgrade entry point. A missing table ends with success false and a log naming it; no models
     * ends with success true and no changes. Any exception sets success false, stores its message
     * as the log and the stack trace, one frame per line, as error info, then marks the
     * transaction for rollback. A result is returned in every case.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // All checks and updates run inside the transaction from TX.requiresNew, which closes when
        // this block ends.
        try (TXHandle tx = TX.requiresNew("BgmdDataSetUpgrade")) {
            try {
                String msg = checkTableExist();
                if (!kd.bos.util.StringUtils.isEmpty(msg)) {
                    result.setSuccess(false);
                    result.setLog("table " + msg + " does't exist, so don't need upgrade.");
                    return result;
                }

                List<Long> modelIds = queryModelIds();
                if (modelIds == null || modelIds.size() == 0)
                {
                    result.setSuccess(true);
                    return result;
                }

                update(modelIds);

                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);

                // 后台日志输出报错信息
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
            return result;
        }
    }


}
