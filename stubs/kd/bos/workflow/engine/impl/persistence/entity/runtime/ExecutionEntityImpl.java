/*
 * Stand-in for the Cosmic platform (kd.bos): a workflow execution (its bill and the activity it is at). The results of
 * its current task are read from the task table t_wf_task: the last task of the bill at the current activity that has
 * the result.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;

public class ExecutionEntityImpl implements AgentExecution {
    private Long id;
    private String businessKey;
    private String currentActivityId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getCurrentActivityId() {
        return currentActivityId;
    }

    public void setCurrentActivityId(String currentActivityId) {
        this.currentActivityId = currentActivityId;
    }

    @Override
    public Object getCurrentTaskResult(WFTaskResultEnum key) {
        String column = key.getColumn();
        String sql = "select " + column + " from t_wf_task where fbusinesskey = ? and factivityid = ? and " + column
                + " is not null order by fid desc";
        try (DataSet ds = DB.queryDataSet("ExecutionEntityImpl.getCurrentTaskResult", DBRoute.of("wf"), sql,
                new Object[]{businessKey, currentActivityId})) {
            return ds.hasNext() ? ds.next().get(0) : null;
        }
    }
}
