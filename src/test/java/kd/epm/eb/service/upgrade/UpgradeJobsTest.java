/*
 * Checks five small upgrade jobs, each run after freshDatabase on a few seeded rows. The jobs fill
 * user-defined dimension ids on control rules, turn data locks into lock cases, enable rule bills
 * once, name scheme assignments, and turn free-type member mappings into white lists. Some tests
 * assert the job's before or after success flag, and others check only the resulting rows.
 */
package kd.epm.eb.service.upgrade;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpgradeJobsTest {

    @Test
    void userDefinedDimensionsAreFilledFromTheirMembers() throws Exception {
        freshDatabase();
        sql("insert into t_eb_controlrulemain(fid,fmodelid,fbussmodelid) values(1,2,3)",
                "insert into t_eb_controlruledefineds(fid,fuserdefinedid1) values(1,10)",
                "insert into t_eb_structofdefined(fid,fdimensionid) values(10,20)");
        assertTrue(upgrade(ControlTypeUserDefinedDimUpgradeImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Defined member 10 belongs to dimension 20, so 20 is copied into the matching dimension
        // column.
        assertEquals(20L, value("select fuserdefineddimid1 from t_eb_controlruledefineds"));
    }

    @Test
    void dataLocksBecomeLockCasesOfTheBizModel() throws Exception {
        freshDatabase();
        // The lock is on business model 2 for year 30, version 31, data type 32, audit trail 33,
        // entity E1 and period integer 7.
        sql("insert into t_bgmd_datalock(fmodelid,fbusinessmodelid,fyearid,fversionid,fdatatypeid,faudittrailid,fentitynumber,fperiodinteger)"
                        + " values(1,2,30,31,32,33,'E1',7)",
                "insert into t_eb_viewentry(fid,fdimensionid,fviewid) values(2,40,50)",
                "insert into t_eb_dimension(fid,fnumber) values(40,'Entity')",
                "insert into t_eb_structofbperiod(fid,fnumber,fseq,fmodelid) values(30,'FY2024',1,1),(34,'FY2024.Q1',2,1)",
                "insert into t_eb_structofversion(fid,fnumber,fmodelid) values(31,'V',1)",
                "insert into t_eb_structofdatetype(fid,fnumber,fmodelid) values(32,'D',1)",
                "insert into t_eb_structofaudittrial(fid,fnumber,fmodelid) values(33,'A',1)");
        // Gives each structure a zh_CN name equal to its number. The lock case name is expected to
        // be built from these names.
        for (String t : new String[]{"bperiod", "version", "datetype", "audittrial"}) {
            sql("insert into t_eb_structof" + t + "_l(fid,flocaleid,fname) select fid,'zh_CN',fnumber from t_eb_structof" + t);
        }
        upgrade(DataLockUpgradeImpl.class);
        // The case is found by its name V_D_A, joined from the version, data type and audit trail
        // names, and by view 50 of business model 2's Entity view entry.
        Object caseId = value("select fid from t_bgmd_datalockcase where fname='V_D_A' and fentityviewid=50");
        // The case's period is expected to be 34, the FY2024.Q1 member, rather than the year 30
        // stored on the lock.
        assertEquals(34L, value("select fbasedataid from t_bgmd_datalockcase_bp where fid=" + caseId));
        // The detail row ties entity E1 to that period's number.
        assertEquals("FY2024.Q1", value("select fperiod from t_bgmd_datalockcasedetail where fentity='E1' and fcaseid=" + caseId));
    }

    @Test
    void ruleBillsWithoutStatusAreEnabledOnce() throws Exception {
        freshDatabase();
        // fenable holds a single blank, which the job treats as having no status.
        sql("insert into t_eb_dimmaterulebill(fid,fenable) values(1,' ')");
        // This job reports success in its after step, not its before step.
        assertTrue(upgrade(DimmateRuleUpgradeImpl.class).getJSONObject("after").getBooleanValue("success"));
        assertEquals("1", value("select fenable from t_eb_dimmaterulebill"));
        // Exactly one update record with this key is written, which is what limits the job to one
        // run.
        assertEquals(1L, value("select count(*) from t_eb_updaterecord where fkey='dimmateruleupgradeflag'"));
    }

    @Test
    void schemeAssignWithoutNameTakesTheSchemeName() throws Exception {
        freshDatabase();
        // The blank name is filled from scheme 2's zh_CN name.
        sql("insert into t_eb_schemeassign(fid,fname,fschemeid) values(1,' ',2)",
                "insert into t_eb_rptscheme_l(fpkid,fid,flocaleid,fname) values('a',2,'zh_CN','方案')");
        upgrade(SchemeAssignUpgradeImpl.class);
        assertEquals("方案", value("select fname from t_eb_schemeassign"));
    }

    @Test
    void freeTypeMappingsBecomeWhiteLists() throws Exception {
        freshDatabase();
        // Seeds free-type mapping W1 for bd_material, with one member entry B1 of id 3 and a white
        // bill under mapping id 1.
        sql("insert into t_eb_dimmembermapping(fid,fnumber,fisfreetype,fbusinessbasedata) values(1,'W1','1','bd_material')",
                "insert into t_eb_dimmembermapping_l(fpkid,fid,flocaleid,fname) values('a',1,'zh_CN','白名单')",
                "insert into t_eb_membermapping(fid,fentryid,fseq,fbiznumber,fbizmemberid) values(1,2,1,'B1',3)",
                "insert into t_eb_whitebill(fpkid,fid,fbasedataid) values(4,1,5)");
        assertTrue(upgrade(WhiteListUpgradeImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The new white list's id is read back by number and list type 2 instead of being assumed.
        Object id = value("select fid from t_eb_whitelist where fnumber='W1' and fnamelisttype='2'");
        assertEquals("白名单", value("select fname from t_eb_whitelist_l where fid=" + id));
        // The entry takes its business type from the mapping and its number and id from the member
        // entry.
        assertEquals("bd_material", value("select fbiztype from t_eb_whiteentry where fbiznumber='B1' and fbizid=3 and fid=" + id));
        // The white bill now points at the new list's id.
        assertEquals(5L, value("select fbasedataid from t_eb_whitebill where fid=" + id));
    }
}
