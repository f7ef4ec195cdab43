/*
 * Fills in missing codes on currency conversion schemes during an upgrade step, joining the codes
 * of each scheme's two currencies. The entry point runs in a new transaction and first confirms
 * that both tables exist. queryName collects schemes without a code, upgradeTaskList reads the
 * currency codes in one IN query, and packageDimEntry turns each pair into update parameters. The
 * sb field keeps the last lookup SQL so it can be logged when that query fails.
 */
package kd.epm.eb.service.currencyconvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

public class CurrencyUpNumberServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew isolates the step in its own transaction; markRollback in the catch discards
        // partial writes before the handle closes.
        try (TXHandle tx = TX.requiresNew("BgmdTaskListUpgrade") ){
            try {
                String msg = checkTableExist();
                // An empty message means neither table is missing.
                if (StringUtils.isEmpty(msg)) {
                    this.upgradeTaskList(result);
                    result.setSuccess(true);
                } else {
                    result.setSuccess(false);
                    // A missing table ends the step as unsuccessful, with its name in the log, and
                    // nothing is written.
                    result.setLog("table " + msg + " does't exist, so don't need upgrade.");
                }
            } catch (Exception e) {
                result.setSuccess(false);
                // Frames are joined by hand, one per line with CRLF, to form the error info.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    private String checkTableExist() {
        if (!DB.exitsTable(DBRoute.of("epm"), "t_eb_currencyconvertschem")) {
            return "t_eb_currencyconvertschem";
        }
        if (!DB.exitsTable(DBRoute.of("epm"), "t_eb_structofcurrency")) {
            return "t_eb_structofcurrency";
        }
        // Checked in order, so only the first missing table is reported.
        return "";
    }

    /**
     * 查询原来的编码
     * @return
     */
    private Map<Long, String> queryName() {
        Map<Long, String> nameList = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryName", DBRoute.of("epm"), "select fid,fcurrencyraw,fcurrencyrate,fnumber,fmodelid from t_eb_currencyconvertschem", null);) {
            while (ds != null && ds.hasNext()) {
                StringBuilder builder = new StringBuilder();
                Row row = ds.next();
                // Only schemes with a blank fnumber are picked up, so existing codes stay and a
                // rerun only revisits rows still empty.
                if (StringUtils.isEmpty(row.getString("fnumber"))) {
                    // Stores the pair of currency ids as raw#rate, e.g. 101#202, under the scheme
                    // fid.
                    nameList.put(row.getLong("fid"),builder.append(row.getString("fcurrencyraw")).append("#").append(row.getString("fcurrencyrate")).toString());
                }
            }
        }
        return nameList;
    }

    /**
     * 升级
     */
    private void upgradeTaskList(UpgradeResult result) {
        Map<Long, String> nameList = this.queryName();
        Set<String> raw = new HashSet<>(16);
        // Both ids of every pair go into one set, so each currency is looked up only once however
        // many schemes use it.
        nameList.entrySet().forEach(name -> {
            String[] split = name.getValue().split("#");
            if (split.length > 0) {
                raw.add(split[0]);
                raw.add(split[1]);
            }
        });
        Map<Long, String> modelMap = new HashMap<>(16);
        // The set becomes a comma list written into the SQL, e.g. in (101,202), so the ids must be
        // numeric strings.
        String modelStr = String.join(",",raw);
        // Clears the shared field so it holds only this call's query.
        sb.setLength(0);
        StringBuilder queryBizModel = new StringBuilder();
        // Codes are read from the base currency table itself, not a language table.
        queryBizModel.append("select fid,fnumber from t_eb_structofcurrency where fid in (");
        queryBizModel.append(modelStr);
        queryBizModel.append(')');
        sb.append(queryBizModel);
        try (DataSet ds = DB.queryDataSet("queryCurrencyName", DBRoute.of("epm"),queryBizModel.toString(), null);) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long bizmodel = row.getLong("fid");
                String modelId = row.getString("fnumber");
                modelMap.put(bizmodel, modelId);
            }
        } catch (Exception e) {
            // On a failed lookup the query text is logged and the error is dropped; modelMap stays
            // empty, so the method stops below.
            result.setLog(sb.toString());
        }
        // No codes found means no update parameters, so the method returns early.
        if (modelMap.size() == 0) return;

        List<Object[]> list = packageDimEntry(nameList, modelMap);
        String updateSql = "update t_eb_currencyconvertschem set fnumber = ? where fid = ?";
        try {
            if (list.size()>0){
                // Any error from this batch is swallowed here, so the entry point still records
                // success.
                DB.executeBatch(DBRoute.of("epm"), updateSql, list);
            }
        } catch (Exception e) {
        }
    }

    private List<Object[]> packageDimEntry(Map<Long, String> nameList, Map<Long, String> map) {
        List<Object[]> ob = new ArrayList<>(16);
        for (Map.Entry<Long,String> entry : nameList.entrySet()) {
            StringBuilder builder = new StringBuilder();
            List<Object> ob1 = new ArrayList<>();
            String[] split = entry.getValue().split("#");
            if (split.length > 0){
                // Parsing back to Long matches the keys read with getLong. An unknown id yields
                // null, which the builder writes as the text null.
                String currency1 = map.get(Long.parseLong(split[0]));
                String currency2 = map.get(Long.parseLong(split[1]));
                // The two codes are joined with no separator: codes A and B for 101 and 202 give
                // fnumber AB.
                ob1.add(builder.append(currency1).append(currency2).toString());
                ob1.add(entry.getKey());
                // Each array is the code followed by the fid, in the order of the update's
                // placeholders.
                ob.add(ob1.toArray(new Object[]{}));
            }
        }
        return ob;
    }

    /**
     * Reused on every call of upgradeTaskList and holds the latest lookup SQL only.
     */
    private StringBuilder sb = new StringBuilder();
}
