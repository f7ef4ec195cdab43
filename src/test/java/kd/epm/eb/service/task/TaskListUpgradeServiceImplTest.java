/*
 * Checks that the task list upgrade fills a task list's business model when it is 0. It follows
 * the path from the task, to its referenced template, to that template's dataset, to the dataset's
 * business model. Here list 3 goes through task 2, template 4 and dataset 5 to reach business
 * model 6.
 */
package kd.epm.eb.service.task;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TaskListUpgradeServiceImplTest {

    @Test
    void taskListTakesTheBizModelOfItsTemplates() throws Exception {
        freshDatabase();
        sql("insert into t_eb_model(fid,freporttype) values(1,'7')",
                "insert into t_eb_task(fid,ftasklistid,fmodelid) values(2,3,1)",
                "insert into t_eb_taskreftemplate(fid,ftemplateid) values(2,4)",
                "insert into t_eb_template(fid,fdatasetid) values(4,5)",
                "insert into t_eb_dataset(fid,fbizmodelid) values(5,6)",
                "insert into t_eb_tasklist(fid,fmodelid,fbizmodelid) values(3,1,0)");
        assertTrue(upgrade(TaskListUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals(6L, value("select fbizmodelid from t_eb_tasklist"));
    }
}
