/*
 * These tests save adjust bills through the save route and then drive them through their states
 * with operate. Each state is read from billStatus in the answers, and each effect from the tables
 * or from the cube query route. Traced through the tests, save leaves status A, submit gives B,
 * audit gives E, and both unaudit and unsubmit return to A. Budget amounts change on audit and are
 * taken back on unaudit. The fixture and permission rows are rebuilt before each test.
 */
package kd.epm.eb.service.openapi.adjust;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.BudgetCubeFixture;

/**
 * The adjust-bill OpenAPI on the EB model M1 of BudgetCubeFixture with budget A1/E11 = 100 and A2/E11 = 50; user 1 manages
 * M1, works in department 9001 of company 9000.
 */
class AdjustBillJobsTest {

    /**
     * Operation names are appended here: save, submit, audit, unaudit, unsubmit, delete and query.
     */
    private static final String ROUTE = "/openapi/AdjustBill/adjust/";

    @BeforeEach
    void model() throws Exception {
        freshDatabase();
        BudgetCubeFixture.ebModel();
        // The starting budget is A1/E11 = 100 and A2/E11 = 50, against which audit results are
        // checked.
        BudgetCubeFixture.saveBudget(new Object[]{"A1", "E11", 100}, new Object[]{"A2", "E11", 50});
        // These rows let user 1 manage model 1 and place the user in department 9001, whose parent
        // 9000 is flagged as a company. Through this chain the saved bill gets company 9000.
        sql("insert into t_eb_modelperm (fid, fmodelid) values (1, 1)",
                "insert into t_eb_modelpermentry (fentryid, fid, fseq, fetype, fusers) values (1, 1, 1, 'bos_user', '1')",
                "insert into t_sec_user (fid, fnumber) values (1, 'u1')",
                "insert into t_sec_userposition (fentryid, fid, fseq, fdptid, fposition) values (1, 1, 1, 9001, 'clerk')",
                "insert into t_org_org (fid, fnumber, fname, fparentid, fiscompany) values (9000, 'C1', 'C1', 0, '1'), (9001, 'D1', 'D1', 9000, '0')");
    }

    /** Saves a bill moving A1 by a1 and A2 by a2 on E11 / M01; answers its number. */
    private static String save(int a1, int a2) throws Exception {
        // The body is written with single quotes. Model, year, version and currency are given by
        // number.
        JSONObject saved = post(ROUTE + "save", "{'billType':1,'model':{'number':'M1'},'year':{'number':'FY2024'},"
                + "'version':{'number':'VNone'},'currency':{'number':'CNone'},'adjustReason':'more',"
                + "'detailList':[" + detail("A1", a1) + "," + detail("A2", a2) + "]}");
        // When status is not true the answer text becomes the failure message.
        assertEquals(true, saved.get("status"), saved.toString());
        return saved.getJSONObject("data").getString("billNumber");
    }

    private static String detail(String account, int amount) {
        // Both details of a bill use entity E11 and period M01 with no custom dimensions, so only
        // the account and the amount differ.
        return "{'entity':{'number':'E11'},'account':{'number':'" + account + "'},'period':{'number':'M01'},"
                + "'adjustData':" + amount + ",'customDimList':[]}";
    }

    private static JSONObject operate(String operation, String billNumber) throws Exception {
        // Every operation after save needs only the bill number.
        return post(ROUTE + operation, "{'billNumber':'" + billNumber + "'}");
    }

    /** The budget of the account on E11, through the cube-data route. */
    private static String budget(String account) throws Exception {
        // Asks DS1 for the Account and Entity cell of one account on E11.
        JSONArray data = post("/openapi/bgmd/shrek/query", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Account','Entity'],"
                + "'shrekQueryData':{'Account':['" + account + "'],'Entity':['E11']}}").getJSONArray("data");
        // Row 0 of the answer is skipped. With fewer than two rows there is no data and the budget
        // reads "0". Otherwise column 2 of row 1 holds the amount, and stripping zeros turns, say,
        // 110.00 into "110".
        return data.size() < 2 ? "0" : data.getJSONArray(1).getBigDecimal(2).stripTrailingZeros().toPlainString();
    }

    @Test
    void saveGivesEachBillItsOwnNumber() throws Exception {
        String first = save(10, -5);
        String second = save(1, 1);
        // Two saves in a row must get different bill numbers.
        assertNotEquals(first, second);
        // A newly saved bill is in status A.
        assertEquals("A", value("select fbillstatus from t_eb_adjustbill where fbillno = '" + first + "'"));
        // The company comes from user 1's department 9001, whose parent company is 9000.
        assertEquals(9000L, ((Number) value("select fcompanyid from t_eb_adjustbill where fbillno = '" + first + "'")).longValue());
    }

    @Test
    void saveWithoutRequiredFieldsAnswersTheFailedCheck() throws Exception {
        // Year, version and currency are missing and the detail list is empty, so save fails with
        // status false and errorCode "400".
        JSONObject result = post(ROUTE + "save", "{'billType':1,'model':{'number':'M1'},'adjustReason':'x','detailList':[]}");
        assertEquals(false, result.get("status"));
        assertEquals("400", result.getString("errorCode"), result.toString());
    }

    @Test
    void auditMovesTheBudgetAndUnauditMovesItBack() throws Exception {
        // save(10, -5) moves A1 by +10 and A2 by -5.
        String bill = save(10, -5);
        assertEquals("B", operate("submit", bill).getJSONObject("data").getString("billStatus"));
        JSONObject audited = operate("audit", bill);
        assertEquals("E", audited.getJSONObject("data").getString("billStatus"), audited.toString());
        // Audit applies the adjustments: A1 100 + 10 = 110, A2 50 - 5 = 45.
        assertEquals("110", budget("A1"));
        assertEquals("45", budget("A2"));
        // Unaudit returns the bill to A and takes the amounts back to 100 and 50.
        assertEquals("A", operate("unaudit", bill).getJSONObject("data").getString("billStatus"));
        assertEquals("100", budget("A1"));
        assertEquals("50", budget("A2"));
    }

    @Test
    void submitAndUnsubmitChangeTheState() throws Exception {
        String bill = save(10, -5);
        assertEquals("B", operate("submit", bill).getJSONObject("data").getString("billStatus"));
        // Submitting a bill that is already in status B fails.
        assertEquals(false, operate("submit", bill).get("status"));
        assertEquals("A", operate("unsubmit", bill).getJSONObject("data").getString("billStatus"));
    }

    @Test
    void deleteRefusesASubmittedBillAndDeletesASavedOne() throws Exception {
        String submitted = save(10, -5);
        String saved = save(1, 1);
        operate("submit", submitted);
        JSONObject refused = operate("delete", submitted);
        assertEquals(false, refused.get("status"));
        // The refusal message names the bill number and its submitted state.
        assertEquals("单据" + submitted + "当前状态为“已提交”，不能删除", refused.getString("message"));
        assertEquals(true, operate("delete", saved).get("status"));
        // One of the two bills remains, and only its two detail rows are left, so deleting a bill
        // also removed its details.
        assertEquals(1L, ((Number) value("select count(*) from t_eb_adjustbill")).longValue());
        assertEquals(2L, ((Number) value("select count(*) from t_eb_adjdetail")).longValue());
    }

    @Test
    void queryAnswersTheBillsSaved() throws Exception {
        String first = save(10, -5);
        String second = save(1, 1);
        // Lists the bills of model M1 with billType 1.
        JSONObject result = post(ROUTE + "query", "{'modelNumber':'M1','billType':1}");
        JSONArray bills = result.getJSONArray("data");
        assertEquals(2, bills.size(), result.toString());
        String numbers = bills.getJSONObject(0).getString("billNumber") + "," + bills.getJSONObject(1).getString("billNumber");
        // Answer order is not fixed, so either order of the two numbers is accepted.
        assertEquals(true, numbers.equals(first + "," + second) || numbers.equals(second + "," + first), numbers);
        JSONObject bill = bills.getJSONObject(0);
        // Each listed bill answers its header fields by number and both of its details.
        assertEquals("FY2024", bill.getJSONObject("year").getString("number"));
        assertEquals(2, bill.getJSONArray("detailList").size());
    }
}
