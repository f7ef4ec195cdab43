/*
 * Runs once as a pre-SQL upgrade step that rebinds organisation rows stored against a task list so
 * that each row points to a single task. Two tables are handled this way: the organisation-save
 * table and the distribution-organisation table. In each, rows whose task column is null or zero
 * are grouped by task list id, and the tasks of each list are read from t_eb_task. One new row is
 * inserted for each pair of task and original row, using fresh global ids. The supervisor entries
 * of every original row are then copied to each of its new rows, and the original rows and entries
 * are written to backup tables when those exist. The entry method checks columns and pending rows,
 * runs the needed upgrades inside one transaction handle, and writes an upgrade record under one
 * key so that later runs skip the work.
 */
package kd.epm.eb.service;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 在分发子任务发布后，将任务列表与需要分发的组织，绑定到子任务上 and 将分发组织对应视图，绑定到子任务上
 * 1. 查询上表，获取到对应的任务列表id，
 * 2. 再通过任务列表id关联task，获取到对应的task
 * 3. 将t_eb_task的fid、t_eb_task.ftasklistid一对多关系转化为一对一
 */
public class TaskDispatchUpgradeServiceImpl implements IUpgradeService {
    /**
     * Route to the epm database; every query, column lookup and batch insert in this class goes
     * through it.
     */
    private static final DBRoute DB_EPM = DBRoute.of("epm");
    /**
     * Used both as the transaction name and as the upgrade-record key read by isUpdated and
     * written by addRecord, so changing it makes the upgrade run again.
     */
    private static final String PLANT_KEY = "TaskDispatchUpgradeService";

    /**
     * Entry point called before the upgrade SQL runs; it returns a result instead of throwing. It
     * reports failure only when neither t_eb_tasksave.ftaskid nor t_eb_taskdistorg.ftask exists.
     * It reports success with a skip message when the record exists or no rows are pending.
     * Otherwise it upgrades each table that has pending rows and records completion.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A new transaction wraps the checks, both upgrades and the record insert;
        // try-with-resources closes the handle whether the block returns or fails.
        try (TXHandle tx = TX.requiresNew(PLANT_KEY)) {
            try {
                // 判断升级脚本是否执行过, 如果执行过, 不再执行
                if (!UpdateRecordHelper.isUpdated(PLANT_KEY)) {
                    // 检查表字段是否有本次新加的字段，如果没有，表示meta未生效，提示升级失败
                    if (!checkOrgSaveHasColumnTaskId() && !checkDisOrgHasColumnTask()) {
                        result.setSuccess(false);
                        result.setLog("add column for upgrade fail");
                        return result;
                    } else if (checkNeedUpgradeDisOrg() || checkNeedUpgradeOrgSave()) {
                        StringBuilder stringBuilder = new StringBuilder("table");
                        if (checkNeedUpgradeOrgSave()) {
                            upgradeOrgSave();
                            stringBuilder.append(" t_eb_tasksave ");
                        }
                        if (checkNeedUpgradeDisOrg()) {
                            upgradeDisOrg();
                            stringBuilder.append(" t_eb_taskdistorg ");
                        }
                        stringBuilder.append(" upgrade success.");
                        result.setLog(stringBuilder.toString());
                        // 插入升级记录
                        UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);

                    } else {
                        result.setLog("table t_eb_tasksave and t_eb_taskdistorg don't need upgrade.");
                    }
                } else {
                    result.setLog("this script had invoke.");
                }
                // Reached on every path that neither threw nor returned early, including both skip
                // cases.
                result.setSuccess(true);
                return result;
            } catch (Exception e) {
                //升级失败
                result.setSuccess(false);
                // The log gets only the exception message; the full stack trace, one frame per
                // CRLF-terminated line, goes into the error info.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                // Marks the transaction opened above for rollback when the handle closes, instead
                // of letting it commit.
                tx.markRollback();
                return result;
            }
        }
    }

    /**
     * 升级分发组织表数据，
     */
    public void upgradeDisOrg() {

        // In this table ftaskid holds the task list id and ftask the task id; only rows whose
        // ftask is null or zero are read, so rows already bound to a task are left alone.
        String sql = "select fid,ftaskid,forgid,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,ftaskstatus,frangevalue,forgviewid from t_eb_taskdistorg where ftask is null or ftask = 0";

        // 1. 将需要更新的t_task_list的id，与它的维度表数据进行绑定，找到所有的任务列表关联的任务表的idmap
        Map<Long, List<Object[]>> needUpgradeTaskList = new HashMap<>(16);
        // 2. 存储需要删除的数据主表的id
        List<Object[]> needRemove = new ArrayList<>(16);

        // Every pending row is kept for backup, whether or not its task list turns out to have
        // tasks.
        List<Object[]> needBackup = new ArrayList<>(16);
        List<Long> taskDistorgIdList = new ArrayList<>(10);
        DB.query(DB_EPM, sql, rs -> {
            while (rs.next()) {
                // 任务列表id
                long taskListId = rs.getLong("ftaskid");
                long id = rs.getLong("fid");
                taskDistorgIdList.add(id);
                needRemove.add(new Object[]{id});
                long orgId = rs.getLong("forgid");
                long creator = rs.getLong("fcreaterid");
                Timestamp createDate = rs.getTimestamp("fcreatedate");
                long modifier = rs.getLong("fmodifier");
                Timestamp modifyDate = rs.getTimestamp("fmodifydate");
                long executor = rs.getLong("fexecutorid");
                String taskStatus = rs.getString("ftaskstatus");
                String orgRange = rs.getString("frangevalue");
                long orgView = rs.getLong("forgviewid");
                // One 11-element array per row, in the backup insert's column order: org, creator,
                // create date, modifier, modify date, executor, status, range, view, then the
                // original row id at index 9 and the task list id at index 10.
                Object[] data = new Object[]{orgId, creator, createDate, modifier, modifyDate, executor, taskStatus, orgRange, orgView, id, taskListId};
                needBackup.add(data);
                // Rows are grouped by task list id; the map is filled as a side effect of the
                // callback, and the value the callback returns is not used.
                List<Object[]> dataList = needUpgradeTaskList.get(taskListId);
                if (CollectionUtils.isEmpty(dataList)) {
                    dataList = new ArrayList<>(10);
                }
                dataList.add(data);
                needUpgradeTaskList.put(taskListId, dataList);

            }
            return needUpgradeTaskList;
        });
        // When no rows are pending the key set is empty and the method does nothing further,
        // including no backup.
        Set<Long> taskListIds = needUpgradeTaskList.keySet();
        // 查询任务表数据，已任务列表为维度，分成多个map
        Map<Long, Set<Long>> taskMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(taskListIds)) {
            // appendIn builds the IN clause over every pending task list id, and the result
            // becomes task list id → set of task ids; lists with no tasks get no entry.
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,ftasklistid from t_eb_task where");
            sqlBuilder.appendIn("ftasklistid", new ArrayList<>(taskListIds));

            DB.query(DB_EPM, sqlBuilder, rs -> {
                while (rs.next()) {
                    long fid = rs.getLong("fid");
                    long ftasklistid = rs.getLong("ftasklistid");
                    Set<Long> taskSet = taskMap.get(ftasklistid);
                    if (CollectionUtils.isEmpty(taskSet)) {
                        taskSet = new HashSet<>(16);
                    }
                    taskSet.add(fid);
                    taskMap.put(ftasklistid, taskSet);
                }
                return taskMap;
            });
            Iterator<Map.Entry<Long, Set<Long>>> iterator = taskMap.entrySet().iterator();

            // 将数据放到分发组织表，然后查找相关的主管，放到子表里  1. 保存 t_eb_taskdistorg    2. 保存 t_eb_tasksupervisor
            String insertSql = "insert into t_eb_taskdistorg(fid,ftask,ftaskid,forgid,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,ftaskstatus,frangevalue,forgviewid) values (?,?,?,?,?,?,?,?,?,?,?,?)";
            List<Object[]> paramList = new ArrayList<>(10);
            Map<Long, List<Long>> refIdMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<Long, Set<Long>> next = iterator.next();
                Long key = next.getKey();
                Set<Long> value = next.getValue();
                List<Object[]> objects = needUpgradeTaskList.get(key);
                if (CollectionUtils.isNotEmpty(objects) && CollectionUtils.isNotEmpty(value)) {
                    // One new id is drawn per pair of task and original row. Example: a list with
                    // tasks T1, T2 and rows A, B gets four ids; the outer loop over tasks yields
                    // (T1,A), (T1,B), (T2,A), (T2,B), so refIdMap ends with A → [id0, id2] and B →
                    // [id1, id3].
                    long[] ids = GlobalIdUtil.genGlobalLongIds(value.size() * objects.size());
                    int index = 0;
                    for (Long taskId : value) {
                        for (Object[] orgData : objects) {
                            // Fields 0 to 8 are copied unchanged; only fid, ftask and ftaskid (the
                            // list id from the map key) are set anew. Rows whose list has no tasks
                            // get no copies.
                            Object[] param = new Object[]{ids[index], taskId, key, orgData[0], orgData[1], orgData[2], orgData[3], orgData[4], orgData[5], orgData[6], orgData[7], orgData[8]};
                            paramList.add(param);
                            // refIdMap links each original row id to the ids of its copies and
                            // drives the supervisor copy below.
                            List<Long> newSaveIdList = refIdMap.get(orgData[9]);
                            if (CollectionUtils.isEmpty(newSaveIdList)) {
                                newSaveIdList = new ArrayList<>(10);
                            }
                            newSaveIdList.add(ids[index]);
                            refIdMap.put((Long) orgData[9], newSaveIdList);
                            index++;
                        }
                    }
                }
            }
            // The copies are inserted before the supervisor entries that point to them are built.
            DB.executeBatch(DB_EPM, insertSql, paramList);

            List<Object[]> insertSupervisor = new ArrayList<>(10);
            List<Object[]> backSupervisor = new ArrayList<>(10);
            // 查询相关主管
            String querySupervisor = getQuerySupervisorSql();
            if (CollectionUtils.isNotEmpty(refIdMap.keySet())) {
                // The query is the fixed prefix ending in "in (", plus the placeholder text from
                // getBatchParamsSql for refIdMap.size() values, closed here; the key set is passed
                // as the same number of parameters.
                String batchParamsSql = SqlBatchUtils.getBatchParamsSql(refIdMap.size());
                querySupervisor = querySupervisor + batchParamsSql + ")";
                try (DataSet dataSet = DB.queryDataSet("querySupervisor", DB_EPM, querySupervisor, refIdMap.keySet().toArray())) {
                    while (Objects.nonNull(dataSet) && dataSet.hasNext()) {
                        Row next = dataSet.next();
                        Object[] backData = new Object[5];
                        long fid = next.getLong("fid");
                        long fentryid = next.getLong("fentryid");
                        long fseq = next.getLong("fseq");
                        long fsupervisor = next.getLong("fsupervisor");
                        long fuserfield = next.getLong("fuserfield");
                        backData[0] = fid;
                        backData[1] = fentryid;
                        backData[2] = fseq;
                        backData[3] = fsupervisor;
                        backData[4] = fuserfield;
                        backSupervisor.add(backData);
                        // The query is limited to refIdMap keys, so each supervisor row finds its
                        // list of copy ids. Every copy gets its own entry with a new fentryid,
                        // keeping sequence, supervisor and user field, while the original entry
                        // goes to the backup list.
                        List<Long> newSaveIdList = refIdMap.get(fid);
                        for (Long saveId : newSaveIdList) {
                            Object[] objects = new Object[5];
                            objects[0] = saveId;
                            objects[1] = GlobalIdUtil.genGlobalLongId();
                            objects[2] = fseq;
                            objects[3] = fsupervisor;
                            objects[4] = fuserfield;
                            insertSupervisor.add(objects);
                        }
                    }
                }
            }
            // Each backup insert runs only when its backup table exists. The row backup uses the
            // 11-column order built above, and the supervisor backup holds the original entries,
            // not the copies.
            if (SqlBatchUtils.hasTable("t_eb_taskdistorg_bak") && CollectionUtils.isNotEmpty(needBackup)) {
                String backupSql = "insert into t_eb_taskdistorg_bak(forgid,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,ftaskstatus,frangevalue,forgviewid,fid,ftaskid) values (?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(DB_EPM, backupSql, needBackup);
            }
            if (CollectionUtils.isNotEmpty(insertSupervisor)) {
                String insertSupervisorSql = "insert into t_eb_tasksupervisor(fid,fentryid,fseq,fsupervisor,fuserfield) values(?,?,?,?,?)";
                DB.executeBatch(DB_EPM, insertSupervisorSql, insertSupervisor);
            }
            if (SqlBatchUtils.hasTable("t_eb_tasksupervisor_bak") && CollectionUtils.isNotEmpty(backSupervisor)) {
                String backupSql = "insert into t_eb_tasksupervisor_bak(fid,fentryid,fseq,fsupervisor,fuserfield) values(?,?,?,?,?)";
                DB.executeBatch(DB_EPM, backupSql, backSupervisor);
            }
        }
    }

    public void upgradeOrgSave() {
        // Same flow as upgradeDisOrg, but here ftasklistid holds the task list id and ftaskid is
        // the task column being filled, so pending rows are those with a null or zero ftaskid.
        String sql = "select fid,ftasklistid,forgid,forgrange,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,ftaskstatus,forgviewid from t_eb_tasksave where ftaskid is null or ftaskid =0";

        // 1. 将需要更新的t_task_list的id，与它的维度表数据进行绑定，找到所有的任务列表关联的任务表的idmap
        Map<Long, List<Object[]>> needUpgradeTaskList = new HashMap<>(16);
        // 2. 存储需要删除的数据主表的id
        List<Object[]> needRemove = new ArrayList<>(16);

        List<Object[]> needBackup = new ArrayList<>(16);
        List<Long> orgSaveIdList = new ArrayList<>(10);
        DB.query(DB_EPM, sql, rs -> {
            while (rs.next()) {
                // 任务列表id
                long taskListId = rs.getLong("ftasklistid");
                long id = rs.getLong("fid");
                orgSaveIdList.add(id);
                needRemove.add(new Object[]{id});
                long orgId = rs.getLong("forgid");
                String orgRange = rs.getString("forgrange");
                long creator = rs.getLong("fcreaterid");
                Timestamp createDate = rs.getTimestamp("fcreatedate");
                long modifier = rs.getLong("fmodifier");
                Timestamp modifyDate = rs.getTimestamp("fmodifydate");
                long executor = rs.getLong("fexecutorid");
                String taskStatus = rs.getString("ftaskstatus");
                long orgView = rs.getLong("forgviewid");
                // Layout differs from the distribution table: org range comes second, right after
                // the org id, matching both the insert and the backup column order below; index 9
                // is still the original row id and index 10 the task list id.
                Object[] data = new Object[]{orgId, orgRange, creator, createDate, modifier, modifyDate, executor, taskStatus, orgView, id, taskListId};
                needBackup.add(data);
                List<Object[]> dataList = needUpgradeTaskList.get(taskListId);
                if (CollectionUtils.isEmpty(dataList)) {
                    dataList = new ArrayList<>(10);
                }
                dataList.add(data);
                needUpgradeTaskList.put(taskListId, dataList);

            }
            return needUpgradeTaskList;
        });
        Set<Long> taskListIds = needUpgradeTaskList.keySet();
        // 查询任务表数据，已任务列表为维度，分成多个map
        Map<Long, Set<Long>> taskMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(taskListIds)) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,ftasklistid from t_eb_task where");
            sqlBuilder.appendIn("ftasklistid", new ArrayList<>(taskListIds));

            DB.query(DB_EPM, sqlBuilder, rs -> {
                while (rs.next()) {
                    long fid = rs.getLong("fid");
                    long ftasklistid = rs.getLong("ftasklistid");
                    Set<Long> taskSet = taskMap.get(ftasklistid);
                    if (CollectionUtils.isEmpty(taskSet)) {
                        taskSet = new HashSet<>(16);
                    }
                    taskSet.add(fid);
                    taskMap.put(ftasklistid, taskSet);
                }
                return taskMap;
            });
            Iterator<Map.Entry<Long, Set<Long>>> iterator = taskMap.entrySet().iterator();

            // 将数据放到组织保存表，然后查找相关的主管，放到子表里  1. 保存 t_eb_tasksave    2. 保存 t_eb_tasksupervisor
            String insertSql = "insert into t_eb_tasksave(fid,ftaskid,ftasklistid,forgid,forgrange,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,ftaskstatus,forgviewid) values (?,?,?,?,?,?,?,?,?,?,?,?)";
            List<Object[]> paramList = new ArrayList<>(10);
            Map<Long, List<Long>> refIdMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<Long, Set<Long>> next = iterator.next();
                Long key = next.getKey();
                Set<Long> value = next.getValue();
                List<Object[]> objects = needUpgradeTaskList.get(key);
                if (CollectionUtils.isNotEmpty(objects) && CollectionUtils.isNotEmpty(value)) {
                    // Same expansion as in upgradeDisOrg, tasks × original rows new ids, but the
                    // task id goes into ftaskid and the list id into ftasklistid.
                    long[] ids = GlobalIdUtil.genGlobalLongIds(value.size() * objects.size());
                    int index = 0;
                    for (Long taskId : value) {
                        for (Object[] orgData : objects) {
                            Object[] param = new Object[]{ids[index], taskId, key, orgData[0], orgData[1], orgData[2], orgData[3], orgData[4], orgData[5], orgData[6], orgData[7], orgData[8]};
                            paramList.add(param);
                            List<Long> newSaveIdList = refIdMap.get(orgData[9]);
                            if (CollectionUtils.isEmpty(newSaveIdList)) {
                                newSaveIdList = new ArrayList<>(10);
                            }
                            newSaveIdList.add(ids[index]);
                            refIdMap.put((Long) orgData[9], newSaveIdList);
                            index++;
                        }
                    }
                }
            }
            DB.executeBatch(DB_EPM, insertSql, paramList);

            List<Object[]> insertSupervisor = new ArrayList<>(10);
            List<Object[]> backSupervisor = new ArrayList<>(10);
            // 查询相关主管
            String querySupervisor = getQuerySupervisorSql();
            if (CollectionUtils.isNotEmpty(refIdMap.keySet())) {
                String batchParamsSql = SqlBatchUtils.getBatchParamsSql(refIdMap.size());
                // Supervisor entries of both tables live in t_eb_tasksupervisor, keyed by the
                // parent row id, so the same copy logic applies here.
                querySupervisor = querySupervisor + batchParamsSql + ")";
                try (DataSet dataSet = DB.queryDataSet("querySupervisor", DB_EPM, querySupervisor, refIdMap.keySet().toArray())) {
                    while (Objects.nonNull(dataSet) && dataSet.hasNext()) {
                        Row next = dataSet.next();
                        Object[] backData = new Object[5];
                        long fid = next.getLong("fid");
                        long fentryid = next.getLong("fentryid");
                        long fseq = next.getLong("fseq");
                        long fsupervisor = next.getLong("fsupervisor");
                        long fuserfield = next.getLong("fuserfield");
                        backData[0] = fid;
                        backData[1] = fentryid;
                        backData[2] = fseq;
                        backData[3] = fsupervisor;
                        backData[4] = fuserfield;
                        backSupervisor.add(backData);
                        List<Long> newSaveIdList = refIdMap.get(fid);
                        for (Long saveId : newSaveIdList) {
                            Object[] objects = new Object[5];
                            objects[0] = saveId;
                            objects[1] = GlobalIdUtil.genGlobalLongId();
                            objects[2] = fseq;
                            objects[3] = fsupervisor;
                            objects[4] = fuserfield;
                            insertSupervisor.add(objects);
                        }
                    }
                }
            }
            if (SqlBatchUtils.hasTable("t_eb_tasksave_bak") && CollectionUtils.isNotEmpty(needBackup)) {
                String backupSql = "insert into t_eb_tasksave_bak(forgid,forgrange,fcreaterid,fcreatedate,fmodifier,fmodifydate,fexecutorid,ftaskstatus,forgviewid,fid,ftasklistid) values (?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(DB_EPM, backupSql, needBackup);
            }
            if (CollectionUtils.isNotEmpty(insertSupervisor)) {
                String insertSupervisorSql = "insert into t_eb_tasksupervisor(fid,fentryid,fseq,fsupervisor,fuserfield) values(?,?,?,?,?)";
                DB.executeBatch(DB_EPM, insertSupervisorSql, insertSupervisor);
            }
            if (SqlBatchUtils.hasTable("t_eb_tasksupervisor_bak") && CollectionUtils.isNotEmpty(backSupervisor)) {
                String backupSql = "insert into t_eb_tasksupervisor_bak(fid,fentryid,fseq,fsupervisor,fuserfield) values(?,?,?,?,?)";
                DB.executeBatch(DB_EPM, backupSql, backSupervisor);
            }
        }
    }

    /**
     * Prefix only; callers append the placeholder list and the closing parenthesis.
     */
    private String getQuerySupervisorSql() {
        return "select fid,fentryid,fseq,fsupervisor,fuserfield from t_eb_tasksupervisor where fid in (";
    }

    private SqlBuilder getSupervisorSql(List<Long> ids) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fentryid,fseq,fsupervisor,fuserfield from t_eb_tasksupervisor where");
        sqlBuilder.appendIn("fid", new ArrayList<>(ids));
        return sqlBuilder;
    }


    /**
     * 检查是否有任务id这个字段
     */
    private boolean checkOrgSaveHasColumnTaskId() {
        // Column names are compared ignoring case, so the check holds whatever case the database
        // reports; an empty column list gives false.
        List<String> columns = DB.getColumnNames(DB_EPM, "t_eb_tasksave");
        for (String columnName : columns) {
            if ("ftaskid".equalsIgnoreCase(columnName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same case-insensitive scan, for the ftask column of the distribution table.
     */
    private boolean checkDisOrgHasColumnTask() {
        List<String> columns = DB.getColumnNames(DB_EPM, "t_eb_taskdistorg");
        for (String columnName : columns) {
            if ("ftask".equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否需要进行升级，主要判断表中是否有不存在ftaskid的数据
     */
    private boolean checkNeedUpgradeOrgSave() {
        // ResultSet::next returns true as soon as one pending row exists, so the result only tells
        // whether any row has a null or zero ftaskid, not how many.
        String sql = "select fid,ftaskid,ftasklistid from t_eb_tasksave where ftaskid is null or ftaskid = 0";
        boolean needUpgrade = DB.query(DB_EPM, sql, ResultSet::next);
        return needUpgrade;
    }

    private boolean checkNeedUpgradeDisOrg() {
        // Same existence test for the distribution table, where the pending column is ftask.
        String sql = "select fid,ftask,ftaskid from t_eb_taskdistorg where ftask is null or ftask = 0";
        boolean needUpgrade = DB.query(DB_EPM, sql, ResultSet::next);
        return needUpgrade;
    }


}
