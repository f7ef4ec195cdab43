/*
 * Runs three view-member upgrade jobs against small hand-made data and checks their results. Each
 * test starts from freshDatabase(), inserts a model with report type '7' and the rows one job
 * reads, and runs that job through ok(). It then compares the rows the job left with an exact
 * string, the list of column maps that rows() prints.
 */
package kd.epm.eb.service.viewmember;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ViewMemberJobsTest {

    /**
     * Passes only when the upgrade result's "before" object reports success true.
     */
    private static boolean ok(Class<?> job) throws Exception {
        return upgrade(job).getJSONObject("before").getBooleanValue("success");
    }

    @Test
    void entityViewMembersTakeInnerOrOuterFromTheIcView() throws Exception {
        freshDatabase();
        // Member 12 'E1' of the Entity view V1 has the same number as member 11 in the
        // InternalCompany view IC_V1, which sits under 10 'ICEntity'. Every flag starts as '0'.
        sql("insert into t_eb_model(fid,freporttype) values(1,'7')",
                "insert into t_eb_dimension(fid,fnumber,fmodelid) values(2,'InternalCompany',1),(3,'Entity',1)",
                "insert into t_eb_dimensionview(fid,fnumber,fdimensionid) values(4,'IC_V1',2),(5,'V1',3)",
                "insert into t_eb_viewmember(fid,fnumber,fparentid,fviewid,fmodelid,fdimensionid,fisinnerorg,fisouterorg) values"
                        + "(10,'ICEntity',0,4,1,2,'0','0'),(11,'E1',10,4,1,2,'0','0'),(12,'E1',0,5,1,3,'0','0')");
        assertTrue(ok(ContactOrgUpdateServiceImpl.class));
        // The match through the IC view must turn member 12 into an inner org (1) that is not an
        // outer org (0).
        assertEquals("[{fisinnerorg=1, fisouterorg=0}]", rows("select fisinnerorg,fisouterorg from t_eb_viewmember where fid=12").toString());
    }

    @Test
    void offsetEntryMembersGetTheirMemberIdAndLongNumber() throws Exception {
        freshDatabase();
        // Offset entry 11 has member id 0 and no long number of its own; its parent 10 has long
        // number 'Root!P', and 'E1' exists as entity 20 of the same model.
        sql("insert into t_eb_model(fid,freporttype) values(1,'7')",
                "insert into t_eb_viewmember(fid,fnumber,flongnumber,fmodelid) values(10,'P','Root!P',1)",
                "insert into t_eb_viewmember(fid,fnumber,fmemberid,fisoffsetentry,fmodelid,fparentid) values(11,'E1',0,'1',1,10)",
                "insert into t_eb_structofent(fid,fnumber,fmodelid) values(20,'E1',1)");
        assertTrue(ok(FixMebmberIdServiceImpl.class));
        // The member id comes from the matching entity (20), and the long number is the parent's
        // plus "!" plus its own number: Root!P!E1.
        assertEquals("[{fmemberid=20, flongnumber=Root!P!E1}]", rows("select fmemberid,flongnumber from t_eb_viewmember where fid=11").toString());
    }

    @Test
    void viewsWithoutFirstLevelGetTheEntityRoot() throws Exception {
        freshDatabase();
        // View 3 on the Entity dimension has no saved first-level member yet, and the model's
        // entity structure has the root 'Entity' with id 4.
        sql("insert into t_eb_model(fid,freporttype) values(1,'7')",
                "insert into t_eb_dimension(fid,fnumber,fmodelid) values(2,'Entity',1)",
                "insert into t_eb_dimensionview(fid,fsource,fdimensionid,fmodelid) values(3,'0',2,1)",
                "insert into t_eb_structofent(fid,fnumber,fmodelid) values(4,'Entity',1)");
        assertTrue(ok(ViewRootMemberServiceImpl.class));
        // Exactly one row must be written, tying view 3 to root 4 of dimension 2 at level 1.
        assertEquals("[{fviewid=3, fmemberid=4, fdimensionid=2, fcurlevel=1}]",
                rows("select fviewid,fmemberid,fdimensionid,fcurlevel from t_eb_membersaveselect").toString());
    }
}
