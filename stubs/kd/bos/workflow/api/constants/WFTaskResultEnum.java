/* Stand-in for the Cosmic platform (kd.bos): the results a workflow task keeps, each a column of the task table t_wf_task. */
package kd.bos.workflow.api.constants;

public enum WFTaskResultEnum {
    /** The decision of the task: approve or reject. */
    auditType("faudittype");

    private final String column;

    WFTaskResultEnum(String column) {
        this.column = column;
    }

    /** The column of t_wf_task that keeps this result. */
    public String getColumn() {
        return column;
    }
}
