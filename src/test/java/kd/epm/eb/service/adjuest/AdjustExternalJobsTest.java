/*
 * Exercises the external adjust service and the main/sub-system adjust-bill OpenAPI end to end by
 * posting JSON bodies through UpgradeTestSupport. Each test first rebuilds the database with
 * fixture() or projectFixture(). These seed the budget cube and an organization whose one user is
 * posted to department D1; where a bill drives the call, they also register a bill table and its
 * control process. Outcomes are read back from the cube through the shrek query API (budget,
 * projectBudget) or straight from tables with value. failure() turns a refused call into its
 * message, so validation text can be checked with contains.
 */
package kd.epm.eb.service.adjuest;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.BudgetCubeFixture;

/**
 * The external adjust service (/service/IAdjustExternalInvokeService/...) and the main/sub-system adjust bill OpenAPI on
 * the EB model M1 of BudgetCubeFixture (budget 100 on A1/E11); user 1 in department D1 of company C1.
 */
class AdjustExternalJobsTest {

    /**
     * Prefix for every call to the external adjust service. Each test appends the method name and
     * posts a JSON array holding that method's argument values in order.
     */
    private static final String SERVICE = "/service/IAdjustExternalInvokeService/";

    /**
     * The order matters. freshDatabase clears earlier state, and ebModel must build M1 before
     * saveBudget can write 100 on A1/E11. The org, user and user-position rows then give user 1
     * the department D1 (fid 902), which the adjust bill's department is later checked against.
     */
    private static void fixture() throws Exception {
        freshDatabase();
        BudgetCubeFixture.ebModel();
        BudgetCubeFixture.saveBudget(new Object[]{"A1", "E11", 100});
        sql("insert into t_org_org (fid, fnumber, fname, fparentid, fiscompany) values (901,'C1','C1',0,'1'),(902,'D1','D1',901,'0')",
                "insert into t_sec_user (fid, fnumber) values (1,'u1')",
                "insert into t_sec_userposition (fentryid, fid, fseq, fdptid, fposition) values (911,1,1,902,'clerk')");
    }

    /** The budget of A1/E11 (other dimensions at their one member). */
    private static Number budget(String entity) throws Exception {
        // Row 0 of the answer is skipped as a header, so fewer than two rows means nothing is
        // stored and the method answers 0. Otherwise the amount is the last column of row 1: for
        // example, a row ending in 100 gives 100.
        JSONArray data = post("/openapi/bgmd/shrek/query", "{'modelNumber':'M1','datasetNumber':'DS1','shrekQueryData':"
                + "{'Account':['A1'],'Entity':['" + entity + "'],'DataType':['Budget']}}").getJSONArray("data");
        return data.size() < 2 ? 0 : (Number) data.getJSONArray(1).get(data.getJSONArray(1).size() - 1);
    }

    /**
     * A call that is expected to be refused. An AssertionError from postValue counts as the
     * refusal, and its message is returned. If the call succeeds instead, "answered " plus the
     * value is returned, so the caller's contains check fails and shows what came back.
     */
    private static String failure(String path, String body) throws Exception {
        try {
            return "answered " + postValue(path, body);
        } catch (AssertionError e) {
            return e.getMessage();
        }
    }

    @Test
    void getCodeRuleNumberNumbersEachCallAnew() throws Exception {
        fixture();
        // Two identical requests must give different numbers, each starting with EB_ADJUSTBILL-.
        // The code rule therefore has to advance on every call.
        Object first = postValue(SERVICE + "getCodeRuleNumber", "['eb_adjustbill',null]");
        Object second = postValue(SERVICE + "getCodeRuleNumber", "['eb_adjustbill',null]");
        assertTrue(String.valueOf(first).startsWith("EB_ADJUSTBILL-"), String.valueOf(first));
        assertNotEquals(first, second);
    }

    @Test
    void deleteAdjustDeletesTheBillOnce() throws Exception {
        fixture();
        // The bill is seeded by SQL, so the test depends only on deleteAdjust finding it by its
        // bill number ADJ-1.
        sql("insert into t_eb_adjustbill (fid, fbillno, fbilltype, fmodelid) values (7001,'ADJ-1','2',1)");
        JSONObject deleted = (JSONObject) postValue(SERVICE + "deleteAdjust", "['ADJ-1']");
        assertEquals(true, deleted.get("success"), deleted.toString());
        // After a successful delete, no row with ADJ-1 remains. A second delete answers success
        // false instead of failing. A null bill number is refused outright with its own message.
        assertEquals(0L, ((Number) value("select count(*) from t_eb_adjustbill where fbillno = 'ADJ-1'")).longValue());
        assertEquals(false, ((JSONObject) postValue(SERVICE + "deleteAdjust", "['ADJ-1']")).get("success"));
        assertTrue(failure(SERVICE + "deleteAdjust", "[null]").contains("传入的调剂单的单据编号为空"));
    }

    @Test
    void saveOlapDataWritesTheCells() throws Exception {
        fixture();
        // The JSONObject is built with true so it keeps insertion order. Dimensions from DIMS
        // index 2 on are paired with OTHERS[i], which leaves the first two dimensions for the
        // explicit Account and Entity set below.
        JSONObject cell = new JSONObject(true);
        for (int i = 0; i < BudgetCubeFixture.OTHERS.length; i++) {
            cell.put(BudgetCubeFixture.DIMS[i + 2], BudgetCubeFixture.OTHERS[i]);
        }
        cell.put("Account", "A1");
        cell.put("Entity", "E12");
        // The amount goes under FMONEY as a string. E12 has no budget before this call, so any
        // value read there afterwards comes from this save.
        cell.put("FMONEY", "45");
        postValue(SERVICE + "saveOlapData", "[[" + cell.toJSONString() + "],1,'M1']");
        // E12 reads 45, and E11 keeps the 100 from the fixture, which shows that the save writes
        // only the given cell.
        assertEquals(45, budget("E12").intValue());
        assertEquals(100, budget("E11").intValue());
    }

    @Test
    void adjustAddsTheBillAmountToTheBudgetAndMakesAnAdjustBill() throws Exception {
        fixture();
        // Registers test_adjbill as a bill. Its structofbill row is added, and the bizreg rows map
        // each bill field to a control role or a dimension. A control process on model 1 makes the
        // submit operation an occupation. The bill's own table is then created and emptied, and it
        // receives one bill of 30 on E11/A1.
        sql("insert into t_eb_structofbill (fid, fnumber, fparentid, ffieldtable, fisleaf, flevel, fbilltype) values (61,'test_adjbill',0,'test_adjbill','1',3,'bill')",
                "insert into t_eb_bgcontrolbizreg (fid, fnumber, ffieldtable, ftype) values (71,'org','test_adjbill','ORGFIELD'),"
                        + " (72,'account','test_adjbill','ACCOUNTFIELD'),(73,'amount','test_adjbill','AMOUNTFIELD'),"
                        + " (74,'year','test_adjbill','Year'),(75,'period','test_adjbill','PERIODFIELD'),(76,'version','test_adjbill','Version'),"
                        + " (77,'currency','test_adjbill','CURRENCYFIELD'),(78,'ic','test_adjbill','InternalCompany'),"
                        + " (79,'process','test_adjbill','Process'),(80,'scenario','test_adjbill','Scenario')",
                "insert into t_eb_bgcontrolprocess (fid, fnumber, fmodelid, fbussmodelid) values (81,'P1',1,0)",
                "insert into t_eb_bgconprocessentry (fentryid, fid, fbill, foperation, factiontype) values (82,81,61,'submit','occupation')",
                "create table if not exists t_test_adjbill (fid bigint primary key, fbillno varchar(50), forg varchar(50), faccount varchar(50),"
                        + " famount decimal(19,6), fyear varchar(50), fperiod varchar(50), fversion varchar(50), fcurrency varchar(50),"
                        + " fic varchar(50), fprocess varchar(50), fscenario varchar(50))",
                "delete from t_test_adjbill",
                "insert into t_test_adjbill values (1001,'B1','E11','A1',30,'FY2024','M01','VNone','CNone','ICNone','IRpt','NoScenario')");
        // The second argument names, under the key 'filed', the registered field that holds the
        // amount to add. Here 'amount' is the AMOUNTFIELD registered above.
        String answer = (String) postValue(SERVICE + "adjust", "[{'_entity':'test_adjbill','id':1001},{'filed':'amount'}]");
        JSONArray cells = JSON.parseArray(answer);
        assertEquals(1, cells.size(), answer);
        // Worked example: the 100 already saved on A1/E11 plus the bill's 30 gives 130. That total
        // appears both in the single returned cell and in the cube.
        assertEquals(130, cells.getJSONObject(0).getBigDecimal("FMONEY").intValueExact(), answer);
        assertEquals(130, budget("E11").intValue());
        // One adjust bill of type '1' is expected, carrying department 902, which is D1 for the
        // fixture's only user.
        assertEquals(1L, ((Number) value("select count(*) from t_eb_adjustbill where fbilltype = '1' and fdepartmentid = 902")).longValue());
        // An empty map in place of the field instruction is refused with its own message, before
        // any budget is touched.
        assertTrue(failure(SERVICE + "adjust", "[{'_entity':'test_adjbill','id':1001},{}]").contains("传入的map参数为空"));
    }

    /**
     * M1 with a custom dimension Project (P1 under Project) and the period M_M01; budget 100 on A1/E11/M_M01/P1; the calling
     * app's project bill test_projbill (entry: cost org, budget item, period, cost date, project member) registered for M1.
     */
    private static void projectFixture() throws Exception {
        // Extends M1 with the period M_M01 (parent 400) and the custom dimension Project (id 23),
        // which is added to the dataset dims with members Project and leaf P1 (fid 1301).
        // test_projbill keeps its amounts on the entry table t_test_projentry, and the bizreg
        // numbers prefixed with entryentity. refer to that entry's fields. The entry's project
        // member id 1301 is P1.
        freshDatabase();
        BudgetCubeFixture.ebModel();
        sql("insert into t_eb_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (402,'M_M01','M_M01',1,14,400,'M_M01',2,'1',2)",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq)"
                        + " values (23,'Project',1,'PR','0','epm_userdefinedmembertree',13)",
                "insert into t_eb_dimension_l (fpkid, fid, flocaleid, fname) values ('23zh',23,'zh_CN','Project')",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (31,13,13,23)",
                "insert into t_eb_structofdefined (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (1300,'Project','Project',1,23,0,'Project',1,'0',1),(1301,'P1','P1',1,23,1300,'Project!P1',2,'1',1)",
                "insert into t_org_org (fid, fnumber, fname, fparentid, fiscompany) values (901,'C1','C1',0,'1'),(902,'D1','D1',901,'0')",
                "insert into t_sec_user (fid, fnumber) values (1,'u1')",
                "insert into t_sec_userposition (fentryid, fid, fseq, fdptid, fposition) values (911,1,1,902,'clerk')",
                "insert into t_eb_structofbill (fid, fnumber, fparentid, ffieldtable, fisleaf, flevel, fbilltype) values (62,'test_projbill',0,'test_projbill','1',3,'bill')",
                "insert into t_eb_bgcontrolbizreg (fid, fnumber, ffieldtable, ftype) values (71,'entryentity.costorg','test_projbill','ORGFIELD'),"
                        + " (72,'entryentity.budgetitem','test_projbill','ACCOUNTFIELD'),(73,'entryentity.amount','test_projbill','AMOUNTFIELD'),"
                        + " (74,'year','test_projbill','Year'),(75,'entryentity.period','test_projbill','PERIODFIELD'),(76,'version','test_projbill','Version'),"
                        + " (77,'currency','test_projbill','CURRENCYFIELD'),(78,'ic','test_projbill','InternalCompany'),"
                        + " (79,'process','test_projbill','Process'),(80,'scenario','test_projbill','Scenario'),(81,'entryentity.project','test_projbill','Project')",
                "insert into t_eb_bgcontrolprocess (fid, fnumber, fmodelid, fbussmodelid) values (81,'P1',1,0)",
                "insert into t_eb_bgconprocessentry (fentryid, fid, fbill, foperation, factiontype) values (82,81,62,'submit','occupation')",
                "create table if not exists t_test_projbill (fid bigint primary key, fbillno varchar(50), fyear varchar(50), fversion varchar(50),"
                        + " fcurrency varchar(50), fic varchar(50), fprocess varchar(50), fscenario varchar(50))",
                "create table if not exists t_test_projentry (fentryid bigint primary key, fid bigint, fseq int, fcostorgid bigint, fbudgetitemid bigint,"
                        + " fperiod varchar(50), fcostdate datetime, fpromemberid bigint, fproject varchar(50), famount decimal(19,6))",
                "delete from t_test_projbill", "delete from t_test_projentry",
                "insert into t_test_projbill values (2001,'PB1','FY2024','VNone','CNone','ICNone','IRpt','NoScenario')",
                "insert into t_test_projentry values (2002,2001,1,202,101,'M_M01','2024-01-15',1301,'P1',30)");
        // All 13 dimensions are listed explicitly because the dataset now includes Project. A
        // status of true confirms the 100 on P1 is stored before any test runs.
        JSONObject saved = post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Account','Entity',"
                + "'Year','Period','Version','Currency','AuditTrail','ChangeType','InternalCompany','DataType','Process','Scenario','Project'],"
                + "'shrekSaveData':[['A1','E11','FY2024','M_M01','VNone','CNone','EntityInput','CurrentPeriod','ICNone','Budget','IRpt','NoScenario','P1',100]]}");
        assertEquals(true, saved.get("status"), saved.toString());
    }

    /** The budget of A1/E11/M_M01 on the project member. */
    private static String projectBudget(String project) throws Exception {
        JSONArray data = post("/openapi/bgmd/shrek/query", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Project'],"
                + "'shrekQueryData':{'Account':['A1'],'Entity':['E11'],'Period':['M_M01'],'DataType':['Budget'],'Project':['" + project + "']}}")
                .getJSONArray("data");
        // The amount sits in column 1 of row 1. stripTrailingZeros and toPlainString turn a
        // decimal such as 70.000000 into "70", so the tests can compare plain strings.
        return data.size() < 2 ? "0" : data.getJSONArray(1).getBigDecimal(1).stripTrailingZeros().toPlainString();
    }

    /** The adjust-audio call on test_projbill 2001 moving to the new project member P2, with the instruction given. */
    private static String adjustAudio(String restoreData) throws Exception {
        // The tests pass "2" in restoreData to move budget and "6" to get balances back. The
        // remaining keys tell the service which entry fields hold the amount, budget item, project
        // member, cost org and cost date.
        return (String) postValue(SERVICE + "adjustAudio", "[{'_entity':'test_projbill','id':2001},{'new_dimmemNumber':'P2',"
                + "'new_dimmemName':'Project two','userId':'1','entrytityName':'entryentity','budgetMoney':'amount','budgetitem':'budgetitem',"
                + "'restoreData':'" + restoreData + "','proMemberIdKey':'promember','costOrgKey':'costorg','ebMemberNumKey':'project','costPeriodKey':'costdate'}]");
    }

    @Test
    void adjustAudioMovesTheProjectBudgetToANewMemberByAnAdjpstBill() throws Exception {
        projectFixture();
        // Mode 2 moves the entry's 30 from P1 to the new member P2. Worked numbers: 100 minus 30
        // leaves 70 on P1, and P2 receives 30.
        String answer = adjustAudio("2");
        JSONObject result = JSON.parseObject(answer);
        assertEquals("M1", result.getString("model"), answer);
        assertEquals("70", projectBudget("P1"));
        assertEquals("30", projectBudget("P2"));
        // P2 is created under the Project root, fid 1300.
        assertEquals(1300L, ((Number) value("select fparentid from t_eb_structofdefined where fnumber = 'P2'")).longValue());
        // The first number in billNumbers identifies an adjust bill of type '2' that has two
        // detail rows.
        String billNumber = JSON.parseArray(result.getString("billNumbers")).getString(0);
        assertEquals("2", value("select fbilltype from t_eb_adjustbill where fbillno = '" + billNumber + "'"));
        assertEquals(2L, ((Number) value("select count(*) from t_eb_adjdetail d join t_eb_adjustbill b on b.fid = d.fid"
                + " where b.fbillno = '" + billNumber + "'")).longValue());
    }

    @Test
    void adjustAudioQueryBalanceAnswersEachBalanceOnce() throws Exception {
        projectFixture();
        // Mode 6 answers a JSON array of two balances instead of moving budget. Element 1 carries
        // the number Project.
        String answer = adjustAudio("6");
        JSONArray balances = JSON.parseArray(answer);
        assertEquals(2, balances.size(), answer);
        assertEquals("Project", balances.getJSONObject(1).getString("number"), answer);
    }

    @Test
    void adjustAudioWithoutItsMapAnswersTheCheck() throws Exception {
        fixture();
        // With no map at all, the map check fires first. A map that has a member number but no
        // member name is stopped by the name check.
        assertTrue(failure(SERVICE + "adjustAudio", "[null,null]").contains("传入的map为null"));
        assertTrue(failure(SERVICE + "adjustAudio", "[null,{'new_dimmemNumber':'P1'}]").contains("传入的新的维度成员名字为空"));
    }

    @Test
    void createMainAdjustWithoutSubBillNumberAnswersTheCheck() throws Exception {
        fixture();
        // The main adjust endpoint answers status false and a message instead of failing. An empty
        // sub-system bill number and an unknown one give different messages, and the second
        // message names the number, here NO-SUCH.
        JSONObject answer = post("/openapi/AdjustBill/mainSubAdjust/createMainAdjust", "{'subBillNumber':'','isView':true}");
        assertEquals(false, answer.get("status"), answer.toString());
        assertTrue(answer.getString("message").contains("子体系单据编号不能为空"), answer.toString());
        answer = post("/openapi/AdjustBill/mainSubAdjust/createMainAdjust", "{'subBillNumber':'NO-SUCH','isView':true}");
        assertTrue(answer.getString("message").contains("子体系单据NO-SUCH不存在"), answer.toString());
    }
}
