/*
 * Checks that the approve bill scheme upgrade rewrites a fixed bill subject model row and records
 * its own run, and that the abstract base job on its own reports no success.
 */
package kd.epm.eb.service.crosslibupdate;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApproveBillSchemeUpgradeImplTest {

    @Test
    void billSubjectModelIsReplaced() throws Exception {
        freshDatabase();
        sql("insert into t_wf_billsubjectmodel (fid,fformkey) values (1499122524657769472,'old')");
        assertTrue(upgrade(ApproveBillSchemeUpgradeImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("eb_approvebill", value("select fformkey from t_wf_billsubjectmodel where fid = 1499122524657769472"));
        // Three name rows exist for that id after the run.
        assertEquals(3L, value("select count(*) from t_wf_billsubjectmodel_l where fid = 1499122524657769472"));
        // Exactly one row keyed ApproveBillSchemeUpgrade_v1 is written to t_eb_updaterecord.
        assertEquals(1L, value("select count(*) from t_eb_updaterecord where fkey = 'ApproveBillSchemeUpgrade_v1'"));
    }

    @Test
    void withoutUpgradeInfoNothingRuns() throws Exception {
        freshDatabase();
        // Run directly, the base class has no upgrade info, so its "before" step does not succeed.
        assertFalse(upgrade(AbstractDataUpgrade.class).getJSONObject("before").getBooleanValue("success"));
    }
}
