/*
 * Checks three permission upgrades on seeded tables. The shared helper grantsTaskModel runs one
 * task-permission job against a task of model 100. The task's processes name users 7 and 8, and
 * user 7 already holds a model permission row. The helper expects one model permission and one
 * eb_executetask detail per user afterwards. The third test checks that BCM model roles and
 * permissions move to the EPM type only for the model whose report type is 4.
 */
package kd.epm.eb.service.perm;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PermUpgradeTest {

    /** 任务的执行人/监督人在任务模型上获得权限；已有的权限只补明细 */
    static void grantsTaskModel(Class<?> job) throws Exception {
        freshDatabase();
        // Each process has the same user as executor and as supervisor, so the execute job and the
        // supervise job must give identical rows.
        sql("insert into t_eb_task (fid, fmodelid) values (1,100)", "insert into t_eb_taskprocess (fid, ftaskid, fexecutorid) values (10,1,7),(11,1,8)",
                "insert into t_eb_taskprosupervisor (fid, fsupervisorid) values (10,7),(11,8)", "insert into t_perm_userperm (fid, fuserid, forgid, fincludesuborg, fdimtype) values ('P1',7,100,0,'DIM_EPM_MODEL')");
        assertTrue(upgrade(job).getJSONObject("before").getBooleanValue("success"));
        // User 7 keeps the single existing row P1 rather than getting a duplicate. User 8 gets a
        // new row on model 100.
        assertEquals("[{fuserid=7, forgid=100, fdimtype=DIM_EPM_MODEL}, {fuserid=8, forgid=100, fdimtype=DIM_EPM_MODEL}]",
                rows("select fuserid,forgid,fdimtype from t_perm_userperm order by fuserid").toString());
        // Each user ends with one detail row, and both jobs expect the same entity type,
        // eb_executetask.
        assertEquals("[{fuserid=7, fentitytypeid=eb_executetask}, {fuserid=8, fentitytypeid=eb_executetask}]", rows("select p.fuserid,d.fentitytypeid"
                + " from t_perm_userpermdetail d join t_perm_userperm p on p.fid=d.fid order by p.fuserid").toString());
    }

    @Test
    void bgtaskExecute() throws Exception {
        grantsTaskModel(BgtaskExecuteUpServiceImpl.class);
    }

    @Test
    void bgtaskSupervise() throws Exception {
        grantsTaskModel(BgtaskSuperviseUpServiceImpl.class);
    }

    @Test
    void ebBcmPermMovesBcmModelPermsToEpm() throws Exception {
        freshDatabase();
        sql("insert into t_bcm_model (fid, freporttype) values (1,'4'),(2,'7')",
                "insert into t_perm_userrole (fid, forgid, fdimtype) values ('R1',1,'bcm_model'),('R2',2,'bcm_model')",
                "insert into t_perm_userperm (fid, fuserid, forgid, fincludesuborg, fdimtype) values ('P1',5,1,0,'DIM_BCM_MODEL'),('P2',5,2,0,'DIM_BCM_MODEL')");
        assertTrue(upgrade(EbBcmPermUpServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // R1 is on model 1, report type 4, and becomes epm_model. R2 is on model 2, report type 7,
        // and stays bcm_model.
        assertEquals("[{fid=R1, fdimtype=epm_model}, {fid=R2, fdimtype=bcm_model}]", rows("select fid,fdimtype from t_perm_userrole order by fid").toString());
        // Permissions follow the same rule: only P1 on model 1 changes type.
        assertEquals("[{fid=P1, fdimtype=DIM_EPM_MODEL}, {fid=P2, fdimtype=DIM_BCM_MODEL}]", rows("select fid,fdimtype from t_perm_userperm order by fid").toString());
    }
}
