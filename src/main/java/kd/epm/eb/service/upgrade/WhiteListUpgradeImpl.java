/*
 * Runs a one-time migration before the upgrade SQL executes. It copies old free-type mapping
 * records from t_eb_dimmembermapping, with their language rows, member-mapping entries and bill
 * rows, into the whitelist tables. Only the old data's shape changes. The hook opens a new
 * transaction and calls upgrade(), which stops early if t_eb_whitelist already has rows. Otherwise
 * it loads four maps keyed by old fid, and dealHistoryWhiteParam turns them into four instance row
 * lists. insertWhileList then batch-inserts those lists, so it must run after
 * dealHistoryWhiteParam has filled them.
 */
package kd.epm.eb.service.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Upgrade service whose work happens entirely in the before-SQL hook; the after-SQL hook is a
 * no-op.
 */
public class WhiteListUpgradeImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(WhiteListUpgradeImpl.class);


    /**
     * Parameter rows for the new tables, filled by dealHistoryWhiteParam and read by
     * insertWhileList; each array's element order must match that table's column list in
     * insertWhileList, and all four lists stay null until dealHistoryWhiteParam runs.
     */
    private List<Object[]> whiteSetPropertyList;
    private List<Object[]> whiteSetLangPropertyList;
    private List<Object[]> whiteSetBillPropertyList;
    private List<Object[]> whiteSetEntryPropertyList;




    /**
     * Wraps the whole migration in a fresh transaction so a failure is reported as a failed
     * UpgradeResult instead of propagating.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        try (TXHandle txHandle = TX.requiresNew("WhiteListUpgrade")) {

            try {
                // A normal return leaves the transaction to commit when the handle closes.
                return upgrade();
            } catch (Throwable throwable) {
                // Catching Throwable rather than Exception also turns Errors into a failed result
                // with the throwable's message.
                log.error("whiteList.upgrade.error", throwable);

                UpgradeResult upgradeResult = new UpgradeResult();
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo(throwable.getMessage());
                // Marks the new transaction for rollback so rows from any earlier insert batches
                // are undone together with the failed one.
                txHandle.markRollback();

                return upgradeResult;
            }
        }
    }

    /**
     * Returns null; nothing needs doing after the SQL files run.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }


    /**
     * Returns success with a stats log on both the skip path and the migration path; any database
     * failure propagates as an exception to the caller's rollback handling.
     */
    private UpgradeResult upgrade() {

        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        LogStats stats = new LogStats("budget-upgrade-log:");
        stats.addInfo("begin-whitelist-upgrade.");


        // 白名单表之前没有数据，则认为是初始化
        if (SqlBatchUtils.hasData("t_eb_whitelist")) {
            // A non-empty whitelist table means migration already happened or data was entered, so
            // returning here stops a rerun from inserting the same old records again.
            stats.addInfo("whitelist has data.");

            // 日志
            stats.addInfo("end-whitelist-upgrade.");
            result.setLog(stats.toString());
            return result;
        }

        // 参数主表升级
        Map<Long, Map<String, Object>> historyWhiteSetMap = getHistoryWhiteSetMap();
        // Child maps are loaded only when there is at least one free-type record, and all three
        // are keyed by the old fid so they can be matched per record.
        if (!historyWhiteSetMap.isEmpty()) {
            Map<Long, List<Map<String, Object>>> historyWhiteSetLangMap = getHistoryWhiteSetLangMap(historyWhiteSetMap);
            Map<Long, List<Map<String, Object>>> historyWhiteSetBillMap = getHistoryWhiteSetBillMap(historyWhiteSetMap);
            Map<Long, List<Map<String, Object>>> historyWhiteSetEntryMap = getHistoryWhiteSetEntry(historyWhiteSetMap);

            //处理历史白名单数据
            dealHistoryWhiteParam(historyWhiteSetMap, historyWhiteSetLangMap, historyWhiteSetBillMap, historyWhiteSetEntryMap);
            //插入新数据
            insertWhileList();

            stats.addInfo("whiteSet upgrade success.");
        }else {
            stats.addInfo("whiteSet has no data.");
        }

        // 日志
        stats.addInfo("end-whitelist-upgrade.");
        result.setLog(stats.toString());
        return result;
    }

    /**
     * For every old record, builds one t_eb_whitelist row plus child rows under a newly generated
     * id. For example, an old record with two language rows, three entries and one bill yields 1 +
     * 2 + 3 + 1 row arrays, all pointing at the same new id.
     */
    private void dealHistoryWhiteParam(Map<Long, Map<String, Object>> historyWhiteSetMap,
                                       Map<Long, List<Map<String, Object>>> historyWhiteSetLangMap,
                                       Map<Long, List<Map<String, Object>>> historyWhiteSetBillMap,
                                       Map<Long, List<Map<String, Object>>> historyWhiteSetEntryMap) {
        String tableNameL = "t_eb_whitelist_l";
        // Reassigns the lists on each call, so rows from an earlier call are never carried over.
        whiteSetPropertyList = new ArrayList<>(16);
        whiteSetLangPropertyList = new ArrayList<>(16);
        whiteSetBillPropertyList = new ArrayList<>(16);
        whiteSetEntryPropertyList = new ArrayList<>(16);

        for (Map.Entry<Long, Map<String, Object>> whiteSetEntry : historyWhiteSetMap.entrySet()) {
            Long whiteSetId = whiteSetEntry.getKey();
            // Child rows reference this new id, not the old fid, so the old and new tables share
            // no keys.
            long whiteListId = DBServiceHelper.genGlobalLongId();

            Map<String, Object> whiteSet = whiteSetEntry.getValue();
            //t_eb_whitelist
            Object[] objects = {whiteListId, whiteSet.get("fnumber"),
                    0L, 0L, "1", whiteSet.get("fuseassistdata"), whiteSet.get("fcreatorid"), whiteSet.get("fcreatetime"),
                    whiteSet.get("fmodifierid"), whiteSet.get("fmodifytime"), "2"
                    };
            // Element order follows fid, fnumber, fmodelid, fbusmodelid, fstatus, fuseextbiz,
            // fcreater, fcreatedate, fmodifier, fmodifydate, fnamelisttype; the model ids are
            // fixed at 0 and the status and list type at "1" and "2".
            whiteSetPropertyList.add(objects);

            //t_eb_whitelist_l
            List<Map<String, Object>> whiteSetLangList = historyWhiteSetLangMap.get(whiteSetId);
            if (CollectionUtils.isNotEmpty(whiteSetLangList)) {
                for (Map<String, Object> whiteSetLangMap : whiteSetLangList) {
                    // Each language row gets its own string key generated for t_eb_whitelist_l,
                    // since that table's fpkid is string-typed here, unlike the long ids used
                    // elsewhere.
                    Object[] objectsLang = {DBServiceHelper.genStringIds(tableNameL, 1)[0],
                            whiteListId,
                            whiteSetLangMap.get("flocaleid"),
                            whiteSetLangMap.get("fname")
                    };
                    whiteSetLangPropertyList.add(objectsLang);
                }
            }

            //t_eb_whiteentry
            List<Map<String, Object>> whiteSetEntryList = historyWhiteSetEntryMap.get(whiteSetId);
            if (CollectionUtils.isNotEmpty(whiteSetEntryList)) {
                for (Map<String, Object> whiteSetEntryMap : whiteSetEntryList) {
                    // fbiztype and fextbiztype come from the parent record's fbusinessbasedata and
                    // fbusinessbasedataext, so every entry of one record shares them; fentryid is
                    // freshly generated.
                    Object[] objectsEntry = {whiteListId,
                            DBServiceHelper.genGlobalLongId(),
                            whiteSetEntryMap.get("fseq"),
                            whiteSetEntryMap.get("fbiznumber"),
                            whiteSetEntryMap.get("fbizname"),
                            whiteSetEntryMap.get("fbizmemberid"),
                            whiteSet.get("fbusinessbasedata"),
                            whiteSet.get("fbusinessbasedataext"),
                            whiteSetEntryMap.get("fbiznumberext"),
                            whiteSetEntryMap.get("fbiznameext"),
                            whiteSetEntryMap.get("fbizmemberiextid"),
                            whiteSetEntryMap.get("fentrystatus")
                    };
                    whiteSetEntryPropertyList.add(objectsEntry);
                }
            }

            //t_eb_whitebill
            List<Map<String, Object>> whiteSetBillList = historyWhiteSetBillMap.get(whiteSetId);
            if (CollectionUtils.isNotEmpty(whiteSetBillList)) {
                for (Map<String, Object> whiteSetBillMap : whiteSetBillList) {
                    // Each bill row gets a new fpkid and is linked to the new whitelist id; only
                    // fbasedataid is carried over.
                    Object[] objectsLang = {DBServiceHelper.genGlobalLongId(),
                            whiteListId,
                            whiteSetBillMap.get("fbasedataid")
                    };
                    whiteSetBillPropertyList.add(objectsLang);
                }
            }

        }
    }

    /**
     * Groups language rows by their old fid, preserving query order. An old id with no language
     * rows gets no key, and dealHistoryWhiteParam treats that missing key as an empty list.
     */
    private Map<Long, List<Map<String, Object>>> getHistoryWhiteSetLangMap(Map<Long, Map<String, Object>> historyWhiteSetMap) {

        // 参数主表多语言
        Map<Long, List<Map<String, Object>>> whiteSetLangMap = Maps.newLinkedHashMap();
        // Returning early avoids building an IN clause with no values.
        if(historyWhiteSetMap.isEmpty()){
            return whiteSetLangMap;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fpkid, fid, flocaleid, fname from t_eb_dimmembermapping_l where ");
        sqlBuilder.appendIn("fid", historyWhiteSetMap.keySet().toArray(new Long[0]));
        try (DataSet ds = DB.queryDataSet("queryWhiteSetEntry", BgBaseConstant.epm, sqlBuilder)) {
            if (null != ds) {
                for (Row row : ds) {
                    Map<String, Object> lang = Maps.newLinkedHashMap();
                    lang.put("flocaleid", row.getString("flocaleid"));
                    lang.put("fname", row.getString("fname"));

                    // computeIfAbsent creates the list on the first row for a fid, and later rows
                    // for that fid are appended.
                    List<Map<String, Object>> langs = whiteSetLangMap.computeIfAbsent(row.getLong("fid"), f -> Lists.newLinkedList());
                    langs.add(lang);
                }
            }
        }

        return whiteSetLangMap;
    }

    /**
     * Writes the four lists in the order main table, language, entries, bills; each column string
     * must list exactly as many names as each row array has elements.
     */
    private void insertWhileList() {
        // 插入新主表
        insertRows("fid, fnumber, fmodelid, fbusmodelid, fstatus, fuseextbiz, fcreater,"
                        + " fcreatedate, fmodifier, fmodifydate, fnamelisttype",
                "t_eb_whitelist", whiteSetPropertyList);
        // 插入新主表多语言
        insertRows("fpkid, fid, flocaleid, fname",
                "t_eb_whitelist_l", whiteSetLangPropertyList);

        // 插入白名单分录
        insertRows("fid, fentryid, fseq, fbiznumber," +
                        " fbizname, fbizid, fbiztype," +
                        " fextbiztype, fextbiznumber, fextbizname," +
                        " fextbizid, fentrystatus",
                "t_eb_whiteentry", whiteSetEntryPropertyList);
        insertRows("fpkid, fid, fbasedataid",
                "t_eb_whitebill", whiteSetBillPropertyList);
    }


    /**
     * Loads only records with fisfreetype = '1', keyed by fid in query order. If fid repeats
     * across rows, those rows merge into one map and later values overwrite earlier ones.
     */
    private Map<Long, Map<String, Object>> getHistoryWhiteSetMap() {
        Map<Long, Map<String, Object>> historyWhiteListMap = Maps.newLinkedHashMap();
        String sql = "select fid,fcreatorid,fmodifierid,fcreatetime,fmodifytime,fnumber,"
                + "fuseassistdata,fbusinessbasedata,fbusinessbasedataext "
                + "from t_eb_dimmembermapping where fisfreetype = '1'";
        try (DataSet ds = DB.queryDataSet("queryWhiteSet", BgBaseConstant.epm, sql, null)) {
            // The null check skips iteration if no DataSet comes back, which leaves the map empty
            // and makes upgrade() log that there is no data.
            if (null != ds) {
                for (Row row : ds) {

                    Map<String, Object> historyWhite = historyWhiteListMap.computeIfAbsent(row.getLong("fid"), f -> Maps.newLinkedHashMap());
                    historyWhite.put("fcreatorid", row.getLong("fcreatorid"));
                    historyWhite.put("fmodifierid", row.getLong("fmodifierid"));
                    historyWhite.put("fcreatetime", row.getTimestamp("fcreatetime"));
                    historyWhite.put("fmodifytime", row.getTimestamp("fmodifytime"));
                    historyWhite.put("fnumber", row.getString("fnumber"));
                    historyWhite.put("fuseassistdata", row.getString("fuseassistdata"));
                    historyWhite.put("fbusinessbasedata", row.getString("fbusinessbasedata"));
                    historyWhite.put("fbusinessbasedataext", row.getString("fbusinessbasedataext"));
                }
            }
        }
        return historyWhiteListMap;

    }

    /**
     * Collects t_eb_whitebill rows whose fid is one of the old record ids, grouped by that fid
     * with only fbasedataid kept.
     */
    private Map<Long, List<Map<String, Object>>> getHistoryWhiteSetBillMap(Map<Long, Map<String, Object>> historyWhiteSetMap) {


        Map<Long, List<Map<String, Object>>> whiteSetBillMap = Maps.newLinkedHashMap();
        if(historyWhiteSetMap.isEmpty()){
            return whiteSetBillMap;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fpkid, fid, fbasedataid from t_eb_whitebill where ");
        sqlBuilder.appendIn("fid", historyWhiteSetMap.keySet().toArray(new Long[0]));
        try (DataSet ds = DB.queryDataSet("queryWhiteSetEntry", BgBaseConstant.epm, sqlBuilder)) {
            if (null != ds) {
                for (Row row : ds) {
                    Map<String, Object> bill = Maps.newLinkedHashMap();
                    bill.put("fbasedataid", row.getLong("fbasedataid"));

                    List<Map<String, Object>> bills = whiteSetBillMap.computeIfAbsent(row.getLong("fid"), f -> Lists.newLinkedList());
                    bills.add(bill);
                }
            }
        }
        return whiteSetBillMap;
    }


    /**
     * Reads the member-mapping rows belonging to the old records from t_eb_membermapping and
     * groups them by fid. Their own fentryid is selected but not stored, because
     * dealHistoryWhiteParam generates new entry ids.
     */
    private Map<Long, List<Map<String, Object>>> getHistoryWhiteSetEntry(Map<Long, Map<String, Object>> historyWhiteSetMap) {
        // 参数表体

        Map<Long, List<Map<String, Object>>> whiteSetEntryMap = Maps.newLinkedHashMap();
        if(historyWhiteSetMap.isEmpty()){
            return whiteSetEntryMap;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fseq, fentryid, fbizmemberid, fbiznumber, fbizname, fbizmemberiextid, "
                + "fbiznumberext, fbiznameext, fentrystatus from t_eb_membermapping where ");
        sqlBuilder.appendIn("fid", historyWhiteSetMap.keySet().toArray(new Long[0]));
        try (DataSet ds = DB.queryDataSet("queryWhiteSetEntry", BgBaseConstant.epm, sqlBuilder)) {
            if (null != ds) {
                for (Row row : ds) {

                    Map<String, Object> entry = Maps.newLinkedHashMap();
                    entry.put("fseq", row.getLong("fseq"));
                    entry.put("fbizmemberid",row.getLong("fbizmemberid"));
                    entry.put("fbiznumber", row.getString("fbiznumber"));
                    entry.put("fbizname", row.getString("fbizname"));
                    entry.put("fbizmemberiextid", row.getLong("fbizmemberiextid"));
                    entry.put("fbiznumberext", row.getString("fbiznumberext"));
                    entry.put("fbiznameext", row.getString("fbiznameext"));
                    entry.put("fentrystatus", row.getString("fentrystatus"));

                    // Entries keep query order within each fid, and that order is the order they
                    // are inserted in.
                    List<Map<String, Object>> entries = whiteSetEntryMap.computeIfAbsent(row.getLong("fid"), f -> Lists.newLinkedList());
                    entries.add(entry);
                }
            }
        }

        return whiteSetEntryMap;
    }

    /**
     * 插入新数据
     */
    private void insertRows(String fieldStr, String ebTableName, List<Object[]> paramsList) {
        // Builds an insert statement with one placeholder per comma-separated column name. For
        // example, "fpkid, fid, fbasedataid" splits into 3 parts and produces "values(?,?,?)".
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        // Drops the trailing comma left by the placeholder loop.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");

        // A null or empty list skips the batch entirely, so a table with nothing to migrate gets
        // no statement.
        if (paramsList != null && paramsList.size() > 0) {
            DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
        }
    }
}
