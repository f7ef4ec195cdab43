/*
 * Checks that approval types are split into one entity per business model, with their templates
 * and names. AT1 is used by task 20, whose task list has business model 40, so it gets fbizmodelid
 * 40, status 1 and only template 60. Template 61 is excluded because its dataset belongs to model
 * 41. AT2 is used by no task and gets business model 0 and status 0. AT1's two localized names are
 * copied.
 */
package kd.epm.eb.service.approve;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApproveTypeUpgradeServiceImplTest {

    @Test
    void approveTypesSplitByBusinessModelWithTheirTemplates() throws Exception {
        freshDatabase();
        sql("insert into t_eb_approvaltype(fid, fnumber, fmodelid) values (1, 'AT1', 10), (2, 'AT2', 10)",
                "insert into t_eb_approvaltype_l (fpkid, fid, flocaleid, fname) values (11, 1, 'zh_CN', 'A'), (12, 1, 'en_US', 'B')",
                "insert into t_eb_task (fid, fapprovaltypeid, ftasklistid) values (20, 1, 30)", "insert into t_eb_tasklist (fid, fbizmodelid) values (30, 40)",
                "insert into t_eb_taskreftemplate (fentryid, fid, ftemplateid) values (1, 20, 60), (2, 20, 61)",
                "insert into t_eb_template (fid, fdatasetid) values (60, 70), (61, 71)",
                "insert into t_eb_dataset(fid, fbizmodelid) values (70, 40), (71, 41)");
        assertTrue(upgrade(ApproveTypeUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("[{fnumber=AT1, fmodelid=10, fbizmodelid=40, fstatus=1}, {fnumber=AT2, fmodelid=10, fbizmodelid=0, fstatus=0}]",
                rows("select fnumber, fmodelid, fbizmodelid, fstatus from t_eb_approvaltypeentity order by fnumber").toString());
        // Only one entry row exists, so AT2 contributes no template and AT1 drops template 61.
        assertEquals("[{ftemplateid=60}]", rows("select ftemplateid from t_eb_approvaltypeentry").toString());
        assertEquals("[{flocaleid=en_US, fname=B}, {flocaleid=zh_CN, fname=A}]",
                rows("select flocaleid, fname from t_eb_approvaltypeentity_l order by flocaleid").toString());
    }
}
