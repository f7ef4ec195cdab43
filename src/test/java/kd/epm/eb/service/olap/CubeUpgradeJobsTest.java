/*
 * Runs cube-related upgrade jobs on the CubeFixture model after a database reset. Each test seeds
 * extra rows with sql, calls before with the job class and reads rows back. It checks both the eb
 * member tables and the olap member or cube tables the job writes to. The change-type tests share
 * changeTypeModel for their seed.
 */
package kd.epm.eb.service.olap;

import static kd.epm.eb.service.UpgradeTestSupport.before;
import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.rows;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.memberUpgrade.BudgetOccupationUpgradeServiceImpl;
import kd.epm.eb.service.modelUpgrade.EbChangeTypeInsertDataIntegrationServiceImpl;
import kd.epm.eb.service.modelUpgrade.EbChangeTypeSqlInsertMemUpServiceImpl;
import kd.epm.eb.service.rule.KuaCubeUpgradeServiceImpl;

/** The upgrades that add members to the model's cube or move cubes, run through POST /upgrade/{class}. */
class CubeUpgradeJobsTest {

    /**
     * Prefix of the cube member query for cube M1. Callers append a quoted dimension number and
     * any filter or order.
     */
    private static final String CUBE_MEMBERS = "select fnumber, fparent from t_olap_member where fcube='M1' and fdimension=";

    @Test
    void budgetOccupationIsAddedUnderTheAuditTrailRootOfEbModels() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        // Adds the AuditTrail dimension 14 with its root member 401.
        sql("insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq) values"
                        + " (14,'AuditTrail',1,'AT','1','epm_audittrialmembertree',3)",
                "insert into t_eb_structofaudittrial (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf)"
                        + " values (401,'AuditTrail',1,14,0,'AuditTrail',1,'0')");
        before(BudgetOccupationUpgradeServiceImpl.class);
        // The new member hangs under root 401 at level 2, with faggoprt 3.
        assertEquals("[{fparentid=401, flongnumber=AuditTrail!BudgetOccupation, flevel=2, faggoprt=3}]", rows("select fparentid,"
                + " flongnumber, flevel, faggoprt from t_eb_structofaudittrial where fnumber='BudgetOccupation'").toString());
        // The cube also gets the root, with no parent, and the new member below it.
        assertEquals("[{fnumber=AuditTrail, fparent=null}, {fnumber=BudgetOccupation, fparent=AuditTrail}]",
                rows(CUBE_MEMBERS + "'AuditTrail' order by fnumber").toString());
        // A second run must not add another BudgetOccupation row.
        before(BudgetOccupationUpgradeServiceImpl.class);
        assertEquals(1L, value("select count(*) from t_eb_structofaudittrial where fnumber='BudgetOccupation'"));
    }

    /**
     * Builds on the fixture by setting creator 7 on the model and adding the ChangeType dimension
     * 15. That dimension has root 501, EBChanges 502 below it, and leaf Occupation 503 directly
     * under the root.
     */
    private static void changeTypeModel() {
        CubeFixture.ebModel();
        sql("update t_eb_model set fcreatorid = 7",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq) values"
                        + " (15,'ChangeType',1,'CT','1','epm_changetypemembertree',3)",
                "insert into t_eb_structofchangetype (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf)"
                        + " values (501,'ChangeType',1,15,0,'ChangeType',1,'0'),(502,'EBChanges',1,15,501,'ChangeType!EBChanges',2,'0'),"
                        + " (503,'Occupation',1,15,501,'ChangeType!Occupation',2,'1')");
    }

    @Test
    void dataIntegrationChangeTypesAreAddedUnderEbChanges() throws Exception {
        freshDatabase();
        changeTypeModel();
        before(EbChangeTypeInsertDataIntegrationServiceImpl.class);
        // ControlChanges and DataIntegration are added under 502. Occupation is moved under the
        // new ControlChanges, whose generated id the query maps to ctl.
        assertEquals("[{fnumber=ControlChanges, flongnumber=ChangeType!EBChanges!ControlChanges, fparentid=502},"
                + " {fnumber=DataIntegration, flongnumber=ChangeType!EBChanges!DataIntegration, fparentid=502},"
                + " {fnumber=Occupation, flongnumber=ChangeType!EBChanges!ControlChanges!Occupation, fparentid=ctl}]",
                rows("select fnumber, flongnumber, case when fparentid = 502 then '502' else 'ctl' end fparentid"
                        + " from t_eb_structofchangetype where fid > 502 order by fnumber").toString());
        // Both new members also appear in the cube under EBChanges.
        assertEquals("[{fnumber=ControlChanges, fparent=EBChanges}, {fnumber=DataIntegration, fparent=EBChanges}]",
                rows(CUBE_MEMBERS + "'ChangeType' and fnumber in ('ControlChanges','DataIntegration') order by fnumber").toString());
    }

    @Test
    void controlAndActualChangeTypesAreAddedUnderEbChanges() throws Exception {
        freshDatabase();
        changeTypeModel();
        before(EbChangeTypeSqlInsertMemUpServiceImpl.class);
        // This job adds ActualChanges next to ControlChanges, both under EBChanges in the cube.
        assertEquals("[{fnumber=ActualChanges, fparent=EBChanges}, {fnumber=ControlChanges, fparent=EBChanges}]",
                rows(CUBE_MEMBERS + "'ChangeType' and fnumber in ('ControlChanges','ActualChanges') order by fnumber").toString());
        // Occupation again ends up below ControlChanges.
        assertEquals("ChangeType!EBChanges!ControlChanges!Occupation",
                value("select flongnumber from t_eb_structofchangetype where fnumber='Occupation'"));
    }

    @Test
    void kuaCubePutsEachDatasetCubeInTheModelsDatabase() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        // The model becomes type '7', with show number M7 and data source 5.
        sql("update t_eb_model set freporttype = '7', fshownumber = 'M7', fdatasource = 5");
        before(KuaCubeUpgradeServiceImpl.class);
        // The dataset's cube DS1 is stored with the model's show number M7 as its database.
        assertEquals("[{fnumber=DS1, fdatabase=M7}]", rows("select fnumber, fdatabase from t_olap_cube").toString());
    }
}
