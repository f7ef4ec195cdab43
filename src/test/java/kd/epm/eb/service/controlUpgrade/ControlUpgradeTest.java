/*
 * Checks three upgrade jobs that repair bill structure and registration data, each judged by its
 * "before" step. Each test seeds bills and registration rows, then compares sorted rows to show
 * which ids are set, kept or deleted.
 */
package kd.epm.eb.service.controlUpgrade;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ControlUpgradeTest {

    /**
     * Passes the whole result as the failure message, so a failed step shows its details.
     */
    static void ok(JSONObject r) {
        assertTrue(r.getJSONObject("before").getBooleanValue("success"), r.toString());
    }

    @Test
    void registFieldSetsTheBillOfRegisteredData() throws Exception {
        freshDatabase();
        sql("insert into t_eb_structofbill(fid,fnumber) values (1,'exp'),(2,'er_dailyapplybill'),(3,'tra')",
                "insert into t_eb_conbizregdata(fid,fbill,ffieldtable) values (10,0,'er_dailyapplybill'),(11,0,'er_tripreqbill')");
        ok(upgrade(RegistFileldUpgradeServiceImpl.class));
        // Data 10 names er_dailyapplybill, which matches bill 2; er_tripreqbill has no bill row,
        // so data 11 keeps 0.
        assertEquals("[{fid=10, fbill=2}, {fid=11, fbill=0}]", rows("select fid,fbill from t_eb_conbizregdata order by fid").toString());
    }

    @Test
    void structOfBillDeletesPresetBillsThatHaveADouble() throws Exception {
        freshDatabase();
        // The same bill id is reused in several inserts below, so it is held in a variable.
        long exp = 1019491572477069312L;
        sql("insert into t_eb_structofbill(fid,fnumber) values (" + exp + ",'exp'),(5,'exp'),(1019491572477068288,'ESC')",
                "insert into t_eb_structofbill_l(fid) values (" + exp + ")",
                "insert into t_eb_conbizregdata(fid,fbill) values (20," + exp + "),(21,5)",
                "insert into t_eb_conbizregentity(fid) values (20),(21)",
                "insert into t_eb_bgcontrolbizreg(fid,fbizunitid) values (30," + exp + ")",
                "insert into t_eb_bgcontrolbizreg_l(fid) values (30)");
        ok(upgrade(StructOfBillUpgradeServiceImpl.class));
        // Two rows are numbered exp: the one with the long id is deleted and fid 5 stays; ESC has
        // no double and stays.
        assertEquals("[{fid=5}, {fid=1019491572477068288}]", rows("select fid from t_eb_structofbill order by fid").toString());
        // Data and entity 20 hung on the deleted bill and are removed with it; 21, on bill 5,
        // stays.
        assertEquals("[{fid=21}]", rows("select fid from t_eb_conbizregdata").toString());
        assertEquals("[{fid=21}]", rows("select fid from t_eb_conbizregentity").toString());
        // The registration on the deleted bill, its name row and the bill's own name row are
        // removed too, so the three counts add up to 0.
        assertEquals(0L, value("select (select count(*) from t_eb_bgcontrolbizreg) + (select count(*) from t_eb_bgcontrolbizreg_l)"
                + " + (select count(*) from t_eb_structofbill_l)"));
    }

    @Test
    void warningSetsPresetSchemesAndClearsTheDoubledOnes() throws Exception {
        freshDatabase();
        sql("insert into t_eb_structofbill(fid,fnumber,fparentid) values (1,'exp',0),(2,'er_dailyapplybill',0),(3,'er_publicreimbursebill',0)",
                "insert into t_eb_bgcontrolbizreg(fid,ftype,ffieldtable,fisprefab) values (906349596094001181,'WARNING','er_publicreimbursebill','0'),"
                        + "(906306271139990551,'WARNING','er_dailyapplybill','0'),(7,'WARNING','er_dailyapplybill','0')",
                "insert into t_eb_conbizregdata(fid,fbill,ffieldtable) values (60,0,'er_publicreimbursebill'),(906306420188777472,0,'er_dailyapplybill')",
                "insert into t_eb_conbizregentity(fid,fnumber,fisprefab) values (60,'isoverbudget','0'),(906306420188777472,'x','0')");
        ok(upgrade(WarningUpgradeServiceImpl.class));
        // Bill 3 is moved under exp (fid 1).
        assertEquals(1L, value("select fparentid from t_eb_structofbill where fid=3"));
        // The er_publicreimbursebill warning with the fixed id becomes preset with system 1 and
        // unit 3; the er_dailyapplybill warning with the other fixed id is deleted, while row 7 on
        // the same table keeps its values.
        assertEquals("[{fid=7, fisprefab=0, fbizsystemid=null, fbizunitid=null}, {fid=906349596094001181, fisprefab=1, fbizsystemid=1, fbizunitid=3}]",
                rows("select fid,fisprefab,fbizsystemid,fbizunitid from t_eb_bgcontrolbizreg order by fid").toString());
        // Data 60 is pointed at bill 3 and its entity marked preset; the data and entity rows with
        // the other fixed id are deleted.
        assertEquals("[{fid=60, fbill=3}]", rows("select fid,fbill from t_eb_conbizregdata").toString());
        assertEquals("[{fid=60, fisprefab=1}]", rows("select fid,fisprefab from t_eb_conbizregentity").toString());
    }
}
