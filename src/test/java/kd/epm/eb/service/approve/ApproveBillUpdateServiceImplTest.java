/*
 * Checks that approve bills get their source id and org view from whatever their entry points to,
 * chosen by the report process type. Bill 1 ('1') follows task process 20 to task 30: its source
 * becomes task list 50 and its view becomes the process's view 40. Bill 2 ('2') follows dynamic
 * report 60 through scheme assign 70 to scheme 80: its source becomes 80 and its view 90.
 */
package kd.epm.eb.service.approve;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApproveBillUpdateServiceImplTest {

    @Test
    void sourceAndViewAreFilledFromTaskOrReport() throws Exception {
        freshDatabase();
        sql("insert into t_eb_approvebill (fid,fsourceid,frptprocesstype,forgviewid) values (1,0,'1',0), (2,0,'2',0)",
                "insert into t_eb_approvebillentry (fentryid,fid,ftaskprocessid) values (1,1,20), (2,2,60)",
                "insert into t_eb_taskprocess (fid,ftaskid,forgviewid) values (20,30,40)", "insert into t_eb_task (fid,ftasklistid) values (30,50)",
                "insert into t_eb_dynamicreport (fid,fschemeassignid) values (60,70)", "insert into t_eb_schemeassign (fid,fschemeid) values (70,80)",
                "insert into t_eb_rptscheme (fid,forgviewid) values (80,90)");
        assertTrue(upgrade(ApproveBillUpdateServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The || operator joins both columns, so a single query checks them together as
        // "source/view".
        assertEquals("50/40", value("select fsourceid || '/' || forgviewid from t_eb_approvebill where fid = 1"));
        assertEquals("80/90", value("select fsourceid || '/' || forgviewid from t_eb_approvebill where fid = 2"));
    }
}
