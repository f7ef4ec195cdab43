/*
 * Tests the shrek save and query endpoints from end to end. Each test resets the database and
 * builds the cube fixture before posting, because saves and queries read that state. The first
 * test saves leaf cells over the open API and queries them back together with their parent total.
 * It then saves an increment and checks that both values grew. The second test sends the same kind
 * of request bodies to the web API routes built from the class names of ShrekDataSaveApi and
 * ShrekDataQueryApi.
 */
package kd.epm.eb.service.openapi.data;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.service.olap.CubeFixture;

class ShrekDataJobsTest {

    /**
     * Asks for A1 and its parent Account against E1, so the answer can hold one leaf row and one
     * aggregated row.
     */
    private static final String QUERY = "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Account','Entity'],"
            + "'shrekQueryData':{'Account':['A1','Account'],'Entity':['E1']}}";

    @Test
    void openApiSavesLeafCellsAndAnswersTheParentTotal() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        JSONObject saved = post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Account','Entity'],"
                + "'shrekSaveData':[['A1','E1',10],['A2','E1',20.5]]}");
        assertEquals(true, saved.get("status"), saved.toString());
        // The first data row is the header of dimension names. The Account row is the sum of the
        // two saved leaves: 10 + 20.5 = 30.5.
        assertEquals("[[\"Account\",\"Entity\"],[\"A1\",\"E1\",10],[\"Account\",\"E1\",30.5]]",
                post("/openapi/bgmd/shrek/query", QUERY).getJSONArray("data").toJSONString());
        // With increment true, the 5 is added to the stored 10 instead of replacing it. A1 becomes
        // 15 and the total becomes 15 + 20.5 = 35.5.
        post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':['Account','Entity'],"
                + "'increment':true,'shrekSaveData':[['A1','E1',5]]}");
        assertEquals("[[\"Account\",\"Entity\"],[\"A1\",\"E1\",15],[\"Account\",\"E1\",35.5]]",
                post("/openapi/bgmd/shrek/query", QUERY).getJSONArray("data").toJSONString());
        // When datasetNumber is missing, the answer is status false with error code query-error
        // and no data.
        assertEquals("{\"errorCode\":\"query-error\",\"message\":\"参数datasetNumber不能为空。\",\"status\":false}",
                post("/openapi/bgmd/shrek/query", "{'modelNumber':'M1','shrekQueryData':{'Account':['A1']}}").toJSONString());
    }

    @Test
    void webApisSaveAndQueryTheSameCells() throws Exception {
        freshDatabase();
        CubeFixture.ebModel();
        JSONObject saved = post("/webapi/" + ShrekDataSaveApi.class.getName(), "{'modelNumber':'M1','datasetNumber':'DS1',"
                + "'dimensions':['Account','Entity'],'shrekSaveData':[['A2','E1',7]]}");
        // The web API reports success under data, whereas the open API reports it under status.
        assertEquals(true, saved.get("data"), saved.toString());
        // Only A2 was saved, so A1 has no value and its row is left out. Only the Account total of
        // 7 comes back.
        assertEquals("[[\"Account\",\"Entity\"],[\"Account\",\"E1\",7]]", post("/webapi/" + ShrekDataQueryApi.class.getName(),
                QUERY).getJSONArray("data").toJSONString());
        // An empty object answers the empty-parameter message instead of data.
        assertEquals("参数为空", post("/webapi/" + ShrekDataQueryApi.class.getName(), "{}").getString("message"));
    }
}
