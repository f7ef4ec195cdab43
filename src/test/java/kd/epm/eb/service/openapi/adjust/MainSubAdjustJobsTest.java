package kd.epm.eb.service.openapi.adjust;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * createMainAdjust on two BGMD models: main M1 (id 1, Entity E1) receives in version V1 from sub M2 (id 2, Entity E1 with
 * E11, E12 under it); both have business model BM1 and a dataset on Account A1; budget 100 on the main cell A1/E1/FY2024.M01.
 */
class MainSubAdjustJobsTest {

    /**
     * DIMS, TABLES and MODELS are parallel: index d gives a dimension, its member table and its
     * member model. The order also sets fdseq and the member ids.
     */
    private static final String[] DIMS = {"Account", "Entity", "BudgetPeriod", "Metric", "DataType", "Version", "ChangeType",
            "Currency", "AuditTrail"};
    private static final String[] TABLES = {"t_eb_structofaccount", "t_eb_structofent", "t_eb_structofbperiod",
            "t_eb_structofmetric", "t_eb_structofdatetype", "t_eb_structofversion", "t_eb_structofchangetype",
            "t_eb_structofcurrency", "t_eb_structofaudittrial"};
    private static final String[] MODELS = {"epm_accountmembertree", "epm_entitymembertree", "epm_budgetperiodmembertree",
            "epm_metricmembertree", "epm_datatypemembertree", "epm_versionmembertree", "epm_changetypemembertree",
            "epm_currencymembertree", "epm_audittrialmembertree"};
    /** The leaf of each dimension other than Entity (Version: main's, sub's). */
    private static final String[] LEAVES = {"A1", null, "FY2024.M01", "Money", "Budget", "V1", "CurrentPeriod", "CNY", "EntityInput"};

    /** A BGMD model: dimensions 10*m+1.., members 1000*m + 100*d + k, dataset 30+m, business model 40+m. */
    private static void bgmdModel(int m, String version, String... entities) {
        List<String> statements = new ArrayList<>();
        // Report type '7' marks these as BGMD models, unlike the '4' in the EB fixtures.
        statements.add("insert into t_eb_model (fid, freporttype, fnumber, fshownumber, fname) values (" + m + ",'7','M" + m + "','M" + m + "','M" + m + "')");
        statements.add("insert into t_eb_businessmodel (fid, fnumber, fname, fmodelid) values (" + (40 + m) + ",'BM1','BM1'," + m + ")");
        statements.add("insert into t_eb_dataset (fid, fmodel, fnumber, fname, fbizmodelid) values (" + (30 + m) + "," + m + ",'DS" + m + "','DS" + m + "'," + (40 + m) + ")");
        for (int d = 0; d < DIMS.length; d++) {
            // Example for m = 1: Account is 11 and Entity 12. For m = 2: 21 and 22.
            long dimId = 10L * m + d + 1;
            // The root is 1000*m + 100*(d+1) and its first child is root + 1. So M1's E1 is 1201,
            // M1's V1 is 1601, and M2's E1, E11 and E12 are 2201, 2202 and 2203.
            long root = 1000L * m + 100L * (d + 1);
            statements.add("insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq)"
                    + " values (" + dimId + ",'" + DIMS[d] + "'," + m + ",'" + DIMS[d].substring(0, 2) + "','1','" + MODELS[d] + "'," + (d + 1) + ")");
            // The entry id reuses the dimension id, so entries stay distinct across both models.
            statements.add("insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (" + (30 + m) + "," + (10 * m + d + 1) + "," + (d + 1) + "," + dimId + ")");
            String insert = "insert into " + TABLES[d] + " (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq"
                    + (d == 0 ? ", fdataset" : "") + ") values ";
            // Only Account rows (d == 0) carry fdataset, closed here with the dataset id 30 + m.
            String tail = d == 0 ? "," + (30 + m) + ")" : ")";
            statements.add(insert + "(" + root + ",'" + DIMS[d] + "','" + DIMS[d] + "'," + m + "," + dimId + ",0,'" + DIMS[d] + "',1,'0',1" + tail);
            if (d == 1) {
                // E1 is a leaf only when no entities go under it. M1's E1 is a leaf; M2's is not.
                statements.add(insert + "(" + (root + 1) + ",'E1','E1'," + m + "," + dimId + "," + root + ",'Entity!E1',2,'" + (entities.length == 0 ? 1 : 0) + "',1)");
                for (int e = 0; e < entities.length; e++) {
                    statements.add(insert + "(" + (root + 2 + e) + ",'" + entities[e] + "','" + entities[e] + "'," + m + "," + dimId + "," + (root + 1)
                            + ",'Entity!E1!" + entities[e] + "',3,'1'," + (e + 1) + ")");
                }
            } else {
                // Version takes the model's own leaf: V1 on main M1, V0 on sub M2.
                String leaf = d == 5 ? version : LEAVES[d];
                statements.add(insert + "(" + (root + 1) + ",'" + leaf + "','" + leaf + "'," + m + "," + dimId + "," + root + ",'" + DIMS[d] + "!" + leaf + "',2,'1',1" + tail);
            }
        }
        sql(statements.toArray(new String[0]));
    }

    private static void fixture() throws Exception {
        freshDatabase();
        bgmdModel(1, "V1");
        bgmdModel(2, "V0", "E11", "E12");
        // the sub model M2 reports to M1, which receives in its version V1 (member 1601)
        sql("update t_eb_model set fparentmodel = 1 where fid = 2", "update t_eb_model set freceiveversion = 1601 where fid = 1",
                "insert into t_eb_modelperm (fid, fmodelid) values (1, 2)",
                "insert into t_eb_modelpermentry (fentryid, fid, fseq, fetype, fusers) values (1, 1, 1, 'bos_user', '1')",
                "insert into t_sec_user (fid, fnumber) values (1, 'u1')",
                "insert into t_sec_userposition (fentryid, fid, fseq, fdptid, fposition) values (1, 1, 1, 9001, 'clerk')",
                "insert into t_org_org (fid, fnumber, fname, fparentid, fiscompany) values (9000, 'C1', 'C1', 0, '1'), (9001, 'D1', 'D1', 9000, '0')");
        // The dimension list is built with toJSONString, then its double quotes are swapped for
        // single ones to match the rest of the body.
        JSONObject saved = post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':"
                + JSONObject.toJSONString(DIMS).replace('"', '\'') + ",'shrekSaveData':[['A1','E1','FY2024.M01','Money','Budget','V1',"
                + "'CurrentPeriod','CNY','EntityInput',100]]}");
        assertEquals(true, saved.get("status"), saved.toString());
    }

    /** Saves, submits and audits on the sub model M2 a bill moving A1 by 10 on E11 and by 5 on E12; answers its number. */
    private static String saveSubBill() throws Exception {
        // The bill is on the sub model in its own version V0. Entity comes from each detail.
        JSONObject saved = post("/openapi/AdjustBill/adjust/save", "{'billType':1,'model':{'number':'M2'},'bizModel':{'number':'BM1'},"
                + "'dataType':{'number':'Budget'},'changeType':{'number':'CurrentPeriod'},'version':{'number':'V0'},"
                + "'currency':{'number':'CNY'},'adjustReason':'sub','detailList':[" + detail("E11", 10) + "," + detail("E12", 5) + "]}");
        assertEquals(true, saved.get("status"), saved.toString());
        String number = saved.getJSONObject("data").getString("billNumber");
        for (String operation : new String[]{"submit", "audit"}) {
            JSONObject done = post("/openapi/AdjustBill/adjust/" + operation, "{'billNumber':'" + number + "'}");
            assertEquals(true, done.get("status"), done.toString());
        }
        return number;
    }

    private static String detail(String entity, int amount) {
        return "{'entity':{'number':'" + entity + "'},'account':{'number':'A1'},'metric':{'number':'Money'},"
                + "'budgetPeriod':{'number':'FY2024.M01'},'adjustData':" + amount + ",'customDimList':[]}";
    }

    /** The main model's budget on A1/E1. */
    private static String mainBudget() throws Exception {
        JSONArray data = post("/openapi/bgmd/shrek/query", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Account','Entity'],"
                + "'shrekQueryData':{'Account':['A1'],'Entity':['E1'],'Version':['V1']}}").getJSONArray("data");
        // Same reading as the query helper: row 0 is the header and column 2 the value; fewer than
        // two rows means "0".
        return data.size() < 2 ? "0" : data.getJSONArray(1).getBigDecimal(2).stripTrailingZeros().toPlainString();
    }

    private static String decimal(Object value) {
        // Takes the text form so any numeric type the database returns compares as e.g. "115", not
        // "115.00".
        return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    void createMainAdjustSumsTheSubRowsOntoTheMainModel() throws Exception {
        fixture();
        String subBill = saveSubBill();
        String route = "/openapi/AdjustBill/mainSubAdjust/createMainAdjust";

        // isView true builds the main bill in status A without touching the cube. Its detail
        // already shows the final 100 + 10 + 5 = 115.
        JSONObject preview = post(route, "{'subBillNumber':'" + subBill + "','isView':true}");
        assertEquals(true, preview.get("status"), preview.toString());
        assertEquals("A", preview.getJSONObject("data").getString("billStatus"));
        long previewId = preview.getJSONObject("data").getLongValue("id");
        assertEquals("100", mainBudget());
        assertEquals("115", decimal(value("select ffinaldata from t_eb_adjdetail where fid = " + previewId)));

        // isView false creates and puts the bill into effect at once (status E), moving the cube
        // to 115.
        JSONObject created = post(route, "{'subBillNumber':'" + subBill + "','isView':false}");
        assertEquals(true, created.get("status"), created.toString());
        JSONObject bill = created.getJSONObject("data");
        assertEquals("E", bill.getString("billStatus"), created.toString());
        long id = bill.getLongValue("id");
        assertEquals("115", mainBudget());
        assertEquals(1L, ((Number) value("select fmodelid from t_eb_adjustbill where fid = " + id)).longValue());
        // The main bill takes M1's receive version, member 1601 (V1), not the sub's V0.
        assertEquals(1601L, ((Number) value("select fversionid from t_eb_adjustbill where fid = " + id)).longValue());
        // E11 and E12 collapse into one row on M1's E1 (1201), grouped as "collect": budget 100,
        // adjust 10 + 5 = 15.
        assertEquals(1L, ((Number) value("select count(*) from t_eb_adjdetail where fid = " + id)).longValue());
        assertEquals(1201L, ((Number) value("select fentityid from t_eb_adjdetail where fid = " + id)).longValue());
        assertEquals("collect", value("select fgroupnum from t_eb_adjdetail where fid = " + id));
        assertEquals("100", decimal(value("select fbudgetdata from t_eb_adjdetail where fid = " + id)));
        assertEquals("15", decimal(value("select fadjustdata from t_eb_adjdetail where fid = " + id)));
        // the bill is in effect: audit is refused, unaudit takes its amounts back out of the cube
        String number = bill.getString("billNumber");
        // The fixture granted user 1 only model M2. These rows grant M1 before the main bill is
        // operated on.
        sql("insert into t_eb_modelperm (fid, fmodelid) values (2, 1)",
                "insert into t_eb_modelpermentry (fentryid, fid, fseq, fetype, fusers) values (2, 2, 1, 'bos_user', '1')");
        JSONObject audited = post("/openapi/AdjustBill/adjust/audit", "{'billNumber':'" + number + "'}");
        assertEquals(false, audited.get("status"), audited.toString());
        assertEquals(true, audited.getString("message").contains("已生效"), audited.toString());
        JSONObject unaudited = post("/openapi/AdjustBill/adjust/unaudit", "{'billNumber':'" + number + "'}");
        assertEquals("A", unaudited.getJSONObject("data").getString("billStatus"), unaudited.toString());
        // Unaudit returns the bill to A and the cube to the 100 it held before.
        assertEquals("100", mainBudget());
    }
}
