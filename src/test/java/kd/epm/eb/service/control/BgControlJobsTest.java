/*
 * Drives budget control end to end. fixture() builds model M1 directly in tables, registers the
 * bill test_bgbill for submit under a rigid rule on A1, seeds bills B1 (30) and B2 (80), and saves
 * a budget of 100 through the shrek API. Tests post to BgControlService to request, return, close,
 * reopen and release budget for a bill. They read the effect through balance(), the control-record
 * and relevance APIs, and the query services, checking each step against the expected remaining
 * balance of A1/E1.
 */
package kd.epm.eb.service.control;

import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.openapi.BgControlPropertyApi;
import kd.epm.eb.service.openapi.BgControlRecordApi;
import kd.epm.eb.service.openapi.BgQueryBalanceApi;
import kd.epm.eb.service.openapi.RelevanceBillApi;

/**
 * EB model M1 (Account A1, Entity E1, DataType, ChangeType, AuditTrail), business model BM1 with a rigid rule on A1,
 * the calling app's bill test_bgbill (org, account, amount) registered for its "submit" operation; budget 100 on A1/E1.
 */
class BgControlJobsTest {

    /**
     * The balance request for A1/E1 under the EntityInput audit trail; it is posted as the body of
     * BgQueryBalanceApi.
     */
    private static final String BALANCE = "{'data':[{'model':'M1','Account':'A1','Entity':'E1','AuditTrail':'EntityInput'}]}";

    private static void fixture() throws Exception {
        freshDatabase();
        // Each member tree has a root (parent 0, level 1, not a leaf) with leaves below it, and
        // long numbers join parent and member with '!'. Control rule 91 (type '1') on business
        // model 41 names account 102, which is A1. Process 81 makes submit on bill 61 an
        // occupation. B1's 30 fits in 100, but B1 plus B2 (30 + 80 = 110) does not.
        sql("insert into t_eb_model (fid, freporttype, fnumber, fshownumber, fname) values (1,'4','M1','M1','M1')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq) values"
                        + " (11,'Account',1,'A','1','epm_accountmembertree',1),(12,'Entity',1,'E','1','epm_entitymembertree',2),"
                        + " (13,'DataType',1,'DT','1','epm_datatypemembertree',3),(14,'ChangeType',1,'CT','1','epm_changetypemembertree',4),"
                        + " (15,'AuditTrail',1,'AT','1','epm_audittrialmembertree',5)",
                "insert into t_eb_structofaccount (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (101,'Account',1,11,0,'Account',1,'0',1),(102,'A1',1,11,101,'Account!A1',2,'1',1)",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (201,'Entity',1,12,0,'Entity',1,'0',1),(202,'E1',1,12,201,'Entity!E1',2,'1',1)",
                "insert into t_eb_structofdatetype (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (301,'DataType',1,13,0,'DataType',1,'0',1),(302,'Budget',1,13,301,'DataType!Budget',2,'1',1),"
                        + " (303,'Actual',1,13,301,'DataType!Actual',2,'1',2)",
                "insert into t_eb_structofchangetype (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (401,'ChangeType',1,14,0,'ChangeType',1,'0',1),(402,'CurrentPeriod',1,14,401,'ChangeType!CurrentPeriod',2,'1',1),"
                        + " (403,'Occupation',1,14,401,'ChangeType!Occupation',2,'1',2),(404,'Execute',1,14,401,'ChangeType!Execute',2,'1',3)",
                "insert into t_eb_structofaudittrial (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (501,'AuditTrail',1,15,0,'AuditTrail',1,'0',1),(502,'EntityInput',1,15,501,'AuditTrail!EntityInput',2,'1',1),"
                        + " (503,'BudgetOccupation',1,15,501,'AuditTrail!BudgetOccupation',2,'1',2)",
                "insert into t_eb_dataset (fid, fmodel, fnumber, fname, fbizmodelid) values (31,1,'DS1','DS1',41)",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) values (31,1,1,11),(31,2,2,12),(31,3,3,13),(31,4,4,14),(31,5,5,15)",
                "insert into t_eb_businessmodel (fid, fnumber, fname, fmodelid) values (41,'BM1','BM1',1)",
                "insert into t_eb_controlrulemain (fid, fmodelid, fbussmodelid, fcontroltype) values (91,1,41,'1')",
                "insert into t_eb_controlruleaccount (fentryid, fid, faccountid) values (92,91,102)",
                "insert into t_eb_structofbill (fid, fnumber, fparentid, ffieldtable, fisleaf, flevel, fbilltype) values (61,'test_bgbill',0,'test_bgbill','1',3,'bill')",
                "insert into t_eb_bgcontrolbizreg (fid, fnumber, ffieldtable, ftype) values (71,'org','test_bgbill','ORGFIELD'),"
                        + " (72,'account','test_bgbill','ACCOUNTFIELD'),(73,'amount','test_bgbill','AMOUNTFIELD')",
                "insert into t_eb_bgcontrolprocess (fid, fnumber, fmodelid, fbussmodelid) values (81,'P1',1,41)",
                "insert into t_eb_bgconprocessentry (fentryid, fid, fbill, foperation, factiontype) values (82,81,61,'submit','occupation')",
                "create table if not exists t_test_bgbill (fid bigint primary key, fbillno varchar(50), forg varchar(50), faccount varchar(50), famount decimal(19,6))",
                "delete from t_test_bgbill",
                "insert into t_test_bgbill values (1001,'B1','E1','A1',30),(1002,'B2','E1','A1',80)");
        // A status of true confirms the 100 on A1/E1 is stored before any request reads or takes
        // from it.
        JSONObject saved = post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1',"
                + "'dimensions':['Account','Entity','DataType','ChangeType','AuditTrail'],"
                + "'shrekSaveData':[['A1','E1','Budget','CurrentPeriod','EntityInput',100]]}");
        assertEquals(true, saved.get("status"), saved.toString());
    }

    private static Object balance() throws Exception {
        // Posts to the webapi path named after the API class and reads the balance field of the
        // first data element.
        return post("/webapi/" + BgQueryBalanceApi.class.getName(), BALANCE).getJSONArray("data").getJSONObject(0).get("balance");
    }

    @Test
    void requestWithinTheBalancePassesAndReturnGivesItBack() throws Exception {
        fixture();
        // Requesting for B1's submit occupies 30 of 100, leaving 70. queryBalance then reports 30
        // as that bill's occupation, and returnBudget for the same operation brings the balance
        // back to 100.
        JSONObject result = (JSONObject) postValue("/service/BgControlService/requestBudget", "['test_bgbill','1001','submit']");
        assertEquals("PASS", result.getString("result"), result.toString());
        assertEquals(70, ((Number) balance()).intValue());
        JSONArray balances = JSON.parseArray((String) postValue("/service/BgControlService/queryBalance", "['test_bgbill','1001']"));
        assertEquals(30, balances.getJSONObject(0).getIntValue("occupation"), balances.toString());
        postValue("/service/BgControlService/returnBudget", "['test_bgbill','1001','submit']");
        assertEquals(100, ((Number) balance()).intValue());
    }

    @Test
    void closeGivesTheRestBackReopenTakesItAgainAndReleaseFreesIt() throws Exception {
        fixture();
        postValue("/service/BgControlService/requestBudget", "['test_bgbill','1001','submit']");
        // Closing after the request gives the occupied 30 back (100). Reopening takes it again
        // (70), and releasing with a null operation frees it (100).
        postValue("/service/BgControlService/closeBudget", "['test_bgbill','1001','close']");
        assertEquals(100, ((Number) balance()).intValue());
        postValue("/service/BgControlService/reopenBudget", "['test_bgbill','1001','reopen']");
        assertEquals(70, ((Number) balance()).intValue());
        postValue("/service/BgControlService/releaseBudget", "['test_bgbill','1001',null]");
        assertEquals(100, ((Number) balance()).intValue());
    }

    @Test
    void requestOverTheBalanceIsRefusedUnderARigidRule() throws Exception {
        fixture();
        postValue("/service/BgControlService/requestBudget", "['test_bgbill','1001','submit']");
        // B1 already holds 30, so B2's 80 exceeds the remaining 70. Under the rigid rule the
        // request answers BEYOND with cause BYOND, and the balance stays at 70 because nothing is
        // taken.
        JSONObject result = (JSONObject) postValue("/service/BgControlService/requestBudget", "['test_bgbill','1002','submit']");
        assertEquals("BEYOND", result.getString("result"), result.toString());
        assertEquals("BYOND", result.getJSONArray("cause").getJSONObject(0).getString("cause"));
        assertEquals(70, ((Number) balance()).intValue());
        // isBeyond receives the bill as an entity/id pair and answers canBeyond as the string
        // "false" for B2 under the rigid rule.
        JSONObject beyond = (JSONObject) postValue("/service/BgControlService/isBeyond", "[[{'_entity':'test_bgbill','id':1002}],'submit']");
        assertEquals("false", beyond.getString("canBeyond"), beyond.toString());
        // An id with no row in test_bgbill makes the call fail with a message naming the table and
        // the row.
        AssertionError missing = assertThrows(AssertionError.class,
                () -> postValue("/service/BgControlService/isBeyond", "[[{'_entity':'test_bgbill','id':9}],'submit']"));
        assertTrue(missing.getMessage().contains("test_bgbill has no row 9"), missing.getMessage());
        // a second process for submit in the data-center model M2 (a copy of M1, no budget, rigid rule): B3 fits M1 but
        // M2 refuses it, so M1 takes nothing either and writes its records as refused
        sql("insert into t_eb_model (fid, freporttype, fnumber, fshownumber, fname) values (2,'7','M2','M2','M2')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid, fshortnumber, fissysdimension, fmembermodel, fdseq)"
                        + " select fid + 10, fnumber, 2, fshortnumber, fissysdimension, fmembermodel, fdseq from t_eb_dimension where fmodelid = 1",
                "insert into t_eb_dataset (fid, fmodel, fnumber, fname, fbizmodelid) values (32,2,'DS2','DS2',42)",
                "insert into t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) select 32, fentryid + 10, fseq, fdatasetdim + 10 from t_eb_datasetdim where fid = 31",
                "insert into t_eb_businessmodel (fid, fnumber, fname, fmodelid) values (42,'BM2','BM2',2)",
                "insert into t_eb_controlrulemain (fid, fmodelid, fbussmodelid, fcontroltype) values (93,2,42,'1')",
                "insert into t_eb_controlruleaccount (fentryid, fid, faccountid) values (94,93,1102)",
                "insert into t_eb_bgcontrolprocess (fid, fnumber, fmodelid, fbussmodelid) values (83,'P2',2,42)",
                "insert into t_eb_bgconprocessentry (fentryid, fid, fbill, foperation, factiontype) values (84,83,61,'submit','occupation')",
                "insert into t_test_bgbill values (1003,'B3','E1','A1',30)");
        // Copies each member tree of M1 into M2. Member ids shift by 1000 and dimension ids by 10,
        // while non-root parents shift by 1000 and roots keep parent 0. Worked example: A1 in M2
        // becomes 102 + 1000 = 1102, the account that M2's rule names.
        for (String table : new String[]{"t_eb_structofaccount", "t_eb_structofent", "t_eb_structofdatetype", "t_eb_structofchangetype", "t_eb_structofaudittrial"}) {
            sql("insert into " + table + " (fid, fnumber, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq) select fid + 1000,"
                    + " fnumber, 2, fdimensionid + 10, case when fparentid = 0 then 0 else fparentid + 1000 end, flongnumber, flevel, fisleaf, fseq"
                    + " from " + table + " where fmodelid = 1");
        }
        // The assertions check that outcome: the request answers BEYOND overall, M1's balance
        // stays 70 (100 minus B1's 30), and M1's record for bizId 1003 reads beyond.
        result = (JSONObject) postValue("/service/BgControlService/requestBudget", "['test_bgbill','1003','submit']");
        assertEquals("BEYOND", result.getString("result"), result.toString());
        assertEquals(70, ((Number) balance()).intValue());
        JSONArray records = post("/webapi/" + BgControlRecordApi.class.getName(), "{'data':\"{'model':'M1','bizId':'1003'}\"}").getJSONArray("data");
        assertEquals("beyond", records.getJSONObject(0).getString("result"), records.toString());
    }

    @Test
    void controlRecordsComeBackFromTheApiAndTheService() throws Exception {
        fixture();
        postValue("/service/BgControlService/requestBudget", "['test_bgbill','1001','submit']");
        postValue("/service/BgControlService/requestBudget", "['test_bgbill','1002','submit']");
        // B1 passed and B2 was refused, so the record API returns a beyond record for bizId 1002.
        // The API's data field is itself a JSON string.
        JSONArray records = post("/webapi/" + BgControlRecordApi.class.getName(), "{'data':\"{'model':'M1','bizId':'1002'}\"}").getJSONArray("data");
        assertEquals("beyond", records.getJSONObject(0).getString("result"), records.toString());
        // The arguments 1 and 41 match the fixture's model and business-model ids. The query for
        // bizId 1001 returns B1 with amount 30.
        JSONArray fromService = JSON.parseArray((String) postValue("/service/QueryControlRecordService/queryBgControlRecord", "[{'bizId':'1001'},1,41]"));
        assertEquals("B1", fromService.getJSONObject(0).getString("billNumber"), fromService.toString());
        assertEquals(30, fromService.getJSONObject(0).getIntValue("amount"));
        // The relevance API maps bill id 1001 to its bill number and its entity, joined by #.
        JSONObject relevance = post("/webapi/" + RelevanceBillApi.class.getName(), "{'data':\"{'relBillId':['1001']}\"}");
        assertEquals("B1#test_bgbill", relevance.getJSONObject("data").getString("1001"), relevance.toString());
    }

    @Test
    void balanceQueryWithoutDataAnswersItsError() throws Exception {
        fixture();
        // A body without data is answered with an error message instead of a failure.
        assertEquals("查询失败,参数为空", post("/webapi/" + BgQueryBalanceApi.class.getName(), "{'model':'M1'}").getString("message"));
        JSONObject fields = post("/webapi/" + BgControlPropertyApi.class.getName(), "{'data':'test_bgbill'}");
        // The property API lists the fields registered for test_bgbill, and three were registered:
        // org, account and amount.
        assertEquals(3, fields.getJSONArray("data").size(), fields.toString());
        // The OLAP query on model 1, with Account as the dimension shown, answers the stored 100
        // for A1 as the single row [A1,100].
        JSONObject total = JSON.parseObject((String) postValue("/service/OlapDataQueryService/queryOlapData",
                "[1,['Account'],{'Account':['A1'],'Entity':['E1'],'DataType':['Budget'],'ChangeType':['CurrentPeriod'],'AuditTrail':['EntityInput']}]"));
        assertEquals("[[\"A1\",100]]", total.getJSONArray("data").toJSONString());
        assertEquals(true, postValue("/service/BgControlService/isControl", "['test_bgbill',1]"));
    }
}
