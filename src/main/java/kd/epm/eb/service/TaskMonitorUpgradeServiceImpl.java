/*
 * Marks tasks that have a predecessor in t_eb_taskrely by setting fmoniop and fpretaskstatus to
 * '1' in t_eb_task, as an upgrade step that runs once. It uses the same guard as the executor
 * upgrade: a new transaction, an isUpdated check on PLANT_KEY, then checkNeedUpgrade, upgrade, and
 * addRecord with the log. upgrade gathers distinct task ids from getSubTaskOfHasPreTasks and
 * passes them to one UPDATE with an IN list. An exception marks rollback and returns the message
 * and stack trace as a failed result.
 */
package kd.epm.eb.service;

import java.sql.ResultSet;
import java.util.HashSet;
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
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 设置填报看板数据
 */
public class TaskMonitorUpgradeServiceImpl implements IUpgradeService {

    private static final DBRoute DB_EPM=DBRoute.of("epm");
    /**
     * This key must match between the isUpdated check and the addRecord call, and it also names
     * the transaction.
     */
    private static final String PLANT_KEY="TaskMonitorUpgradeService";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew(PLANT_KEY)) {
            try {
                //当前脚本不执行重复
                if (!UpdateRecordHelper.isUpdated(PLANT_KEY)){
                    //判断是否需要升级
                    if(checkNeedUpgrade()){
                        StringBuilder upgradeLog= upgrade();

                        result.setLog(upgradeLog.toString());
                        //脚本调用成功后，就更新记录表
                        UpdateRecordHelper.addRecord(PLANT_KEY,upgradeLog.toString(), null, true);
                    }else {
                        result.setLog("don't need upgrade.");
                    }
                }else{
                    result.setLog("this script had invoke.");
                }
                // Success is reported even when the step was skipped.
                result.setSuccess(true);
            } catch (Exception e) {
                ((UpgradeResult)result).setSuccess(false);

                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                ((UpgradeResult)result).setLog(e.getMessage());
                ((UpgradeResult)result).setErrorInfo(sb.toString());
                // Rolling back discards the task update if recording or any earlier step threw.
                tx.markRollback();
            }
            return result;
        }
    }

    public StringBuilder upgrade(){

        StringBuilder stringBuilder=new StringBuilder("upgrade success. ");
        //获取本身有依赖任务的子任务
        Set<Long> subTaskIds = getSubTaskOfHasPreTasks();
        // The log has no space before the count, so two tasks give "upgrade success.
        // SubTaskOfHasPreTasks size2;".
        stringBuilder.append("SubTaskOfHasPreTasks size").append(subTaskIds.size()).append(";");
        //设置子任务为新的默认值
        setSubTaskMonitorDefaultValue(subTaskIds);
        return stringBuilder;
    }

    /**
     *设置有依赖任务的子任务新的默认值-------父任务的操作和状态不变
     */
    private void setSubTaskMonitorDefaultValue(Set<Long> subTaskIds) {
        // When no ids were found, no statement is sent.
        if (subTaskIds.size()>0){
            SqlBuilder sql=new SqlBuilder();
            sql.append("update t_eb_task set fmoniop='1',fpretaskstatus ='1' where ");
            // Only the listed task ids are updated; other task rows keep their current values.
            sql.appendIn("fid",subTaskIds.toArray());
            DB.execute(DB_EPM,sql);
        }
    }

    /**
     *获取t_eb_taskrely中有依赖任务的子任务
     */
    private Set<Long> getSubTaskOfHasPreTasks() {
        // The set removes duplicates, so a task with several predecessors is updated once; rows
        // (10,1), (10,2), (11,3) give {10, 11}.
        Set<Long> taskIds=new HashSet<Long>(16);
        String sql="select fid,fbasedataid from t_eb_taskrely where fbasedataid != 0 and fbasedataid is not null";
        DataSet ds = DB.queryDataSet("getSubTaskOfHasPreTasks", DB_EPM, sql);
        while (ds != null && ds.hasNext()) {
            Row row = ds.next();
            Long subTaskId = row.getLong("fid");
            Long baseDataId = row.getLong("fbasedataid");
            if (IDUtils.isNotEmptyLong(subTaskId) || IDUtils.isNotEmptyLong(baseDataId)){
                taskIds.add(subTaskId);
            }
        }
        return taskIds;
    }

    /**
     * 判断是否需要升级
     */
    private boolean checkNeedUpgrade() {

        String sql1="select fid from t_eb_taskrely where fbasedataid != 0 and fbasedataid is not null";
        //表中有数据就需要执行
        return DB.query(DB_EPM, sql1, ResultSet::next);
    }

}
