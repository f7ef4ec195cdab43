/*
 * Fills in the business model id on task lists as an upgrade step that runs before the SQL
 * scripts. Inside a new transaction it first checks that the model and task list tables exist. It
 * then collects the ids of models whose report type is '7'. For tasks in those models, it joins
 * through their templates and datasets to find each task list's business model, and batch-updates
 * task lists whose fbizmodelid is still 0. A missing table returns a successful result with only a
 * log message.
 */
package kd.epm.eb.service.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 任务清单与模型相关数据升级
 *
 */
public class TaskListUpgradeServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // requiresNew gives the upgrade its own transaction, so markRollback below only undoes
        // work done here.
        try (TXHandle tx = TX.requiresNew("BgmdTaskListUpgrade") ) {
            try {

                String msg = checkTableExist();
                if(StringUtils.isNotEmpty(msg)) {
                    //相关表不存在时无需升级
                    result.setLog(msg);
                    return result;
                }

                // If no model has report type '7', nothing is updated and the result stays
                // successful with no log.
                List<String> modelIds = queryModelIds();

                if(modelIds.isEmpty()){
                    return result;
                }else{
                	upgradeTaskList(modelIds, result);
                }


            } catch (Exception e) {
                result.setSuccess(false);
                // Stack trace lines joined by CRLF go to the error info, while the exception
                // message is appended to any log already set.
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                if(result.getLog() != null){
                    result.setLog(result.getLog() + "--\r\n---" + e.getMessage());
                }else{
                    result.setLog(e.getMessage());
                }
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }



        return result;
	}
	
	/**
	 * Errors raised here are caught locally and only written to the error info, so success stays
	 * true and the transaction is not marked for rollback.
	 */
	private void upgradeTaskList(List<String> modelIds, UpgradeResult result) {
		// Model ids are spliced unquoted into the IN list. A task list reached through templates
		// of several datasets yields several pairs, but only the first applied finds fbizmodelid
		// still 0.
		String sql = "select distinct t1.ftasklistid,t4.fbizmodelid  "
    			+ "from t_eb_task t1  "
    			+ "left join t_eb_taskreftemplate t2 on t1.fid=t2.fid  "
    			+ "left join t_eb_template t3 on t2.ftemplateid=t3.fid  "
    			+ "left join t_eb_dataset t4 on t3.fdatasetid=t4.fid  "
    			+ "where t4.fbizmodelid is not null  "
    			+ "and t1.fmodelid in(" + String.join(",", modelIds) +")";
		List<Object[]> params = new ArrayList<>();
		try {
            try (DataSet dataSet = DB.queryDataSet("", DBRoute.of("epm"), sql, null)){
        		for(Row row : dataSet){
        			Long ftaskListId = row.getLong("ftasklistid");
        			Long fbizModelId = row.getLong("fbizmodelid");
        			// Left joins can leave either column null, and such rows are skipped rather
        			// than written.
        			if(ftaskListId == null || fbizModelId == null) {
        				continue;
        			}
        			// The order matches the update's placeholders: business model id first, task
        			// list id second.
        			params.add(new Object[] {fbizModelId, ftaskListId});
        		}
        	}
            if(!params.isEmpty()) {
	            // Only rows still at 0 are filled, so running the upgrade again leaves already-set
	            // values unchanged.
	            sql = "update t_eb_tasklist set fbizmodelid = ? where fbizmodelid=0 and fid = ?";
	
	            DB.executeBatch(DBRoute.of("epm"), sql, params);
            }
		} catch (Exception e) {
		    //异常不抛出，记录到升级结果中
            result.setErrorInfo(e.getMessage() + ";" + sql + ";" );
		}
	}

	/**
	 * Returns an empty string when both tables exist, otherwise a message naming the first missing
	 * one, which the caller treats as a reason to skip.
	 */
	private String checkTableExist() {
		
		if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_model")){
            return "table t_eb_model does't exist, so don't need upgrade.";
        }
        if(!DB.exitsTable(DBRoute.of("epm"), "t_eb_tasklist")){
            return "table t_eb_tasklist does't exist, so don't need upgrade.";
        }
        
        return "";
	}
	
    /**
     * Returns fid values as strings, or an empty list when no model has report type '7'.
     */
    private List<String> queryModelIds() {
    	List<String> modelIds = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet( "queryEpmModel", DBRoute.of("epm"),
                "select fid from t_eb_model where freporttype='7'", null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                modelIds.add(row.getString("fid"));
            }
        }
        return modelIds;
    }
}
