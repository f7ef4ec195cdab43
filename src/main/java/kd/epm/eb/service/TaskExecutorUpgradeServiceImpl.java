/*
 * Copies the single executor id held on each row of three task tables into a matching executor
 * child table, as an upgrade step that runs once. beforeExecuteSqlWithResult opens a new
 * transaction and skips the work if UpdateRecordHelper already has an entry under PLANT_KEY.
 * Otherwise it asks checkNeedAppendExecutors whether any source table has a non-zero executor,
 * then runs upgrade, which calls upgradeExecutors for each table pair, and records the combined
 * log. Any exception marks the transaction for rollback and returns a failed result carrying the
 * message and stack trace.
 */
package kd.epm.eb.service;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UpdateRecordHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 处理任务主表数据到任务执行人表
 */
public class TaskExecutorUpgradeServiceImpl implements IUpgradeService {

    private static final DBRoute DB_EPM=DBRoute.of("epm");
    /**
     * The same string is checked with isUpdated, written with addRecord and used as the
     * transaction name, so these uses must stay in step.
     */
    private static final String PLANT_KEY="TaskExecutorUpgradeService";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // The inserts run in a new transaction, so markRollback in the catch below discards every
        // table's rows if any step fails.
        try (TXHandle tx = TX.requiresNew(PLANT_KEY)) {
            try {
                //当前脚本不执行重复
                if (!UpdateRecordHelper.isUpdated(PLANT_KEY)){
                    //判断是否需要升级
                    if(checkNeedAppendExecutors()){
                        StringBuilder upgradeLog= upgrade();

                        result.setLog(upgradeLog.toString());
                        //脚本调用成功后，就更新记录表
                        UpdateRecordHelper.addRecord(PLANT_KEY,upgradeLog.toString(), null, true);
                    }else {
                        result.setLog("executors don't need upgrade.");
                    }
                }else{
                    result.setLog("this script had invoke.");
                }
                // Success is also reported on the two skip paths, where nothing was written.
                result.setSuccess(true);
            } catch (Exception e) {
                ((UpgradeResult)result).setSuccess(false);

                // Each stack frame goes on its own CRLF-terminated line in the error info, while
                // the log gets only the exception message.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                ((UpgradeResult)result).setLog(e.getMessage());
                ((UpgradeResult)result).setErrorInfo(sb.toString());
                tx.markRollback();
            }
            return result;
        }



    }


    /*
     *设置数据
     */
    public StringBuilder upgrade(){
        // The log is this prefix plus one segment per table, for example "upgrade success.
        // t_eb_tasksave insert executors 3;" followed by the other two tables' segments.
        StringBuilder upgradeLog=new StringBuilder("upgrade success. ");
        upgradeLog.append(upgradeExecutors("t_eb_tasksave","t_eb_tasksave_executors"));
        upgradeLog.append(upgradeExecutors("t_eb_taskdistorg", "t_eb_taskorg_executors"));
        upgradeLog.append(upgradeExecutors("t_eb_taskprocess","t_eb_taskproces_executors"));
        return upgradeLog;
    }

    /*
    * 更改数据
     */
    public String upgradeExecutors(String tableName,String executorTable){
        //查询到任务上的执行人字段
        String sql="select fid,fexecutorid from "+ tableName+" where fexecutorid is not null and fexecutorid != 0";
        // The query already excludes null and zero executors, so every row read here becomes one
        // child row.
        DataSet ds = DB.queryDataSet("upgradeExecutors"+tableName, DB_EPM, sql, null);
        // Each entry is laid out as fpkid, fid, fbasedataid, matching the insert column order
        // below; the capacity is only a sizing hint.
        List<Object[]> executors= Lists.newArrayListWithExpectedSize(8192);
        while (null != ds && ds.hasNext()){
            Row row=ds.next();
            long id = row.getLong("fid");
            long executor = row.getLong("fexecutorid");
            Object[] data=new Object[3];
            data[0]=0L;
            data[1]=id;
            data[2]=executor;
            executors.add(data);
        }
        if (CollectionUtils.isNotEmpty(executors)){
            //申请全局ID，替换掉默认值 0L
            long[] ids = GlobalIdUtil.genGlobalLongIds(executors.size());
            for (int i = 0; i <executors.size() ; i++) {
                executors.get(i)[0]=ids[i];
            }
        }
        if (CollectionUtils.isNotEmpty(executors)){
            //插入到执行人子表
            String backupSql="insert into "+ executorTable +"(fpkid,fid,fbasedataid) values(?,?,?)";
            // A single batch inserts every child row, linking the parent fid to its executor as
            // fbasedataid.
            DB.executeBatch(DB_EPM,backupSql,executors);
            return tableName+" insert executors "+executors.size()+";";
        }else{
            return tableName+"  executors is empty;";
        }
    }

    /**
     * 判断是否需要升级
     */
    private boolean checkNeedAppendExecutors() {

        String sql1="select fid from t_eb_tasksave where fexecutorid is not null and fexecutorid != 0";
        String sql2="select fid from t_eb_taskdistorg where fexecutorid is not null and fexecutorid != 0";
        String sql3="select fid from t_eb_taskprocess where fexecutorid is not null and fexecutorid != 0";
        //只要其中有个表有数据就需要执行
        return DB.query(DB_EPM, sql1, ResultSet::next) || DB.query(DB_EPM, sql2, ResultSet::next) || DB.query(DB_EPM, sql3, ResultSet::next);
    }

}
