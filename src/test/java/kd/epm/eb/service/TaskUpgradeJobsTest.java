/*
 * Runs the task upgrade jobs through before, which fails the test unless each before-step
 * succeeds. It then checks the rows each job derives from task saves, dispatched orgs, executors
 * and pre-task links. The dispatch test runs its job twice to check that the second run changes
 * nothing.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.before;
import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;


class TaskUpgradeJobsTest {

    @Test
    void decomposeRootRecordsAreBuiltFromDispatchedOrgs() throws Exception {
        freshDatabase();
        // Task 10 is saved for org 100 with executor 7 and supervisor 8. Org 100's number is E01.
        sql("insert into t_eb_tasksave (fid,ftaskid,forgid,fexecutorid,ftaskstatus,forgviewid,fcreaterid) values (1,10,100,7,'1',50,9)",
                "insert into t_eb_tasksupervisor (fentryid,fid,fseq,fsupervisor) values (1,1,1,8)",
                "insert into t_eb_task (fid,fmodelid) values (10,1)", "insert into t_eb_structofent (fid,fnumber) values (100,'E01')");
        before(TaskDecomposeRootRecordUpgradeServiceImpl.class);
        // The root record has parent 0 and a long number made of the org number between pipes.
        assertEquals("|E01|", value("select flongnumber from t_eb_taskdecompose where ftask = 10 and forg = 100 and fmodel = 1 and fparentdecompose = 0"));
        assertEquals(7L, value("select e.fbasedataid from t_eb_taskdec_executor e join t_eb_taskdecompose d on e.fid = d.fid"));
        assertEquals(8L, value("select s.fbasedataid from t_eb_taskdec_supervisor s join t_eb_taskdecompose d on s.fid = d.fid"));
    }

    @Test
    void dispatchBindsOrgsToEachSubTaskOnceOnly() throws Exception {
        freshDatabase();
        // The save and the dispatched org point at task list 5, not a task, and that list holds
        // subtasks 10 and 11.
        sql("insert into t_eb_tasksave (fid,ftaskid,ftasklistid,forgid) values (1,0,5,100)",
                "insert into t_eb_taskdistorg (fid,ftask,ftaskid,forgid) values (2,0,5,100)",
                "insert into t_eb_task (fid,ftasklistid) values (10,5), (11,5)",
                "insert into t_eb_tasksupervisor (fentryid,fid,fseq,fsupervisor) values (1,1,1,8)");
        before(TaskDispatchUpgradeServiceImpl.class);
        // Four counts are packed into one number, one decimal digit each: bound saves, dispatched
        // orgs ×10, supervisors of 8 ×100, backups ×1000.
        String counts = "select (select count(*) from t_eb_tasksave where ftaskid in (10,11) and forgid = 100)"
                + " + 10 * (select count(*) from t_eb_taskdistorg where ftask in (10,11))"
                + " + 100 * (select count(*) from t_eb_tasksupervisor where fsupervisor = 8)"
                + " + 1000 * (select count(*) from t_eb_tasksave_bak)";
        // 1322 is 2 + 10 × 2 + 100 × 3 + 1000 × 1. That means both subtasks got a save and a
        // dispatched org, supervisor 8 has three rows, and one backup was kept.
        assertEquals(1322L, ((Number) value(counts)).longValue());
        // The second run answers this log text and leaves every count as it was.
        assertEquals("this script had invoke.", before(TaskDispatchUpgradeServiceImpl.class).getString("log"));
        assertEquals(1322L, ((Number) value(counts)).longValue());
    }

    @Test
    void executorsMoveToTheExecutorTables() throws Exception {
        freshDatabase();
        // The dispatched org's executor is 0.
        sql("insert into t_eb_tasksave (fid,fexecutorid) values (1,7)", "insert into t_eb_taskdistorg (fid,fexecutorid) values (2,0)",
                "insert into t_eb_taskprocess (fid,fexecutorid) values (3,9)");
        before(TaskExecutorUpgradeServiceImpl.class);
        assertEquals(7L, value("select fbasedataid from t_eb_tasksave_executors where fid = 1"));
        // Executor 0 is not moved, so no row is created for it.
        assertEquals(0L, value("select count(*) from t_eb_taskorg_executors"));
        assertEquals(9L, value("select fbasedataid from t_eb_taskproces_executors where fid = 3"));
    }

    @Test
    void monitorDefaultsAreSetOnTasksWithPreTasks() throws Exception {
        freshDatabase();
        // Task 10 has pre-task 11, while task 12 has none.
        sql("insert into t_eb_taskrely (fpkid,fid,fbasedataid) values (1,10,11)", "insert into t_eb_task (fid) values (10), (12)");
        before(TaskMonitorUpgradeServiceImpl.class);
        // Both columns are joined with '|' so a single query checks that both were set to '1'.
        assertEquals("1|1", value("select fmoniop || '|' || fpretaskstatus from t_eb_task where fid = 10"));
        assertEquals(null, value("select fmoniop from t_eb_task where fid = 12"));
    }
}
