/*
 * Back-fills the source id and org view id on approval bill headers whose fsourceid is 0, as a
 * pre-SQL upgrade step run in its own transaction. updateApproveBill reads those headers, splits
 * them into task bills and report bills by frptprocesstype, and follows each bill's entry to a
 * process id. It then walks a chain of lookups: t_eb_dynamicreport, t_eb_schemeassign and
 * t_eb_rptscheme for report bills, and t_eb_taskprocess and t_eb_task for task bills. The map
 * built by each query feeds the next query and the final batch updates. Any failure is rethrown,
 * so beforeExecuteSqlWithResult marks the transaction for rollback and reports the error.
 */
package kd.epm.eb.service.approve;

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
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.StringUtils;

public class ApproveBillUpdateServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ApproveBillUpdateServiceImpl.class);

    public ApproveBillUpdateServiceImpl() {
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew starts a transaction separate from any caller's. markRollback in the catch
        // undoes whatever batch update already ran when a later step throws. The
        // try-with-resources closes the handle on both paths.
        try (final TXHandle tx = TX.requiresNew("approveBillUpdate")){
            try {
                updateApproveBill();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                // The stack trace is joined line by line with CRLF into the error info, while the
                // exception message goes to the log field.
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

    /**
     * 根据分录及相关任务、报表数据回填单据头的来源id和视图id
     */
    private void updateApproveBill() {
        //用于存放单据头审批类型为统一任务的单据id
        Set<Long> tasklist = new HashSet<Long>(16);
        //用于存放单据头审批类型为个性化报表的单据id
        Set<Long> rptscheme = new HashSet<Long>(16);
        //用于存放所有待处理的单据id
        List<Object> taskprocessid = new ArrayList<Object>(16);
        // type records each bill's kind as "1" for task or "2" for report, and later decides which
        // lookup chain supplies fsourceid.
        Map<Long,String> type = new HashMap<Long,String>(16);
        //存放单据头视图id为空的单据
        Set<Long> orgViewid = new HashSet<Long>(16);
        //查询来源单据为空的单据头
        String sqlPart = "select fid,frptprocesstype,forgviewid from t_eb_approvebill where fsourceid = ?";
        // Only headers with fsourceid = 0 are read, so bills already filled are skipped and a
        // rerun touches only those still unresolved.
        try(DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"),sqlPart, new Object[]{0})){
            while (ds!=null &&ds.hasNext()) {
                Row row = ds.next();
                Long fid = row.getLong("fid");
                Long viewid = row.getLong("forgviewid");
                String frptprocesstype = row.getString("frptprocesstype");
                // A null or empty frptprocesstype is treated like "1", a task bill, and any other
                // value, not only "2", makes a report bill. Example: types null, "1" and "3" go to
                // tasklist, tasklist and rptscheme.
                if (StringUtils.isEmpty(frptprocesstype)){
                    tasklist.add(fid);
                    type.put(fid, "1");
                } else {
                    String frptprocesstype1 = row.getString("frptprocesstype");
                    if (StringUtils.equals("1",frptprocesstype1)){
                        tasklist.add(fid);
                        type.put(fid, "1");
                    } else {
                        rptscheme.add(fid);
                        type.put(fid, "2");
                    }
                }
                // A bill also joins orgViewid when forgviewid is null or 0, independent of its
                // source id. Only these bills get a view id update later.
                if (viewid == null || viewid == 0){
                    orgViewid.add(fid);
                }
                taskprocessid.add(row.getLong("fid"));
            }
        }
        log.info("t_eb_approvebill:tasklist:" + tasklist+ "rptscheme:"+rptscheme + "taskprocessid:" + taskprocessid);
        log.info("t_eb_approvebill:tasklist.size:" + tasklist.size() + "rptscheme.size:"+rptscheme.size() + "taskprocessid.size:" + taskprocessid.size());
        List<Object> tasklistList = new ArrayList<Object>(16);
        List<Object> rptschemeList = new ArrayList<Object>(16);
        Map<Long, Long> approvebillentry = new HashMap<Long, Long>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,ftaskprocessid from t_eb_approvebillentry where ");
        sql.appendIn("fid", taskprocessid);
        // The query runs only when at least one bill was found. With no bills every later map
        // stays empty and no update is made.
        if (taskprocessid.size() > 0){
            try(DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"), sql)){
                while (ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    Long ftaskprocessid = row.getLong("ftaskprocessid");
                    Long fid = row.getLong("fid");
                    // Entries with ftaskprocessid 0 are dropped. The process id goes to the task
                    // or report list according to the header's kind, and approvebillentry maps
                    // bill id to process id. For a bill with several entries, the last row read
                    // wins.
                    if (ftaskprocessid!=0){
                        if (tasklist.contains(fid)){
                            tasklistList.add(ftaskprocessid);
                        } else if (rptscheme.contains(fid)) {
                            rptschemeList.add(ftaskprocessid);
                        }
                        approvebillentry.put(fid,ftaskprocessid);
                    }
                }
            }
        }
        log.info("t_eb_approvebillentry:tasklistList:" + tasklistList+ "rptschemeList:"+rptschemeList + "approvebillentry:" + approvebillentry);
        log.info("t_eb_approvebillentry:tasklistList.size:" + tasklistList.size() + "rptschemeList.size:"+rptschemeList.size() + "approvebillentry.size:" + approvebillentry.size());
        Map<Long, Long> dynamicreport = new HashMap<Long, Long>(16);
        List<Object> schemeassignid = new ArrayList<Object>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fschemeassignid from t_eb_dynamicreport where ");
        sqlBuilder.appendIn("fid",rptschemeList);
        // For report bills the entry's process id is a t_eb_dynamicreport fid. dynamicreport maps
        // it to its scheme assignment id, which the next query resolves.
        if (rptschemeList.size() > 0 ){
            try(DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"), sqlBuilder)){
                while(ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    dynamicreport.put(row.getLong("fid"), row.getLong("fschemeassignid"));
                    schemeassignid.add(row.getLong("fschemeassignid"));
                }
            }
        }
        log.info("t_eb_dynamicreport:dynamicreport:" + dynamicreport);
        log.info("t_eb_dynamicreport:dynamicreport.size:" + dynamicreport.size());
        Map<Long, Long> schemeid = new HashMap<Long, Long>(16);
        List<Object> schemeidList = new ArrayList<Object>(16);
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append("select fid,fschemeid from t_eb_schemeassign where ");
        sqlBuilder1.appendIn("fid",schemeassignid);
        // schemeid maps a scheme assignment id to its report scheme id, and schemeidList feeds the
        // t_eb_rptscheme query for view ids.
        if (schemeassignid.size() > 0){
            try(DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"), sqlBuilder1)){
                while(ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    schemeid.put(row.getLong("fid"), row.getLong("fschemeid"));
                    schemeidList.add(row.getLong("fschemeid"));
                }
            }
        }
        log.info("t_eb_schemeassign:schemeid:" + schemeid);
        log.info("t_eb_schemeassign:schemeid.size:" + schemeid.size());
        Map<Long, Long> schemeviewid = new HashMap<Long, Long>(16);
        SqlBuilder sqlBuilder2 = new SqlBuilder();
        sqlBuilder2.append("select fid,forgviewid from t_eb_rptscheme where ");
        sqlBuilder2.appendIn("fid",schemeidList);
        if (schemeidList.size() > 0){
            try(DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"), sqlBuilder2)){
                while(ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    schemeviewid.put(row.getLong("fid"), row.getLong("forgviewid"));
                }
            }
        }
        log.info("t_eb_rptscheme:schemeviewid:" + schemeviewid);
        log.info("t_eb_rptscheme:schemeviewid.size:" + schemeviewid.size());
        Map<Long, Long> updatareport = new HashMap<Long, Long>(16);
        // updatareport composes the two lookups into report id to report scheme id. Example:
        // dynamicreport {10 -> 20} and schemeid {20 -> 30} give {10 -> 30}. A report whose
        // assignment was not found is left out.
        for (Map.Entry<Long, Long> entry : dynamicreport.entrySet()) {
            Long key = entry.getKey();
            if (schemeid.get(entry.getValue()) != null){
                updatareport.put(key, schemeid.get(entry.getValue()));
            }
        }
        SqlBuilder sqlTaskProcess = new SqlBuilder();
        Map<Long, Long> taskprocess = new HashMap<Long, Long>(16);
        Map<Long, Long> taskprocessViewid = new HashMap<Long, Long>(16);
        List<Object> taskid = new ArrayList<Object>(16);
        sqlTaskProcess.append("select fid,ftaskid,forgviewid from t_eb_taskprocess where ");
        sqlTaskProcess.appendIn("fid",tasklistList);
        // For task bills the entry's process id is a t_eb_taskprocess fid. taskprocess maps it to
        // its task id, and taskprocessViewid maps it to its view id.
        if (tasklistList.size() > 0){
            try(DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"), sqlTaskProcess)){
                while(ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    taskprocess.put(row.getLong("fid"), row.getLong("ftaskid"));
                    taskprocessViewid.put(row.getLong("fid"), row.getLong("forgviewid"));
                    taskid.add(row.getLong("ftaskid"));
                }
            }
        }
        log.info("t_eb_taskprocess:taskprocess:" + taskprocess + "taskid:" + taskid);
        log.info("t_eb_taskprocess:taskprocess.size:" + taskprocess.size() + "taskid.size:" + taskid.size());
        SqlBuilder sqlTask = new SqlBuilder();
        Map<Long, Long> task = new HashMap<Long, Long>(16);
        sqlTask.append("select fid,ftasklistid from t_eb_task where ");
        sqlTask.appendIn("fid",taskid);
        // task maps a task id to its ftasklistid, which is the value written as fsourceid for task
        // bills.
        if (taskid.size() > 0){
            try(DataSet ds = DB.queryDataSet("queryApprovebill", DBRoute.of("epm"), sqlTask)){
                while(ds!=null && ds.hasNext()) {
                    Row row = ds.next();
                    task.put(row.getLong("fid"), row.getLong("ftasklistid"));
                }
            }
        }
        log.info("t_eb_task:task:" + task);
        log.info("t_eb_task:task.size:" + task.size());
        //批量更新视图id
        List<Object[]> updateApprove = new ArrayList<Object[]>(16);
        // For each bill lacking a view id, the task process view id is tried first, then the
        // report chain of dynamic report, scheme assignment and report scheme. A bill with no kept
        // entry has no process id and receives no view id update.
        for (Long approveId:orgViewid) {
            Long processid = approvebillentry.get(approveId);
            if (taskprocessViewid.get(processid)!=null){
                Long viewId = taskprocessViewid.get(processid);
                updateApprove.add(new Object[]{viewId, approveId});
            } else if (dynamicreport.get(processid) != null) {
                Long scheme = dynamicreport.get(processid);
                if (schemeid.get(scheme) != null){
                    Long rptScheme = schemeid.get(scheme);
                    if (schemeviewid.get(rptScheme)!=null){
                        Long viewId = schemeviewid.get(rptScheme);
                        updateApprove.add(new Object[]{viewId, approveId});
                    }
                }
            }
        }
        List<Object[]> updateHeadDatas = new ArrayList<Object[]>(16);
        // fsourceid is chosen by bill kind. Report bills ("2") get the report scheme id from
        // updatareport, and all others get the ftasklistid reached through task process and task.
        // Example: task bill 1 with process 5, taskprocess {5 -> 7} and task {7 -> 9} give the row
        // (9, 1). Bills whose chain breaks keep fsourceid 0.
        for (Map.Entry<Long, Long> entry : approvebillentry.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            String billType = type.get(key);
            if (StringUtils.equals("2", billType)){
                if (updatareport.get(value) != null){
                    Long report = updatareport.get(value);
                    updateHeadDatas.add(new Object[]{report, key});
                }
            }else{
                if (taskprocess.get(value)!=null){
                    Long tasklistid = taskprocess.get(value);
                    if (task.get(tasklistid) != null){
                        Long taskexample = task.get(tasklistid);
                        updateHeadDatas.add(new Object[]{taskexample, key});
                    }
                }
            }

        }
        // Parameter arrays hold the new value first and then fid, matching the placeholder order
        // in both statements.
        String updateSql = "update t_eb_approvebill set fsourceid = ? where fid = ?";
        String updateViewIdSql = "update t_eb_approvebill set forgviewid = ? where fid = ?";
        try{
            // Each batch runs only if it has rows. Any failure is logged and rethrown as
            // RuntimeException, so the caller marks the transaction for rollback.
            if (updateHeadDatas.size() > 0){
                DB.executeBatch(DBRoute.of("epm"), updateSql,updateHeadDatas);
            }
            if (updateApprove.size()>0){
                DB.executeBatch(DBRoute.of("epm"), updateViewIdSql,updateApprove);
            }
            log.info("ApproveUpdata:" + updateHeadDatas);
            log.info("ApproveUpdata.size:" + updateHeadDatas.size());
            log.info("updateApprove:" + updateApprove);
        }catch (Exception e){
            log.error("ApproveUpdata:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
