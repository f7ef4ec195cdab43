/*
 * Tests dimension upgrade jobs via the shared support. Each test seeds a reset database, runs the
 * job through the local ok helper and then inspects the rewritten tables.
 */
package kd.epm.eb.service.dimension;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DimensionUpgradesTest {

    /**
     * Runs the job and reports only the success flag of its "before" phase.
     */
    private static boolean ok(Class<?> job) throws Exception {
        return upgrade(job).getJSONObject("before").getBooleanValue("success");
    }

    @Test
    void changeTypeMembersJoinTheBaseView() throws Exception {
        freshDatabase();
        // The change-type member sits in view 0, and the only view of the ChangeType dimension has
        // source '1'. The job is expected to move the member into that view 3.
        sql("insert into t_eb_dimension(fid,fnumber,fmodelid) values(2,'ChangeType',1)",
                "insert into t_eb_dimensionview(fid,fmodelid,fdimensionid,fsource) values(3,1,2,'1')",
                "insert into t_eb_structofchangetype(fid,fnumber,fmodelid,fdimensionid,fviewid) values(10,'X',1,2,0)");
        assertTrue(ok(ChangeTypeUpgradeServiceImpl.class));
        assertEquals(3L, value("select fviewid from t_eb_structofchangetype"));
    }

    @Test
    void changeTypeFormulasAreGenerated() throws Exception {
        freshDatabase();
        // View 3 has source '1' and view 4 has source '0'. Member 10 is in no view, member 11 is
        // in view 3 and member 12 is in view 4.
        sql("insert into t_eb_dimension(fid,fnumber) values(2,'ChangeType')",
                "insert into t_eb_dimensionview(fid,fdimensionid,fsource) values(3,2,'1'),(4,2,'0')",
                "insert into t_eb_structofchangetype(fid,fnumber,fdimensionid,fviewid) values(10,'CurrentPeriod',2,0),(11,'BOP',2,3),(12,'YTD',2,4)");
        assertTrue(ok(ChangeTypeUpgradeService2Impl.class));
        // CurrentPeriod gets formula [EndingBalance]-[BOP], and two formulas are tied to view 3.
        // Member 11 is moved back to view 0, and member 12 of the source '0' view is deleted.
        assertEquals("[EndingBalance]-[BOP]", value("select fformula from t_eb_changetypeformula where fid=10"));
        assertEquals(2L, value("select count(*) from t_eb_changetypeformula where fformulviewid=3"));
        assertEquals(0L, value("select fviewid from t_eb_structofchangetype where fid=11"));
        assertEquals(0L, value("select count(*) from t_eb_structofchangetype where fid=12"));
    }

    @Test
    void systemDimensionsGetTheirSequence() throws Exception {
        freshDatabase();
        // The Entity system dimension starts with sequence 9 and is expected to be reset to 2.
        sql("insert into t_eb_dimension(fid,fnumber,fdseq) values(1,'Entity',9)");
        assertTrue(ok(DimensionUpgradeServiceImpl.class));
        assertEquals(2, value("select fdseq from t_eb_dimension"));
    }

    @Test
    void internalCompanyViewsAndMembersAreCreated() throws Exception {
        freshDatabase();
        // Entity dimension 3 has two views, E001 and V1. The InternalCompany dimension has a
        // three-level chain of members 20, 21 and 22.
        sql("insert into t_eb_model(fid,freporttype) values(1,'7')",
                "insert into t_eb_dimension(fid,fnumber,fmodelid) values(2,'InternalCompany',1),(3,'Entity',1)",
                "insert into t_eb_dimensionview(fid,fnumber,fname,fmodelid,fdimensionid) values(4,'E001','基准',1,3),(5,'V1','视图',1,3)",
                "insert into t_eb_structoficentity(fid,fnumber,flevel,fdimensionid,fmodelid) values(20,'InternalCompany',1,2,1),(21,'ICTotal',2,2,1),(22,'ICEntity',3,2,1)");
        assertTrue(ok(ICViewUpgradeServiceImpl.class));
        // Each Entity view gets an IC_-prefixed copy on dimension 2, and three view-member rows
        // are created. Member 22 keeps ICTotal as its parent there.
        assertEquals(2L, value("select count(*) from t_eb_dimensionview where fdimensionid=2 and fnumber in ('IC_E001','IC_V1')"));
        assertEquals(3L, value("select count(*) from t_eb_viewmember"));
        assertEquals("ICTotal", value("select p.fnumber from t_eb_viewmember c join t_eb_viewmember p on c.fparentid=p.fid where c.fmemberid=22"));
    }
}
