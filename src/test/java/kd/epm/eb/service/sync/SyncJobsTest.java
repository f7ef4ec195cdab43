/*
 * Calls sync and integration services by posting a JSON array of arguments to
 * /service/{name}/{method}, and checks their answers as well as the tables and cube cells they
 * write. Most methods take one JSON string and answer a JSON string. The helper call wraps that
 * string and parses the answer in field order, so a whole answer can be compared as text. Tests
 * cover member sync, data sync read back with parent aggregation, all-or-nothing saving when a row
 * is invalid, parameter errors, and an integration run whose callback loads data into the cube.
 */
package kd.epm.eb.service.sync;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.postValue;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.epm.eb.service.BudgetCubeFixture;

/** The sync and data-integration micro-services through /service/{name}/{method}, on the twelve-dimension EB model M1. */
class SyncJobsTest {

    /** The fixture's members of the dimensions other than Account, Entity, DataType and ChangeType. */
    private static final String OTHERS = "'Year':'FY2024','Period':'M01','Version':'VNone','Currency':'CNone',"
            + "'AuditTrail':'EntityInput','InternalCompany':'ICNone','Process':'IRpt','Scenario':'NoScenario'";

    @BeforeEach
    void model() throws Exception {
        freshDatabase();
        BudgetCubeFixture.ebModel();
    }

    /** Calls the service's method with the one JSON argument and answers the MsResult it answers as JSON. */
    private static JSONObject call(String service, String method, String json) throws Exception {
        // The JSON string is sent as the only element of an array. The answer must be a String, or
        // the cast fails.
        Object answer = postValue("/service/" + service + "/" + method, JSON.toJSONString(new Object[]{json}));
        // OrderedField keeps the keys in answer order, so toJSONString matches the expected text
        // character for character.
        return JSON.parseObject((String) answer, Feature.OrderedField);
    }

    private static String data(String account, String entity, Object value) {
        // DataType and ChangeType are left out. The query in syncedBudgetDataIsReadBackByQuery
        // finds such rows under Budget and CurrentPeriod.
        return "{'Account':'" + account + "','Entity':'" + entity + "'," + OTHERS + ",'value':" + value + "}";
    }

    @Test
    void syncMemberPutsTheMemberInTheTableAndTheCube() throws Exception {
        // E13 is new under E1. E2, which the fixture already has, comes without a parent, so the
        // sync updates its name to East.
        JSONObject answer = call("SyncMemberMSService", "syncMember",
                "{'modelNumber':'M1','dimNumber':'Entity','members':[{'number':'E13','name':'E13','parent':'E1'},{'number':'E2','name':'East'}]}");
        assertEquals("{\"success\":true}", answer.toJSONString());
        // 201 is expected as E1's id. The long number joins parent and member with !.
        assertEquals("201|E1!E13", value("select concat(fparentid,'|',flongnumber) from t_eb_structofent where fnumber='E13'"));
        assertEquals("East", value("select fname from t_eb_structofent where fnumber='E2'"));
        // The member must also reach the cube's member table with the same parent.
        assertEquals("E1", value("select fparent from t_olap_member where fcube='M1' and fdimension='Entity' and fnumber='E13'"));
    }

    @Test
    void syncedBudgetDataIsReadBackByQuery() throws Exception {
        JSONObject saved = call("SyncBudgetDataMSService", "syncData",
                "{'modelNumber':'M1','data':[" + data("A1", "E11", 10) + "," + data("A1", "E12", 20.5) + "]}");
        assertEquals("{\"success\":true}", saved.toJSONString());
        // Filters Entity to E1 and E11 and ChangeType to CurrentPeriod, and asks for DataType as
        // an output dimension.
        JSONObject read = call("SyncQueryDataMSService", "query",
                "{'modelNumber':'M1','dimensions':['Account','Entity','DataType'],'filter':{'Entity':['E1','E11'],'ChangeType':['CurrentPeriod']}}");
        // E1 is the parent of E11 and E12, so it answers 10 + 20.5 = 30.5. Values come back as
        // strings, and the rows are sorted by text so that their order does not matter.
        assertEquals("[{\"Account\":\"A1\",\"Entity\":\"E1\",\"DataType\":\"Budget\",\"value\":\"30.5\"},"
                + "{\"Account\":\"A1\",\"Entity\":\"E11\",\"DataType\":\"Budget\",\"value\":\"10\"}]",
                JSON.toJSONString(read.getJSONArray("data").stream().sorted((a, b) -> a.toString().compareTo(b.toString())).toArray()));
    }

    @Test
    void syncBgmBudgetDataSavesNothingWhileARowIsWrong() throws Exception {
        // The second row names account A9, which the model lacks.
        String rows = data("A2", "E2", 7) + "," + data("A9", "E2", 1);
        JSONObject refused = call("SyncBgmBudgetDataMSService", "syncData", "{'modelNumber':'M1','datasetNumber':'DS1','data':[" + rows + "]}");
        assertEquals(false, refused.getBoolean("success"));
        // The error counts rows from 1 and lists one message per bad row.
        assertEquals("[\"第2行：维度Account的成员A9不存在\"]", refused.getJSONArray("data").toJSONString());
        // The having clause returns no row when the cube has no cells. The null therefore shows
        // that the valid first row was not saved either.
        assertEquals(null, value("select count(*) from t_olap_cell where fcube='M1' having count(*) > 0"));
        JSONObject saved = call("SyncBgmBudgetDataMSService", "syncData",
                "{'modelNumber':'M1','datasetNumber':'DS1','data':[" + data("A2", "E2", 7) + "]}");
        assertEquals(true, saved.getBoolean("success"));
        // Without the bad row, exactly one cell is stored.
        assertEquals(1L, value("select count(*) from t_olap_cell where fcube='M1'"));
    }

    @Test
    void queryWithAnEmptyParameterAnswersTheError() throws Exception {
        // An empty string as the argument gives success false and the empty-parameter message.
        JSONObject answer = call("SyncQueryDataMSService", "query", "");
        assertEquals(false, answer.getBoolean("success"));
        assertEquals("参数为空", answer.getString("message"));
    }

    @Test
    void syncMemberAnswersWhetherItWasGivenSomething() throws Exception {
        // These methods take plain values instead of a JSON string, so postValue is used directly.
        // Ids 1, 12 and 201 answer true, while updateVersion with 0 and 12 answers false.
        assertEquals(true, postValue("/service/SyncMember/removeMember", "[1, 12, 201]"));
        assertEquals(false, postValue("/service/SyncMember/updateVersion", "[0, 12]"));
    }

    @Test
    void integrationRunIsRecordedAndItsCallbackDataGoesToTheCube() throws Exception {
        // The trigger id 9001 is what the success callback uses to find this integration's run.
        sql("insert into t_eb_integration (fid, fnumber, fname, ftype, fstatus, fmodelid, fdatasetid, ftriggerid) values (61,'IN1','IN1','input','1',1,31,9001)");
        JSONObject started = call("DataIntegrationMSService", "executeInTask",
                "{'modelNumber':'M1','number':'IN1','executeCriteria':{'Entity':['E1'],'Account':['A1']}}");
        assertEquals("{\"success\":true}", started.toJSONString());
        // Starting a run records a task in the running state, with the executeCriteria stored as
        // its scope in the given key order.
        assertEquals("running|{\"Entity\":[\"E1\"],\"Account\":[\"A1\"]}", value("select concat(fstatus,'|',fscope) from t_eb_integration_task where fintegrationid=61"));

        // The rows carry no Account. The query below finds them under A1, the account in the run's
        // executeCriteria.
        String rows = "[{'Entity':'E11'," + OTHERS + ",'DataType':'Budget','ChangeType':'CurrentPeriod','value':4},"
                + "{'Entity':'E12'," + OTHERS + ",'DataType':'Budget','ChangeType':'CurrentPeriod','value':6}]";
        // The callback answers a fixed text rather than JSON.
        assertEquals("success call integrate service cloud.", postValue("/service/IntegrationStartupCallbackService/successCallback",
                "[{'triggerId':9001,'data':" + rows + "}]"));
        // The run is marked done, with the count of the two rows it received.
        assertEquals("done|2", value("select concat(fstatus,'|',frows) from t_eb_integration_task where fintegrationid=61"));
        JSONObject read = call("SyncQueryDataMSService", "query", "{'modelNumber':'M1','dimensions':['Account'],'filter':{'Entity':['E1']}}");
        // E1 aggregates E11 and E12: 4 + 6 = 10.
        assertEquals("[{\"Account\":\"A1\",\"value\":\"10\"}]", read.getJSONArray("data").toJSONString());
        // An unknown integration number and a missing model each answer their own message.
        assertEquals("invalid number", call("DataIntegrationMSService", "executeInTask", "{'modelNumber':'M1','number':'IN9'}").getString("message"));
        assertEquals("error param", call("DataIntegrationMSService", "executeInTask", "{}").getString("message"));
    }
}
