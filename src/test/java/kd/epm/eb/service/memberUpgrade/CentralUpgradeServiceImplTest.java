/*
 * Runs the centralized-entity upgrade twice on one model, checking both the rewritten rows and the
 * log of each run.
 */
package kd.epm.eb.service.memberUpgrade;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CentralUpgradeServiceImplTest {

    @Test
    void unsetDimensionBecomesEntityAndAccountLosesItsFirstPart() throws Exception {
        freshDatabase();
        // Row 1 has dimension 0 and gets model 10's Entity dimension 6, not dimension 4 of model
        // 11. It also loses the text before its first '@'. Row 2 already has dimension 5 and is
        // left untouched.
        sql("insert into t_eb_model(fid, fnumber) values (10, 'M1')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid) values (4, 'Entity', 11), (5, 'Account', 10), (6, 'Entity', 10)",
                "insert into t_eb_centralized_entity (fid, fmodelid, fdimensionid, faccount) values (1, 10, 0, 'x@A@B'), (2, 10, 5, 'y@C')");
        JSONObject before = upgrade(CentralUpgradeServiceImpl.class).getJSONObject("before");
        // The log names the model and the chosen dimension with no separator and ends with CRLF.
        assertEquals("model:10dimension:6\r\n", before.getString("log"));
        assertEquals("[{fid=1, fdimensionid=6, faccount=@A@B}, {fid=2, fdimensionid=5, faccount=y@C}]",
                rows("select fid, fdimensionid, faccount from t_eb_centralized_entity order by fid").toString());
        // Once no row needs it, the second run only logs that there is nothing to upgrade.
        assertEquals("don't have need upgrade data", upgrade(CentralUpgradeServiceImpl.class).getJSONObject("before").getString("log"));
    }
}
