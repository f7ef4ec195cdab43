/*
 * Runs a one-time data upgrade that gives each task-save row with status '1' a root record in
 * t_eb_taskdecompose, plus executor and supervisor child rows copied from that save. The upgrade
 * entry point opens its own transaction, skips the work if a completion record already exists
 * under PLANT_KEY or no qualifying save exists, and otherwise calls upgrade. upgrade first gathers
 * task ids, org ids, executors and supervisors keyed by save id, then inserts root records. That
 * insert returns a map from save id to new decompose id, which the executor and supervisor inserts
 * need, so it must run before them.
 */
package kd.epm.eb.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections.CollectionUtils;

public class TaskDecomposeRootRecordUpgradeServiceImpl implements IUpgradeService {

    /**
     * Route for every query and batch insert in this class.
     */
    private static final DBRoute DB_EPM = DBRoute.of("epm");
    /**
     * Key under which the finished upgrade is recorded; once recorded, later calls only log that
     * the script already ran.
     */
    private static final String PLANT_KEY = "TaskDecomposeUpgradeService";

    /**
     * The version, iteration, dbKey and sqlFileName arguments are not read; the result's log
     * carries either the upgrade summary, a skip reason or the exception message.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // All queries and inserts share this new transaction, so markRollback in the catch block
        // discards any rows already batch-inserted when a later step throws.
        try(TXHandle txHandle = TX.requiresNew("TaskDecomposeRootRecordUpgradeService")) {
            try {
                if (!UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                    if (checkNeedUpgrade()) {
                        StringBuilder upgradeLog = upgrade();
                        result.setLog(upgradeLog.toString());
                        // The completion record is written only after upgrade returns without
                        // throwing, storing the same summary text as the result log.
                        UpdateRecordHelper.addRecord(PLANT_KEY, upgradeLog.toString(), null, true);
                    } else {
                        result.setLog("don't need upgrade.");
                    }
                } else {
                    result.setLog("this script had invoke.");
                }
                // Success is also reported for the two skip cases, not just after a real upgrade.
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                // The stack trace is flattened into one string, one frame per CRLF-terminated
                // line, and goes into errorInfo while the message goes into the log.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                txHandle.markRollback();
            }
        }
        return result;
    }

    /**
     * Returns a summary such as "upgrade success. insertDecomposeRootRecord
     * 3;insertDecomposeRecordExecutors 3;insertDecomposeRecordSupervisors 5;".
     */
    public StringBuilder upgrade() {
        Set<Long> taskIds = Sets.newHashSetWithExpectedSize(1024);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(8192);
        Map<Long, Set<Long>> taskSaveSupervisors = new HashMap<>(1024);
        Map<Long, Long> taskSaveExecutors = new HashMap<>(1024);

        findNeedData(taskIds, orgIds, taskSaveSupervisors, taskSaveExecutors);

        StringBuilder stringBuilder = new StringBuilder("upgrade success. ");

        Map<Long, Long> saveIdToDecomposeRecordIdMap = insertDecomposeRootRecord(orgIds, taskIds);
        stringBuilder.append("insertDecomposeRootRecord ").append(saveIdToDecomposeRecordIdMap.size()).append(";");
        // Child rows reference the new decompose ids, so with no root record inserted there is
        // nothing to attach them to.
        if (saveIdToDecomposeRecordIdMap.size() > 0) {
            int insertExecutorsCount = insertDecomposeRecordExecutors(saveIdToDecomposeRecordIdMap, taskSaveExecutors);
            stringBuilder.append("insertDecomposeRecordExecutors ").append(insertExecutorsCount).append(";");
            int insertSupervisorsCount = insertDecomposeRecordSupervisors(saveIdToDecomposeRecordIdMap, taskSaveSupervisors);
            stringBuilder.append("insertDecomposeRecordSupervisors ").append(insertSupervisorsCount).append(";");
        }

        return stringBuilder;
    }

    /**
     * Fills the four caller-owned collections in place; supervisors are loaded only for saves that
     * passed the executor filter.
     */
    private void findNeedData(Set<Long> taskIds, Set<Long> orgIds, Map<Long, Set<Long>> taskSaveSupervisors, Map<Long, Long> taskSaveExecutors) {
        String getDispatchOrgIdsSql = "select fid,forgid,ftaskid,fexecutorid from t_eb_tasksave where ftaskstatus = '1'";
        DataSet dispatchOrgDs = DB.queryDataSet("getTaskSaveDispatchOrgIds", DB_EPM, getDispatchOrgIdsSql, null);
        while (dispatchOrgDs != null && dispatchOrgDs.hasNext()) {
            Row dispatchRow = dispatchOrgDs.next();
            long id = dispatchRow.getLong("fid");
            long dispatchTaskId = dispatchRow.getLong("ftaskid");
            long dispatchOrgId = dispatchRow.getLong("forgid");
            long dispatchExecutorId = dispatchRow.getLong("fexecutorid");
            // A save lacking any of org, task or executor contributes nothing, including its
            // supervisors, because the supervisor query is keyed by taskSaveExecutors.
            if (IDUtils.isEmptyLong(dispatchOrgId) || IDUtils.isEmptyLong(dispatchTaskId) || IDUtils.isEmptyLong(dispatchExecutorId)) {
                continue;
            }
            taskIds.add(dispatchTaskId);
            orgIds.add(dispatchOrgId);
            // Keyed by the save's fid, one executor per save.
            taskSaveExecutors.put(id, dispatchExecutorId);
        }
        if (CollectionUtils.isNotEmpty(taskSaveExecutors.keySet())) {
            SqlBuilder dispatchSupervisorSql = new SqlBuilder();
            dispatchSupervisorSql.append("select fid,fsupervisor from t_eb_tasksupervisor where ");
            // The fid of t_eb_tasksupervisor is matched against save fids, so each supervisor row
            // is attached to the save with that id.
            dispatchSupervisorSql.appendIn("fid", taskSaveExecutors.keySet().toArray());
            DataSet dispatchSupervisorDs = DB.queryDataSet("getDispatchSupervisor", DB_EPM, dispatchSupervisorSql);
            while (dispatchSupervisorDs != null && dispatchSupervisorDs.hasNext()) {
                Row supervisorRow = dispatchSupervisorDs.next();
                long supervisorRowId = supervisorRow.getLong("fid");
                long supervisorId = supervisorRow.getLong("fsupervisor");
                if (IDUtils.isEmptyLong(supervisorRowId) || IDUtils.isEmptyLong(supervisorId)) {
                    continue;
                }
                // The set drops a supervisor listed twice for the same save.
                taskSaveSupervisors.computeIfAbsent(supervisorRowId, e -> new HashSet<>(5)).add(supervisorId);
            }
        }
    }

    /**
     * Returns "task_org_view" keys of decompose records with no parent, e.g. task 5, org 7, view 9
     * gives "5_7_9", so saves that already have a root are not inserted again.
     */
    private Set<String> getExistRootDecomposeRecord() {
        Set<String> existRootDecomposeRecord = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftask,forg,forgviewid from t_eb_taskdecompose where ");
        sqlBuilder.append("fparentdecompose is null or fparentdecompose = 0");
        DataSet ds = DB.queryDataSet("getExistRootDecomposeRecord", DB_EPM, sqlBuilder);
        while (ds != null && ds.hasNext()) {
            Row row = ds.next();
            String task = row.getString("ftask");
            String org = row.getString("forg");
            String orgView = row.getString("forgviewid");
            if (StringUtils.isEmpty(task) || StringUtils.isEmpty(org) || StringUtils.isEmpty(orgView)) {
                continue;
            }
            existRootDecomposeRecord.add(task + "_" + org + "_" + orgView);
        }
        return existRootDecomposeRecord;
    }

    /**
     * Maps each task id to its model; tasks with an empty id or model are left out, which later
     * makes their saves skip insertion.
     */
    private Map<Long, Long> getSubTaskModelMap(Set<Long> taskIds) {
        Map<Long, Long> subTaskModelMap = new HashMap<>(16);
        if (taskIds.size() > 0) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid,fmodelid from t_eb_task where ");
            sql.appendIn("fid", taskIds.toArray());
            DataSet ds = DB.queryDataSet("getSubTaskModel", DB_EPM, sql);
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long task = row.getLong("fid");
                Long modelId = row.getLong("fmodelid");
                if (IDUtils.isNotEmptyLong(task) && IDUtils.isNotEmptyLong(modelId)) {
                    subTaskModelMap.put(task, modelId);
                }
            }
        }
        return subTaskModelMap;
    }

    /**
     * Fetches org numbers in slices of paramIdList, each call returning the next start index until
     * it reaches the set size.
     */
    private Map<Long, String> getOrgDecomposeLongNumbers(Set<Long> orgIds) {
        Map<Long, String> orgDecomposeLongNumbers = new HashMap<>(16);
        if (orgIds.size() > 0) {
            List<Long> paramIdList = new ArrayList<>(orgIds);
            int fromIndex = 0;
            while (fromIndex < orgIds.size()) {
                fromIndex = getOrgNumber(orgIds, orgDecomposeLongNumbers, paramIdList, fromIndex);
            }
        }
        return orgDecomposeLongNumbers;
    }

    // Loads org numbers for one batch of up to 1000 ids and returns the start of the next batch
    private int getOrgNumber(Set<Long> orgIds, Map<Long, String> orgDecomposeLongNumbers, List<Long> paramIdList, int fromIndex) {
        // For 2500 ids the calls cover 0..1000, 1000..2000 and 2000..2500, then fromIndex becomes
        // 3000 and the loop stops.
        int toIndex = Math.min(fromIndex + 1000, orgIds.size());
        List<Long> paramIds = paramIdList.subList(fromIndex, toIndex);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fnumber from t_eb_structofent where ");
        sql.appendIn("fid", paramIds.toArray());
        DataSet ds = DB.queryDataSet("getOrgNumber", DB_EPM, sql);
        while (ds != null && ds.hasNext()) {
            Row orgRow = ds.next();
            // The number is wrapped in pipes, so "A01" is stored as "|A01|" and becomes the
            // record's long number.
            orgDecomposeLongNumbers.put(orgRow.getLong("fid"), "|" + orgRow.getString("fnumber") + "|");
        }
        fromIndex += 1000;
        return fromIndex;
    }

    /**
     * Builds one root decompose row per qualifying save, inserts them in one batch and returns
     * save fid to new decompose id.
     */
    public Map<Long, Long> insertDecomposeRootRecord(Set<Long> orgIds, Set<Long> taskIds) {
        Map<Long, String> orgDecomposeLongNumbers = getOrgDecomposeLongNumbers(orgIds);
        Set<String> existRootDecomposeRecord = getExistRootDecomposeRecord();
        Map<Long, Long> subTaskModelMap = getSubTaskModelMap(taskIds);
        String sql = "select fid,forgid,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,forgviewid,ftaskid from t_eb_tasksave where ftaskstatus = '1'";
        DataSet ds = DB.queryDataSet("insertDecomposeRootRecord", DB_EPM, sql);
        List<Object[]> decomposeRecord = Lists.newArrayListWithExpectedSize(8192);
        Map<String, Long> idRecord = new HashMap<>(8192);
        while (ds != null && ds.hasNext()) {
            Row row = ds.next();
            Long orgId = row.getLong("forgid");
            Long taskId = row.getLong("ftaskid");
            Long orgViewId = row.getLong("forgviewid");
            // A save whose task, org and view already form an existing root key is skipped, which
            // keeps repeated runs from duplicating roots.
            if (IDUtils.isEmptyLong(orgId) || IDUtils.isEmptyLong(taskId) || IDUtils.isEmptyLong(orgViewId)
                    || existRootDecomposeRecord.contains(taskId + "_" + orgId + "_" + orgViewId)) {
                continue;
            }
            Long manager = row.getLong("fcreaterid");
            Long modifier = row.getLong("fcreaterid");
            Date modifyDate = row.getDate("fcreatedate");
            Long model = subTaskModelMap.get(taskId);
            // Saves whose task has no model, or whose org has no number, are skipped as well.
            if (IDUtils.isEmptyLong(model)) {
                continue;
            }
            String longNumber = orgDecomposeLongNumbers.get(orgId);
            if (longNumber == null) {
                continue;
            }
            // Values follow the column order of the insert below; slot 0 is replaced by a
            // generated id, fparentdecompose 0 marks the row as a root, and status is the char
            // '1'.
            decomposeRecord.add(new Object[]{0L, orgId, taskId, '1', modifier, modifyDate, manager, model,
                    orgViewId, Long.valueOf(0L), longNumber, modifier, modifyDate});
            idRecord.put(taskId + "_" + orgId + "_" + orgViewId, row.getLong("fid"));
        }

        Map<Long, Long> saveIdToDecomposeRecordIdMap = new HashMap<>(8192);
        if (CollectionUtils.isNotEmpty(decomposeRecord)) {
            // Ids are generated in one call and assigned by list position, so ids[i] belongs to
            // decomposeRecord.get(i).
            long[] ids = GlobalIdUtil.genGlobalLongIds(decomposeRecord.size());
            for (int i = 0; i < decomposeRecord.size(); i++) {
                decomposeRecord.get(i)[0] = ids[i];
                // Slots 2, 1 and 8 hold task, org and view, rebuilding the same "task_org_view"
                // key used in idRecord to find the save fid.
                saveIdToDecomposeRecordIdMap.put(idRecord.get(decomposeRecord.get(i)[2] + "_" + decomposeRecord.get(i)[1] + "_" + decomposeRecord.get(i)[8]), ids[i]);
            }
        }
        if (CollectionUtils.isNotEmpty(decomposeRecord)) {
            String backupSql = "insert into t_eb_taskdecompose(fid,forg,ftask,fstatus,fmodifier,fmodifydate,fmanager,fmodel,forgviewid,fparentdecompose,flongnumber,fcreater,fcreatedate) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecord);
        }

        return saveIdToDecomposeRecordIdMap;
    }

    /**
     * Returns how many executor rows were inserted, counting only saves present in
     * saveIdToDecomposeRecordIdMap.
     */
    private Integer insertDecomposeRecordExecutors(Map<Long, Long> saveIdToDecomposeRecordIdMap, Map<Long, Long> taskSaveExecutors) {
        if (taskSaveExecutors.size() == 0) {
            return 0;
        }
        List<Object[]> decomposeRecordExecutors = Lists.newArrayListWithExpectedSize(taskSaveExecutors.size());
        // One id is reserved for every save with an executor, but i advances only when a row is
        // added, so ids for saves without a root record go unused.
        long[] ids = GlobalIdUtil.genGlobalLongIds(taskSaveExecutors.size());
        int i = 0;
        for(Map.Entry<Long,Long> entry: taskSaveExecutors.entrySet()){
            Long saveId =entry.getKey();
            Long executorId = entry.getValue();
            if (saveIdToDecomposeRecordIdMap.containsKey(saveId)) {
                decomposeRecordExecutors.add(new Object[]{ids[i++], saveIdToDecomposeRecordIdMap.get(saveId), executorId});
            }
        }

        if (CollectionUtils.isNotEmpty(decomposeRecordExecutors)) {
            String backupSql = "insert into t_eb_taskdec_executor(fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecordExecutors);
        }
        return decomposeRecordExecutors.size();
    }

    /**
     * Same pattern as the executor insert, except each save can contribute several rows, one per
     * supervisor.
     */
    private Integer insertDecomposeRecordSupervisors(Map<Long, Long> saveIdToDecomposeRecordIdMap, Map<Long, Set<Long>> taskSaveSupervisors) {
        if (taskSaveSupervisors.size() == 0) {
            return 0;
        }
        int count = 0;
        // Sizes the id array to all supervisors across all saves, e.g. saves with 2 and 3
        // supervisors reserve 5 ids even if only one save gets a root record.
        for (Set<Long> supervisors : taskSaveSupervisors.values()) {
            count = count + supervisors.size();
        }
        List<Object[]> decomposeRecordSupervisors = Lists.newArrayListWithExpectedSize(count);
        long[] ids = GlobalIdUtil.genGlobalLongIds(count);
        int i = 0;
        for(Map.Entry<Long, Set<Long>> entry : taskSaveSupervisors.entrySet()){
            Long saveId =entry.getKey();
            if (saveIdToDecomposeRecordIdMap.containsKey(saveId)) {
                Set<Long> supervisors = entry.getValue();
                for (Long supervisor : supervisors) {
                    decomposeRecordSupervisors.add(new Object[]{ids[i++], saveIdToDecomposeRecordIdMap.get(saveId), supervisor});
                }
            }
        }

        if (CollectionUtils.isNotEmpty(decomposeRecordSupervisors)) {
            String backupSql = "insert into t_eb_taskdec_supervisor(fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DB_EPM, backupSql, decomposeRecordSupervisors);
        }

        return decomposeRecordSupervisors.size();
    }

    /**
     * True when at least one task-save row with status '1' exists, since ResultSet.next returns
     * whether a first row is present.
     */
    private boolean checkNeedUpgrade() {
        String sql1 = "select fid from t_eb_tasksave where ftaskstatus = '1'";
        Boolean needDel = DB.query(DB_EPM, sql1, ResultSet::next);
        return needDel;
    }
}
