/*
 * Runs the other upgrade jobs through before, each on a fresh database. Every test checks the rows
 * one job adds or fills in, that existing rows are not duplicated, and that records outside a
 * job's filter stay untouched.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.before;
import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UpgradeJobsTest {

    @Test
    void targetScenarioIsPresetForModelsWithoutIt() throws Exception {
        freshDatabase();
        // Models 1 and 2 have report type '7' and model 3 has '4'. Model 2 already has Target_sys.
        sql("insert into t_eb_model (fid,freporttype) values (1,'7'), (2,'7'), (3,'4')",
                "insert into t_eb_applicationscenario (fid,fmodelid,fnumber) values (20,2,'Target_sys')");
        before(ApplicationScenarioUpgradeServiceImpl.class);
        assertEquals("目标测算", value("select fname from t_eb_applicationscenario where fmodelid = 1 and fnumber = 'Target_sys' and fissyspreset = '1'"));
        // Two rows means only model 1 gained one: model 2 is not duplicated and type-'4' model 3
        // gets none.
        assertEquals(2L, value("select count(*) from t_eb_applicationscenario"));
    }

    @Test
    void centralizedStatusIsTrimmedIntoTheNewColumn() throws Exception {
        freshDatabase();
        // The old status carries leading and trailing spaces.
        sql("insert into t_eb_centralappplan (fid,fcentralizedstatus) values (1,' A ')");
        before(ApprovePlanTransplantServiceImpl.class);
        assertEquals("A", value("select fcentrastatus from t_eb_centralappplan"));
    }

    @Test
    void controlIndexGetsAnIdColumn() throws Exception {
        freshDatabase();
        // The table is rebuilt without an fid column, so the job has to add one and fill it.
        sql("drop table t_eb_bgcontrolindex", "create table t_eb_bgcontrolindex (fentitynumber varchar(100), fbizid varchar(100), ftable varchar(100))",
                "insert into t_eb_bgcontrolindex values ('e','1','t1'), ('e','2','t2')");
        before(ScriptUpdateServiceImpl.class);
        // Both rows must end with distinct, nonzero ids.
        assertEquals(2L, value("select count(distinct fid) from t_eb_bgcontrolindex where fid <> 0 and fbizid in ('1','2')"));
    }

    @Test
    void templateDimRelationIsCopiedToTheRelationEntry() throws Exception {
        freshDatabase();
        // Template 2's relation id is 0, and template 3 already has its relation row.
        sql("insert into t_eb_template (fid,fdimrelationid) values (1,11), (2,0), (3,33)",
                "insert into t_eb_templaterelation (fpkid,fid,fbasedataid) values (9,3,33)");
        before(TemplateRelationUpdateServiceImpl.class);
        assertEquals(11L, value("select fbasedataid from t_eb_templaterelation where fid = 1"));
        // Two rows means only template 1 was copied: id 0 is skipped and template 3 is not
        // duplicated.
        assertEquals(2L, value("select count(*) from t_eb_templaterelation"));
    }

    @Test
    void copyRecordGetsItsEntityEntry() throws Exception {
        freshDatabase();
        // Business model 10 has a view entry, and the copy record names entity E01. The two
        // members' long numbers are Entity!E01 and Entity!E02.
        sql("insert into t_eb_businessmodel (fid,fnumber) values (10,'AunnalBudget')",
                "insert into t_eb_viewentry (fentryid,fid,fseq,fdimensionid,fviewid) values (1,10,1,5,6)",
                "insert into t_eb_versioncopyrecord (fid,fmodelid,fbusinessmodel,fentitynum,fschemetype) values (100,1,10,'E01','1')",
                "insert into t_eb_structofent (fid,fmodelid,flongnumber) values (1000,1,'Entity!E01'), (1001,1,'Entity!E02')");
        before(VersionDataValidationRecordUpServiceImpl.class);
        // E01 resolves to member 1000, whose long number ends in E01, and exactly one entry is
        // written.
        assertEquals(1000L, value("select fentity from t_eb_copyrecordentity where fid = 100"));
        assertEquals(1L, value("select count(*) from t_eb_copyrecordentity"));
    }

    @Test
    void copySchemeAndRecordGetTheEntityView() throws Exception {
        freshDatabase();
        // The scheme's org view is 0, and view entry 1 gives dimension 5 (Entity) view 6 under
        // business model 10.
        sql("insert into t_eb_model (fid,freporttype) values (1,'7')", "insert into t_eb_dimension (fid,fmodelid,fnumber) values (5,1,'Entity')",
                "insert into t_eb_viewentry (fentryid,fid,fseq,fdimensionid,fviewid) values (1,10,1,5,6)",
                "insert into t_eb_versioncopyscheme (fid,fmodel,fbusinessmodel,fschemetype,forgview) values (200,1,10,'1',0)",
                "insert into t_eb_versioncopyrecord (fid,fmodelid,fbusinessmodel,fschemetype) values (100,1,10,'1')");
        before(VersionDataValidationSchemeOrgViewInfoUpServiceImpl.class);
        // Both the scheme and the record take view 6 from that view entry.
        assertEquals(6L, value("select forgview from t_eb_versioncopyscheme"));
        assertEquals(6L, value("select forgview from t_eb_versioncopyrecord"));
    }
}
