/*
 * Tests the budget balance and value web apis and their third-party services against
 * BudgetCubeFixture's model, which holds three saved cells: A1/E11 = 10, A1/E12 = 20 and A2/E11 =
 * 5. The setup gives user 1 member permissions, so the tests can compare permitted and unpermitted
 * answers. Web apis are posted to /webapi/{class name}, and services to /service/{name}/{method}.
 * The rows helper turns an answer into a "member=amount;" string, so a single assertion checks
 * both the members and their order. Further tests add period members, rebuild the cube and check
 * month-to-date and quarter balances.
 */
package kd.epm.eb.service.openapi;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.BudgetCubeFixture;

class BalanceApiJobsTest {

    /**
     * Runs before every test, so each test starts from the same three cells and the same
     * permission records.
     */
    @BeforeEach
    void model() throws Exception {
        freshDatabase();
        BudgetCubeFixture.ebModel();
        BudgetCubeFixture.saveBudget(new Object[]{"A1", "E11", 10}, new Object[]{"A1", "E12", 20}, new Object[]{"A2", "E11", 5});
        // user 1 (not a model manager) may read E1 and E11 of the entities and the one member of the other checked dimensions
        sql("insert into t_eb_membpermrecord (fid, fmodelid, fdimensionid, fuserid, fbizctrlrangeid, fpermgroup) values"
                        + " (1,1,11,1,0,'1'),(2,1,12,1,0,'1'),(3,1,15,1,0,'1'),(4,1,17,1,0,'1'),(5,1,18,1,0,'1'),(6,1,20,1,0,'1')",
                "insert into t_eb_membpermrecorddetail (fid, fentryid, fseq, fmemberid, fpermval, fismember) values"
                        + " (1,1,1,101,1,'1'),(2,2,1,201,1,'1'),(2,3,2,202,1,'1'),(3,4,1,501,1,'1'),(4,5,1,701,1,'1'),"
                        + "(5,6,1,801,1,'1'),(6,7,1,1001,1,'1')");
    }

    /**
     * For each row, reads the named field of the dimension object and the row's amount, e.g.
     * "E11=10;", in the order of the answer.
     */
    private static String rows(JSONArray data, String dim, String memberField) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            JSONObject row = data.getJSONObject(i);
            rows.append(row.getJSONObject(dim).getString(memberField)).append('=').append(row.get("amount")).append(';');
        }
        return rows.toString();
    }

    @Test
    void balanceApiAnswersThePermittedMembersNamedInData() throws Exception {
        // The "data" parameter is itself a JSON string nested in the request object.
        JSONObject result = post("/webapi/" + BudgetMemberBalanceApi.class.getName(),
                "{'data': \"{'model':'M1','Entity':['E1','E11','E12'],'Account':'A1'}\"}");
        assertEquals(true, result.get("success"), result.toString());
        // E12 is not permitted; E1 answers its total once, though the api aggregated it into the cube first
        assertEquals("E11=10;E1=30;", rows(result.getJSONArray("data"), "Entity", "number"));
        // the power flag of the request data does not skip the member permissions
        JSONObject flagged = post("/webapi/" + BudgetMemberBalanceApi.class.getName(),
                "{'data': \"{'model':'M1','Entity':['E1','E11','E12'],'Account':'A1','power':true}\"}");
        assertEquals("E11=10;E1=30;", rows(flagged.getJSONArray("data"), "Entity", "number"), flagged.toString());
    }

    @Test
    void balanceApiWithoutDataAnswersItsError() throws Exception {
        JSONObject result = post("/webapi/" + BudgetMemberBalanceApi.class.getName(), "{}");
        // With no "data" the api answers success false and this fixed message instead of throwing.
        assertEquals(false, result.get("success"));
        assertEquals("查询失败,参数为空", result.getString("message"));
    }

    @Test
    void olapNewApiAnswersTheCubeValuesOfTheMembersNamed() throws Exception {
        JSONObject result = post("/webapi/" + BudgetMemberOlapNewApi.class.getName(),
                "{'model':'M1','Entity':['E1','E11'],'Account':['A1','A2']}");
        // A2 is not permitted
        assertEquals("E11=10;E1=30;", rows(result.getJSONArray("data"), "Entity", "number"), result.toString());
        // Only A1 rows come back, and the first one names A1.
        assertEquals("A1", result.getJSONArray("data").getJSONObject(0).getJSONObject("Account").getString("number"));
    }

    @Test
    void totalBalanceOfAMonthRunsFromTheYearsFirstMonth() throws Exception {
        // Adds the months M_M01 and M_M02 under period 400, and checkCube rebuilds the cube so it
        // includes them.
        sql("insert into t_eb_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                + " values (402,'M_M01','M_M01',1,14,400,'M_M01',2,'1',2),(403,'M_M02','M_M02',1,14,400,'M_M02',2,'1',3)");
        post("/service/OlapCheckService/checkCube", "[1]");
        // Fixed members for the remaining dimensions, given in BudgetCubeFixture.DIMS order after
        // Account, Entity, Year and Period.
        String others = "'VNone','CNone','EntityInput','CurrentPeriod','ICNone','Budget','IRpt','NoScenario'";
        JSONObject saved = post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':" + JSONObject.toJSONString(BudgetCubeFixture.DIMS)
                + ",'shrekSaveData':[['A1','E11','FY2024','M_M01'," + others + ",10],['A1','E11','FY2024','M_M02'," + others + ",17]]}");
        assertEquals(true, saved.get("status"), saved.toString());
        // Arguments are model 1, 0 and a list of row member maps; the answer is a JSON string
        // keyed by each row's member combination.
        String balances = (String) postValue("/service/OlapDataQueryService/queryTotalBalances", "[1,0,[{'Account':'A1','Entity':'E11',"
                + "'Year':'FY2024','Period':'M_M02','Version':'VNone','Currency':'CNone','ChangeType':'CurrentPeriod','DataType':'Budget','Process':'IRpt'}]]");
        // type 5 (按年累计到当月): M_M01 10 + M_M02 17
        assertEquals("[27]", JSONObject.parseObject(balances).values().toString(), balances);
    }

    @Test
    void quarterBalancesOfTwoRowsAreEachSummedFromTheirOwnQuarters() throws Exception {
        // Adds the quarters Q_Q1 and Q_Q2 under period 400, then rebuilds the cube.
        sql("insert into t_eb_structofperiod (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                + " values (410,'Q_Q1','Q_Q1',1,14,400,'Q_Q1',2,'1',2),(411,'Q_Q2','Q_Q2',1,14,400,'Q_Q2',2,'1',3)");
        post("/service/OlapCheckService/checkCube", "[1]");
        String others = "'VNone','CNone','EntityInput','CurrentPeriod','ICNone','Budget','IRpt','NoScenario'";
        post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':" + JSONObject.toJSONString(BudgetCubeFixture.DIMS)
                + ",'shrekSaveData':[['A1','E11','FY2024','Q_Q1'," + others + ",3],['A1','E11','FY2024','Q_Q2'," + others + ",4],"
                + "['A1','E12','FY2024','Q_Q1'," + others + ",6],['A1','E12','FY2024','Q_Q2'," + others + ",8]]}");
        String row = "'Account':'A1','Year':'FY2024','Period':'Q_Q2','Version':'VNone','Currency':'CNone','ChangeType':'CurrentPeriod',"
                + "'DataType':'Budget','Process':'IRpt'";
        // The two rows differ only in Entity; each sums its own quarters, so E11 is 3 + 4 = 7 and
        // E12 is 6 + 8 = 14.
        String balances = (String) postValue("/service/OlapDataQueryService/queryTotalBalances",
                "[1,0,[{" + row + ",'Entity':'E11'},{" + row + ",'Entity':'E12'}]]");
        JSONObject byKey = JSONObject.parseObject(balances);
        assertEquals(2, byKey.size(), balances);
        // The key joins the members with '!' in the cube's dimension order, not in the request's
        // order.
        assertEquals(7, byKey.getIntValue("A1!E11!FY2024!VNone!CurrentPeriod!ICNone!CNone!Q_Q2!Budget!IRpt!EntityInput!NoScenario"), balances);
        assertEquals(14, byKey.getIntValue("A1!E12!FY2024!VNone!CurrentPeriod!ICNone!CNone!Q_Q2!Budget!IRpt!EntityInput!NoScenario"), balances);
    }

    @Test
    void thirdPartyServicesAnswerTheBalanceAndTheValuesWithoutMemberPermissions() throws Exception {
        // The third-party balance service takes the same "data" string, and its answer is the row
        // array itself.
        JSONArray balances = (JSONArray) postValue("/service/TPBudgetMemberBalanceApiService/queryBalanceApi",
                "[{'data': \"{'model':'M1','Entity':['E11'],'Account':'A1'}\"}]");
        assertEquals("E11=10;", rows(balances, "Entity", "number"), balances.toString());
        JSONObject values = (JSONObject) postValue("/service/TPBudgetMemberOlapApiService/queryOlapApi",
                "[{'model':'M1','Entity':['E11'],'Account':['A1','A2']}]");
        // queryOlapApi does not check member permissions: A2 answers too
        assertEquals("E11=10;E11=5;", rows(values.getJSONArray("data"), "Entity", "number"), values.toString());
        assertEquals("A2", values.getJSONArray("data").getJSONObject(1).getJSONObject("Account").getString("number"));
        // each call has its own service: the permission of the call before doesn't carry over
        JSONObject permitted = (JSONObject) postValue("/service/TPBudgetMemberOlapApiService/queryOlapApiByPerm",
                "[{'model':'M1','Entity':['E11'],'Account':['A1','A2']}]");
        assertEquals("E11=10;", rows(permitted.getJSONArray("data"), "Entity", "number"), permitted.toString());
    }
}
