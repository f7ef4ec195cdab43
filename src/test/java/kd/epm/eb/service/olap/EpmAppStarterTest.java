/*
 * Checks that the service loader finds exactly one AppStarter, the olap EpmAppStarter, and that
 * the upgrade route for BgmdFuncPermUpgradeServiceImpl then reports success both before and after
 * its run on a fresh database.
 */
package kd.epm.eb.service.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.epm.eb.service.UpgradeTestSupport;

class EpmAppStarterTest {

    @Test
    void theStartFindsTheAppStarterAndServesTheUpgradeRoute() throws Exception {
        // The expected text is the toString of a one-element list, so a second registered starter,
        // or none at all, fails the assertion.
        assertEquals("[kd.epm.eb.service.olap.EpmAppStarter]", StreamSupport
                .stream(ServiceLoader.load(AppStarter.class).spliterator(), false)
                .map(s -> s.getClass().getName()).collect(Collectors.toList()).toString());
        UpgradeTestSupport.freshDatabase();
        JSONObject answer = UpgradeTestSupport.upgrade(kd.epm.eb.service.modelUpgrade.BgmdFuncPermUpgradeServiceImpl.class);
        assertTrue(answer.getJSONObject("before").getBooleanValue("success"));
        assertTrue(answer.getJSONObject("after").getBooleanValue("success"));
    }
}
