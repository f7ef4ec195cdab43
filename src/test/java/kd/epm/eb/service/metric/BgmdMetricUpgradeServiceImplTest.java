/*
 * Seeds two metrics: one whose use field is a single blank and one already set to '2'. After the
 * upgrade succeeds, the blank one reads '1' and the other keeps '2', checked in fid order.
 */
package kd.epm.eb.service.metric;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BgmdMetricUpgradeServiceImplTest {

    @Test
    void metricsWithoutUseBecomePrepare() throws Exception {
        freshDatabase();
        sql("insert into t_eb_structofmetric(fid,fuse) values(1,' '),(2,'2')");
        assertTrue(upgrade(BgmdMetricUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("[{fuse=1}, {fuse=2}]", rows("select fuse from t_eb_structofmetric order by fid").toString());
    }
}
