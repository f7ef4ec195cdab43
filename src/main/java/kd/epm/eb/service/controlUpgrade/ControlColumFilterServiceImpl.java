/*
 * Upgrade step that runs before the upgrade SQL and fills two display columns of
 * t_eb_controlrulemain inside one new transaction. It first collects rule ids from
 * t_eb_controlruleaccount and loads each rule's account names through the ORM query service. It
 * joins those names with commas and writes them to fshowaccount. It then collects every rule id in
 * t_eb_controlrulemain, reads each rule's allotted organisations by plain SQL in getAllotorgList,
 * joins their names and writes them to fshoworgrange. A Throwable that escapes these steps marks
 * the transaction for rollback and reports failure with the exception message.
 */
package kd.epm.eb.service.controlUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang.StringUtils;

public class ControlColumFilterServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew opens a transaction separate from any caller's, so markRollback below undoes
        // only the updates made here; the handle is closed by try-with-resources whether or not
        // the body throws.
        try(TXHandle tx = TX.requiresNew("controlcolumfilter")){
            try {
                result = updateShowAccountName(result);
                result.setSuccess(true);
            }catch (Throwable e){
                tx.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
            }
        }
        return result;
    }


    /**
     * Works in two passes over the same result object: account names first, then organisation
     * ranges. A failed row update is caught inside its loop and recorded in the result, with its
     * message appended to the log, so later rows are still written. Failures in the queries
     * themselves propagate to the caller.
     */
    private UpgradeResult updateShowAccountName(UpgradeResult upgradeResult) {
        List<Long> mainIds = new LinkedList<>();
        String sql = "select distinct fid from t_eb_controlruleaccount ";
        try (DataSet ds = DB.queryDataSet("queryAccount", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                mainIds.add(row.getLong("fid"));
            }
        }
        QFilter qFilter = new QFilter("id","in",mainIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolrulemain", "id,accounts.account.name", new QFilter[]{qFilter});
        // Rows with an empty account name are dropped, and the rest are grouped by rule id with
        // their names joined by commas in query order. For example, rows (5,'Cash') and (5,'Bank')
        // give 5 -> 'Cash,Bank'. A rule whose names are all empty gets no entry, so its column is
        // left as it was.
        Map<Long,String> maps = query.stream().filter(k->StringUtils.isNotEmpty(k.getString("accounts.account.name"))).collect(Collectors.groupingBy(k->k.getLong("id"), Collectors.mapping(k->k.getString("accounts.account.name"),Collectors.joining(","))));
        maps.forEach((k,v)->{
            String updatesql = "update t_eb_controlrulemain set fshowaccount = ? where fid = ?";
            Object[] param = new Object[]{v,k};
            // Only non-empty values shorter than 600 characters are written; a longer joined list
            // is skipped and the existing column value stays.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(v) && v.length()<600){
                try {
                    DB.execute(BgBaseConstant.epm, updatesql, param);
                } catch (Exception e) {
                    upgradeResult.setErrorInfo(e.getMessage());
                    upgradeResult.setLog(upgradeResult.getLog() + e.getMessage());
                    upgradeResult.setSuccess(Boolean.FALSE);
                }
            }
        });

        // Unlike the account pass, organisation ranges are rebuilt for every rule in the main
        // table, not only for rules that have account rows.
        List<Long> allMainIds = new LinkedList<>();
        sql = "select distinct fid from t_eb_controlrulemain ";
        try(DataSet ds = DB.queryDataSet("queryOrg", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                allMainIds.add(row.getLong("fid"));
            }
        }
        List<Map<String, String>> allotorgList = getAllotorgList(allMainIds);
        // The raw query returns ids as strings, so they are converted to Long to match the update
        // parameter; grouping and joining then work as for account names.
        Map<Long,String> orgRanges = allotorgList.stream().filter(item->StringUtils.isNotEmpty(item.get("orgName")))
                .collect(Collectors.groupingBy(k->IDUtils.toLong(k.get("controlrulemainid")),
                        Collectors.mapping(item->item.get("orgName"),Collectors.joining(","))));
        orgRanges.forEach((k,v)->{
            String updatesql = "update t_eb_controlrulemain set fshoworgrange = ? where fid = ?";
            Object[] param = new Object[]{v,k};
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(v) && v.length()<600){
                try {
                    DB.execute(BgBaseConstant.epm, updatesql, param);
                } catch (Exception e) {
                    upgradeResult.setErrorInfo(e.getMessage());
                    upgradeResult.setLog(upgradeResult.getLog() + e.getMessage());
                    upgradeResult.setSuccess(Boolean.FALSE);
                }
            }
        });
        return upgradeResult;
    }

    /**
     * Returns one map per allot row that resolves to a named view member or a named organisation;
     * rows that resolve to neither are dropped. An exception during the query is caught, and the
     * rows collected up to that point are returned.
     */
    private static List<Map<String, String>> getAllotorgList(List<Long> allMainIds) {
        List<Map<String, String>> collections = new ArrayList<>(16);
        try {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Left joins keep each allot row even when its organisation, localized name or view
            // member is missing, leaving those columns null.
            sqlBuilder.append("select a.fcontrolrulemainid as controlrulemainid,a.fid as id,c.fid as viewid,c.fname as viewname,c.fnumber as viewnumber,b.fid as dimid,", new Object[0]);
            sqlBuilder.append("b.fnumber as dimnumber,d.fname as dimname from t_eb_controlruleallot a left join t_eb_structofent b on (a.fallotedorgid = b.fid) ", new Object[0]);
            sqlBuilder.append("left join t_eb_structofent_l d on (b.fid=d.fid ) left join t_eb_viewmember c on (a.fviewid = c.fid ) and ", new Object[0]);
            sqlBuilder.appendIn("a.fcontrolrulemainid", allMainIds.toArray(new Long[]{}));
            DB.query(DBRoute.of("epm"), sqlBuilder, doc -> {
                while (doc.next()) {

                    Map<String, String> map = new HashMap<>(16);
                    map.put("controlrulemainid", doc.getString("controlrulemainid"));
                    map.put("id", doc.getString("id"));

                    // A view member takes precedence: if the row has a view name and a view id
                    // other than "0", the view fills orgId, orgName and orgNumber with isView "1"
                    // and the organisation columns are ignored. Otherwise the organisation is used
                    // with isView "0".
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(doc.getString("viewname")) && !"0".equals(doc.getString("viewid"))) {
                        map.put("orgId", doc.getString("viewid"));
                        map.put("orgName", doc.getString("viewname"));
                        map.put("orgNumber", doc.getString("viewnumber"));
                        map.put("isView", "1");
                        collections.add(map);
                        continue;
                    }
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(doc.getString("dimname"))) {
                        map.put("orgId", doc.getString("dimid"));
                        map.put("orgName", doc.getString("dimname"));
                        map.put("orgNumber", doc.getString("dimnumber"));
                        map.put("isView", "0");
                        collections.add(map);
                    }
                }
                // The handler's return value is not used; the rows reach the caller through the
                // captured collections list.
                return collections;
            });
        }catch(Exception e){}
        return collections;
    }
}
