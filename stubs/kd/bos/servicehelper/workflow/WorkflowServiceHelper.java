/*
 * Stand-in for the Cosmic platform (kd.bos): the workflow's tasks, kept in the table t_wf_task (schema 10-misc.sql):
 * a task of a bill (business key) at an activity (node) of its process, for an assignee, with its result (audit type)
 * once dealt; a countersign node's tasks are marked fcountersign = '1'.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class WorkflowServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("wf");

    private WorkflowServiceHelper() {
    }

    /** The id of the user's last task on the bill, or null. */
    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        try (DataSet ds = DB.queryDataSet("WorkflowServiceHelper.getTaskId", ROUTE,
                "select fid from t_wf_task where fbusinesskey = ? and fassigneeid = ? order by fid desc",
                new Object[]{businessKey, userId})) {
            return ds.hasNext() ? ds.next().getLong("fid") : null;
        }
    }

    /** The activity (node) id of the task, or null. */
    public static String getTaskActivityId(Long taskId) {
        try (DataSet ds = DB.queryDataSet("WorkflowServiceHelper.getTaskActivityId", ROUTE,
                "select factivityid from t_wf_task where fid = ?", new Object[]{taskId})) {
            return ds.hasNext() ? ds.next().getString("factivityid") : null;
        }
    }

    /** The activity (node) the bill's process is at: that of its last task, or null. */
    public static String getCurrentActivityId(String businessKey) {
        try (DataSet ds = DB.queryDataSet("WorkflowServiceHelper.getCurrentActivityId", ROUTE,
                "select factivityid from t_wf_task where fbusinesskey = ? order by fid desc", new Object[]{businessKey})) {
            return ds.hasNext() ? ds.next().getString("factivityid") : null;
        }
    }

    /** Whether the activity of the bill's process is a countersign node (its tasks are marked so). */
    public static boolean isCountersignActivity(String businessKey, String activityId) {
        try (DataSet ds = DB.queryDataSet("WorkflowServiceHelper.isCountersignActivity", ROUTE,
                "select fcountersign from t_wf_task where fbusinesskey = ? and factivityid = ?", new Object[]{businessKey, activityId})) {
            for (Row row : ds) {
                if ("1".equals(row.getString("fcountersign"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
