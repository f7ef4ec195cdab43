/*
 * Seeds 51 models of type '5' and runs the report process job. The job is expected to succeed and
 * to log text containing 50.
 */
package kd.epm.eb.service.newreport;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ReportProcessNewServiceImplTest {

    @Test
    void moreThanFiftyBgmModelsAskForManualUpgrade() throws Exception {
        freshDatabase();
        // system_range(1,51) yields the numbers 1 to 51, giving one model row per id.
        sql("insert into t_eb_model(fid,freporttype) select x,'5' from system_range(1,51)");
        JSONObject r = upgrade(ReportProcessNewServiceImpl.class).getJSONObject("before");
        assertTrue(r.getBooleanValue("success"));
        assertTrue(r.getString("log").contains("50"));
    }
}
