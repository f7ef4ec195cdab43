/*
 * Runs one control upgrade job per test on a reset database and checks the rows it leaves. The ok
 * helper asserts the success flag of one named step, "before" or "after", so each test must name
 * the step its job reports on. The write-off test runs StructOfBillServiceImp first, because the
 * field registration needs the preset bills to exist.
 */
package kd.epm.eb.service.controlUpgrade;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ControlUpgradeJobsTest {

    /**
     * Fails the test unless the named step of the result has success true; a missing flag reads as
     * false.
     */
    static void ok(Class<?> job, String step) throws Exception {
        assertTrue(upgrade(job).getJSONObject(step).getBooleanValue("success"));
    }

    @Test
    void reduceOccupationBecomesBudgetControlParameters() throws Exception {
        freshDatabase();
        sql("insert into t_eb_param_tree (fid,fcode) values (1,'budgetcontrol')",
                "insert into t_eb_reduce_occupation (fid,fmodelid,fbussinessmodelid,freduceadjust,freduceredistribute) values (1,100,0,'1','0')");
        ok(BudgetControlUpgradeServiceImpl.class, "before");
        // The char flags '1' and '0' become JSON booleans, stored under the param tree node with
        // code budgetcontrol (fid 1) and the record's model 100.
        assertEquals("{\"reduce_adjust\":true,\"reduce_redistribute\":false}", value("select fparams from t_eb_param_setting where fnodeid = 1 and fmodelid = 100"));
    }

    @Test
    void controlRecordsMoveFromSharedToStoredAccounts() throws Exception {
        freshDatabase();
        // The record points at account 500, which has storage type 3; account 501 in the same
        // model has the same number A1 and storage type 1.
        sql("insert into t_eb_bgcontrolrecord (fid,fmodelid,faccountid,freqaccountid) values (1,100,500,500)",
                "insert into t_bcm_structofaccount (fid,fmodelid,fnumber,fstoragetype) values (500,100,'A1','3'), (501,100,'A1','1')");
        ok(ControlRecordServiceImpl.class, "after");
        // In the "after" step both account columns are rewritten to 501, the account with the same
        // number and model.
        assertEquals("501/501", value("select faccountid || '/' || freqaccountid from t_eb_bgcontrolrecord"));
    }

    @Test
    void billStructureIsPresetWhenEmpty() throws Exception {
        freshDatabase();
        ok(StructOfBillServiceImp.class, "before");
        // Starting from an empty table, the preset yields 18 bill rows that each join a name row.
        assertEquals(18L, value("select count(*) from t_eb_structofbill b join t_eb_structofbill_l l on l.fid = b.fid"));
        // The preset places er_dailyloanbill under the bill numbered exp.
        assertEquals("exp", value("select p.fnumber from t_eb_structofbill b join t_eb_structofbill p on b.fparentid = p.fid where b.fnumber = 'er_dailyloanbill'"));
    }

    @Test
    void presetFieldsAreRegisteredAndWriteOffSchemesSaved() throws Exception {
        freshDatabase();
        // The bill preset runs first so that the process entry inserted below can find the id of
        // er_dailyreimbursebill.
        ok(StructOfBillServiceImp.class, "before");
        sql("insert into t_eb_presetbillfield (billnumber, controldim, columnnum, columnname, isprefab) values ('er_dailyreimbursebill','WRITEOFFFIELD','writeoffmoney.accloanamount','冲销金额','1')",
                "insert into t_eb_bgconprocessentry (fentryid,fid,fbill,fwriteoffs) select 1,1,fid,'1' from t_eb_structofbill where fnumber = 'er_dailyreimbursebill'");
        ok(FieldRegisterUpgradeServiceImpl.class, "after");
        // The preset field becomes registration data on that bill, with field dimension 冲销字段 and
        // an entity numbered after the column.
        assertEquals(1L, value("select count(*) from t_eb_conbizregdata d join t_eb_conbizregentity e on e.fid = d.fid join t_eb_structofbill b on d.fbill = b.fid"
                + " where b.fnumber = 'er_dailyreimbursebill' and d.ffielddimension = '冲销字段' and e.fnumber = 'writeoffmoney.accloanamount'"));
        // Five write-off schemes are saved in total.
        assertEquals(5L, value("select count(*) from t_eb_writeoffscheme"));
        // Exactly one selection links the registered accloanamount field to the scheme that the
        // process entry (fwriteoffs '1') now points at.
        assertEquals(1L, value("select count(*) from t_eb_writeoffinfoselect i join t_eb_bgcontrolbizreg r on i.fwriteoffvalue = r.fid"
                + " join t_eb_bgconprocessentry p on p.fwriteoffscheme = i.fid where r.fnumber = 'writeoffmoney.accloanamount'"));
    }

    @Test
    void presetFieldsOfAnUnregisteredBillRegisterItWithItsCloudAndApplication() throws Exception {
        freshDatabase();
        // Here the bill preset is not run, so only the field row names er_dailyreimbursebill.
        sql("insert into t_eb_presetbillfield (billnumber, controldim, columnnum, columnname, isprefab) values ('er_dailyreimbursebill','WRITEOFFFIELD','writeoffmoney.accloanamount','冲销金额','1')");
        ok(FieldRegisterUpgradeServiceImpl.class, "after");
        // The job registers the missing bill itself and places it under exp.
        assertEquals("exp", value("select p.fnumber from t_eb_structofbill b join t_eb_structofbill p on b.fparentid = p.fid where b.fnumber = 'er_dailyreimbursebill'"));
        // ESC is created as a top-level node with parent 0.
        assertEquals(0L, value("select fparentid from t_eb_structofbill where fnumber = 'ESC'"));
    }

    @Test
    void upgradeWriteOffSchemesAreSavedWithTheirFields() throws Exception {
        freshDatabase();
        // Only the two bills are seeded, with ids 1 and 2.
        sql("insert into t_eb_structofbill (fid,fnumber,fbilltype) values (1,'er_dailyreimbursebill','bill'), (2,'er_dailyloanbill','bill')");
        ok(WriteOffSchemeUpgradeImpl.class, "before");
        // Four write-off field registrations are created, each with a name row.
        assertEquals(4L, value("select count(*) from t_eb_bgcontrolbizreg r join t_eb_bgcontrolbizreg_l l on l.fid = r.fid where r.ftype = 'WRITEOFFFIELD'"));
        // Scheme BXUP on bill 1 selects write-off bill 2, with accloanamount as the value field
        // and a source entry registered on er_dailyloanbill.
        assertEquals(1L, value("select count(*) from t_eb_writeoffscheme s join t_eb_writeoffinfoselect i on i.fid = s.fid"
                + " join t_eb_bgcontrolbizreg v on i.fwriteoffvalue = v.fid join t_eb_bgcontrolbizreg e on i.fwriteoffsourcebillentry = e.fid"
                + " where s.fnumber = 'BXUP' and s.fbill = 1 and i.fwriteoffbill = 2 and v.fnumber = 'writeoffmoney.accloanamount' and e.ffieldtable = 'er_dailyloanbill'"));
    }
}
