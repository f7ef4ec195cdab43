/*
 * Repairs budget control records whose account columns point at shared account members, replacing
 * each with the non-shared member of the same number in the same model. It gathers account ids
 * from faccountid and freqaccountid in t_eb_bgcontrolrecord that are absent from
 * t_eb_structofaccount and looks those ids up as shared members in the bcm account table. For each
 * model it finds the non-shared member with the same number and batch-updates both columns. The
 * upgrade hook and updateRecord each run update in a new transaction and roll it back on any
 * Throwable. Progress is gathered in a LogStats and written to both the result log and the logger.
 */
package kd.epm.eb.service.controlUpgrade;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;

public class ControlRecordServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(ControlRecordServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A separate new transaction, so markRollback undoes only this step's batch updates.
        try(TXHandle tx = TX.requiresNew("controlRecordUpdate")) {
            try {
                result = update(result);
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
     * Entry point outside the upgrade framework that does the same work as the hook, but the
     * result is discarded and a failure has no effect beyond the rollback.
     */
    public void updateRecord() {
        try(TXHandle tx = TX.requiresNew("controlRecordUpdate")) {
            try {
                update(null);
            }catch (Throwable e){
                tx.markRollback();
            }
        }
    }

    /**
     * Accepts null and then creates its own result. It opens no transaction itself, so a caller
     * that needs rollback must wrap it as the two methods above do. Query or update exceptions
     * propagate after the finally block has written the collected log to the result and the
     * logger.
     */
    public UpgradeResult update(UpgradeResult result){
        if (result == null) {
            result = new UpgradeResult();
        }

        LogStats stats = new LogStats("budget-update-log : ");
        stats.addInfo("begin-update-bgControlRecord.");

        // A linked set, so an id found in both columns is looked up only once.
        Set<Long> accounts = Sets.newLinkedHashSet();
        String sql;

        try {
            // 1、查询共享节点
            sql = "select distinct faccountid from t_eb_bgcontrolrecord where faccountid not in (select fid from t_eb_structofaccount)";
            try (DataSet ds = DB.queryDataSet("queryAccount", BgBaseConstant.epm, sql)) {
                for (Row row : ds) {
                    accounts.add(row.getLong("faccountid"));
                }
            }
            sql = "select distinct freqaccountid from t_eb_bgcontrolrecord where freqaccountid not in (select fid from t_eb_structofaccount)";
            try (DataSet ds = DB.queryDataSet("queryAccount", BgBaseConstant.epm, sql)) {
                for (Row row : ds) {
                    accounts.add(row.getLong("freqaccountid"));
                }
            }
            // With no orphan ids there is nothing to repair, and only a log line is written.
            if (!accounts.isEmpty()) {
                stats.addInfo("share member size = " + accounts.size());
                // 2、查询基础模型共享节点
                Map<Long, Map<String, Long>> shareMembers = Maps.newLinkedHashMap();
                Map<String, Long> shareMember = null;
                // 3、查询基础模型非共享节点
                Map<Long, Map<String, Long>> noShareMembers = Maps.newLinkedHashMap();
                Map<String, Long> noShareMember = null;

                SqlBuilder sqlBuilder;
                Long modelId = null;
                // When the bcm account table does not exist both maps stay empty, so no updates
                // are built and the log reads "no update size.".
                if (SqlBatchUtils.hasTable(BgBaseConstant.bcm, "t_bcm_structofaccount")) {
                    sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("select fid, fnumber, fmodelid from t_bcm_structofaccount where FStorageType = '" + StorageTypeEnum.SHARE.getOIndex() + "' and ");
                    sqlBuilder.appendIn("fid", accounts.toArray(new Long[accounts.size()]));

                    try (DataSet ds = DB.queryDataSet("queryShareMember", DBRoute.of("bcm"), sqlBuilder)) {
                        for (Row row : ds) {
                            // Groups shared members as model id -> (number -> id); if two shared
                            // ids in one model have the same number, the later row overwrites the
                            // earlier one.
                            shareMember = shareMembers.computeIfAbsent(row.getLong("fmodelid"), f -> Maps.newLinkedHashMap());
                            shareMember.put(row.getString("fnumber"), row.getLong("fid"));
                        }
                    }

                    for (Map.Entry<Long, Map<String, Long>> model : shareMembers.entrySet()) {
                        modelId = model.getKey();
                        shareMember = model.getValue();

                        sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("select fid, fnumber from t_bcm_structofaccount where ");
                        sqlBuilder.append("fmodelid = ?", new Object[]{modelId});
                        sqlBuilder.append(" and FStorageType <> '" + (StorageTypeEnum.SHARE.getOIndex()) + "' and ");
                        // For each model, looks up members with the same numbers whose storage
                        // type is not shared, issuing one query per model found above.
                        sqlBuilder.appendIn("fnumber", shareMember.keySet().toArray(new String[shareMember.size()]));

                        try (DataSet dss = DB.queryDataSet("queryShareMember", DBRoute.of("bcm"), sqlBuilder)) {
                            for (Row row : dss) {
                                noShareMember = noShareMembers.computeIfAbsent(modelId, f -> Maps.newLinkedHashMap());
                                noShareMember.put(row.getString("fnumber"), row.getLong("fid"));
                            }
                        }
                    }
                }

                // 4、整理需要刷新的数据
                List<Object[]> sqlParams = new ArrayList<>(shareMembers.size());
                for (Map.Entry<Long, Map<String, Long>> model : shareMembers.entrySet()) {
                    modelId = model.getKey();
                    shareMember = model.getValue();
                    noShareMember = noShareMembers.get(modelId);
                    // Models with no non-shared counterpart are skipped, as are members whose
                    // number has no match or whose ids are zero.
                    if (shareMember == null || noShareMember == null) continue;
                    for (Map.Entry<String, Long> sMember : shareMember.entrySet()) {
                        Long sId = sMember.getValue();
                        Long nsId = noShareMember.get(sMember.getKey());
                        if (sId == null || sId.longValue() == 0L || nsId == null || nsId.longValue() == 0L)
                            continue;
                        // Parameter order matches both update statements: new id, model, old id.
                        // For example, shared id 101 numbered A01 in model 7 with non-shared id 55
                        // numbered A01 gives {55, 7, 101}, turning records in model 7 that hold
                        // 101 into 55.
                        sqlParams.add(new Object[]{nsId, modelId, sId});
                    }
                }

                // 5、更新非共享
                if (!sqlParams.isEmpty()) {
                    stats.addInfo("update-size = " + sqlParams.size());
                    sql = "update t_eb_bgcontrolrecord set faccountid = ? where fmodelid = ? and faccountid = ?";
                    // The same parameter list drives both batches because the two statements share
                    // one placeholder layout; a record that matches in both columns is updated by
                    // each batch.
                    DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
                    sql = "update t_eb_bgcontrolrecord set freqaccountid = ? where fmodelid = ? and freqaccountid = ?";
                    DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
                } else {
                    stats.addInfo("no update size.");
                }
            } else {
                stats.addInfo("no share Member.");
            }
        } finally {
            // Runs even when a query or update throws, so the log reaches the result before the
            // exception propagates.
            stats.addInfo("end-update-bgControlRecord.");
            result.setLog(stats.toString());
            log.info(result.getLog());
        }
        return result;
    }
}
