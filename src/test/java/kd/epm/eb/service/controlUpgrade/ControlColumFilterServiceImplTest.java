/*
 * Checks that the column filter upgrade fills the display columns of each control rule with the
 * names of its accounts and allotted orgs. The test seeds rules, accounts, orgs and a view member,
 * then compares the rule rows.
 */
package kd.epm.eb.service.controlUpgrade;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ControlColumFilterServiceImplTest {

    @Test
    void rulesShowTheNamesOfTheirAccountsAndOrgs() throws Exception {
        freshDatabase();
        // Account 101 has names in two locales and only the zh_CN one is expected; allot 22 has
        // org 201, which has no org row, plus view 300; the allot of rule 2 has org 0 and view 0.
        sql("insert into t_eb_controlrulemain(fid) values (1), (2)",
                "insert into t_eb_controlruleaccount (fentryid, fid, faccountid) values (11, 1, 100), (12, 1, 101), (13, 2, 102)",
                "insert into t_eb_structofaccount (fid, fnumber) values (100, 'A1'), (101, 'A2'), (102, 'A3')",
                "insert into t_eb_structofaccount_l (fpkid, fid, flocaleid, fname) values (1, 100, 'zh_CN', 'Cash'), (2, 101, 'zh_CN', 'Bank'), (3, 101, 'en_US', 'B')",
                "insert into t_eb_controlruleallot (fid, fcontrolrulemainid, fallotedorgid, fviewid) values (21, 1, 200, 0), (22, 1, 201, 300), (23, 2, 0, 0)",
                "insert into t_eb_structofent (fid, fnumber) values (200, 'E1')", "insert into t_eb_structofent_l (fpkid, fid, flocaleid, fname) values (1, 200, 'zh_CN', 'OrgA')",
                "insert into t_eb_viewmember (fid, fnumber, fname) values (300, 'V1', 'ViewB')");
        assertTrue(upgrade(ControlColumFilterServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // For rule 1 the names are joined with commas: Cash,Bank, and OrgA then ViewB. Account 102
        // of rule 2 has no name row and its allot points at nothing, so both columns stay null.
        assertEquals("[{fid=1, fshowaccount=Cash,Bank, fshoworgrange=OrgA,ViewB}, {fid=2, fshowaccount=null, fshoworgrange=null}]",
                rows("select fid, fshowaccount, fshoworgrange from t_eb_controlrulemain order by fid").toString());
    }
}
