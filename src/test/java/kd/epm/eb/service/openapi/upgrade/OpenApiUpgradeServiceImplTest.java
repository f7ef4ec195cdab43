/*
 * Checks that the open API upgrade turns an existing custom sort row into the preset eb_budget
 * sort and writes two name rows for it. It also attaches an existing API service to that sort and
 * gives the service a localized name.
 */
package kd.epm.eb.service.openapi.upgrade;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OpenApiUpgradeServiceImplTest {

    @Test
    void presetSortIsInsertedAndApisJoinIt() throws Exception {
        freshDatabase();
        sql("insert into t_openapi_custom_sort(fid,fnumber) values(1751000000000000001,'old')",
                "insert into t_open_apiservice(fid) values(1751000000000000101)");
        assertTrue(upgrade(OpenApiUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("eb_budget", value("select fnumber from t_openapi_custom_sort"));
        // The two name rows keep the original sort id, so the sort is updated in place rather than
        // inserted anew.
        assertEquals(2L, value("select count(*) from t_openapi_custom_sort_l where fid=1751000000000000001"));
        // The service row picks up the id of that sort.
        assertEquals(1751000000000000001L, value("select fcustomsort from t_open_apiservice"));
        assertEquals("预算数据查询", value("select fname from t_open_apiservice_l where fid=1751000000000000101"));
    }
}
