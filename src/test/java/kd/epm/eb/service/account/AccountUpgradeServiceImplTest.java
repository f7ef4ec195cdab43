/*
 * Checks one upgrade step on a fresh database: account rows whose aggregation sign is '3' are
 * rewritten to '1', and other signs are left unchanged. The step's "before" phase must also report
 * success.
 */
package kd.epm.eb.service.account;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccountUpgradeServiceImplTest {

    @Test
    void aggregationSignThreeBecomesOne() throws Exception {
        freshDatabase();
        // Row 2, with sign '2', is the control row: it stays '2' only if the rewrite is limited to
        // rows holding '3'.
        sql("insert into t_eb_structofaccount (fid,faggoprt) values (1,'3'), (2,'2')");
        assertTrue(upgrade(AccountUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("1", value("select faggoprt from t_eb_structofaccount where fid = 1"));
        assertEquals("2", value("select faggoprt from t_eb_structofaccount where fid = 2"));
    }
}
