/*
 * Saves cells under versions V1 and V2 through the shrek open API and starts a copy from V1 to V2
 * with copyExecute. It polls the progress route until the copy finishes, then reads both versions
 * straight from the cube with an OlapConnection. The copy goes on after copyExecute returns, so
 * the polling has to finish before any cells are read. The closing assertions check the messages
 * for missing parameters.
 */
package kd.epm.eb.service.versioncopy;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.post;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.service.BudgetCubeFixture;

/** Version copy through the service route, on the budget cube of BudgetCubeFixture with versions V1 and V2. */
class VersionCopyJobsTest {

    @Test
    void copyPutsSourceCellsUnderTargetVersion() throws Exception {
        freshDatabase();
        BudgetCubeFixture.ebModel();
        // Adds version members V1 and V2 under parent 500 in dimension 15, and the business model
        // BM1 that the copy names.
        sql("insert into t_eb_structofversion (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flongnumber, flevel, fisleaf, fseq)"
                        + " values (502,'V1','V1',1,15,500,'V1',2,'1',2),(503,'V2','V2',1,15,500,'V2',2,'1',3)",
                "insert into t_eb_businessmodel (fid, fnumber, fname, fmodelid) values (60,'BM1','BM1',1)");
        save("V1", "['A1','E11',100],['A2','E2',50]");
        save("V2", "['A1','E11',1],['A3','E12',7]");

        // entityNumbers names Entity itself, and the expected result covers E11, E12 and E2.
        String entry = "{'modelNumber':'M1','businessModelNumber':'BM1','priodNumbers':['M01'],'datatypeNumbers':['Budget'],"
                + "'srcVersion':'V1','targetVersion':'V2','entityNumbers':['Entity']}";
        JSONObject started = post("/service/VersionCopyApiService/copyExecute", "[" + entry + "]");
        assertTrue(started.getBooleanValue("success"), started.toString());
        JSONObject progress = null;
        // Polls up to 100 times at 100 ms, passing the model number and an empty second argument.
        for (int i = 0; i < 100; i++) {
            progress = post("/service/VersionCopyApiService/getVersionExecuteProgress", "['M1','']").getJSONObject("data");
            if (progress.getBooleanValue("finished")) {
                break;
            }
            Thread.sleep(100);
        }
        // If the copy never finished, progress holds the last answer, which the failure message
        // prints.
        assertEquals("SUCCESS", progress.getString("status"), progress.toString());
        assertEquals(100, progress.getIntValue("progress"));
        // V2's own A3|E12 value is gone and A1|E11 is 100 rather than 1. Afterwards V2 holds
        // exactly V1's cells.
        assertEquals(Map.of("A1|E11", "100", "A2|E2", "50"), cells("V2"));
        // The source version is unchanged by the copy.
        assertEquals(Map.of("A1|E11", "100", "A2|E2", "50"), cells("V1"));

        // copyExecuteV1 with an empty object answers the empty-parameter message.
        assertEquals("参数为空", post("/service/VersionCopyApiService/copyExecuteV1", "[{}]").getString("message"));
        JSONObject noBizModel = post("/service/VersionCopyApiService/copyExecute", "[{'modelNumber':'M1'}]");
        assertFalse(noBizModel.getBooleanValue("success"));
        // Without businessModelNumber, the copy is refused with the missing-business-model
        // message.
        assertEquals("业务模型编码为空", noBizModel.getString("message"));
        // The progress V1 route without a model number answers its own message.
        assertEquals("体系编码为空", post("/service/VersionCopyApiService/getVersionExecuteProgressV1", "[{'options':''}]").getString("message"));
    }

    /** Saves [account, entity, value] cells on the version (other dimensions at the fixture's members). */
    private static void save(String version, String cells) throws Exception {
        // The members follow BudgetCubeFixture.DIMS after Account and Entity, because save rows
        // are positional.
        String others = "'FY2024','M01','" + version + "','CNone','EntityInput','CurrentPeriod','ICNone','Budget','IRpt','NoScenario'";
        // Turns ['A1','E11',100] into ['A1','E11','FY2024',…,'NoScenario',100]. Only whole-number
        // values match the pattern.
        String rows = cells.replaceAll("\\['(\\w+)','(\\w+)',(\\d+)\\]", "['$1','$2'," + others + ",$3]");
        // The DIMS JSON has its double quotes switched to single quotes to match the rest of the
        // body.
        JSONObject saved = post("/openapi/bgmd/shrek/save", "{'modelNumber':'M1','datasetNumber':'DS1','dimensions':"
                + JSONObject.toJSONString(BudgetCubeFixture.DIMS).replace('"', '\'') + ",'shrekSaveData':[" + rows + "]}");
        assertEquals(Boolean.TRUE, saved.get("status"), saved.toString());
    }

    /** "account|entity" -> value of the version's cells. */
    private static Map<String, String> cells(String version) {
        // Asks for the Account and Entity dimensions and filters only Version, so the other
        // dimensions are left unfiltered.
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(new String[]{"Account", "Entity"});
        command.addFilter("Version", new String[]{version});
        Map<String, String> cells = new HashMap<>();
        // Try-with-resources closes the connection even if the select throws.
        try (OlapConnection connection = new OlapConnection("M1")) {
            CellSet set = connection.select(command);
            for (int i = 0; i < set.size(); i++) {
                // The key is account|entity, and the value is the text of the cell's first value
                // column.
                cells.put(set.getMembers(i)[0] + "|" + set.getMembers(i)[1], set.getValue(i, 0).toString());
            }
        }
        return cells;
    }
}
