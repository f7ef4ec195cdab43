/*
 * Checks that the EPMPermissionServiceImpl upgrade writes DIM_EPM_MODEL rows into t_perm_userperm
 * for the users named in model permission entries. A user-group entry is expanded to the group's
 * staff.
 */
package kd.epm.eb.service;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EPMPermissionServiceImplTest {

    @Test
    void usersAndGroupMembersOfExistingModelsGetModelPerm() throws Exception {
        freshDatabase();
        // Permission 101 points at model 99, which has no row, so its entry for user 7 must add
        // nothing. Group 50 holds user 8.
        sql("insert into t_eb_model(fid, fnumber) values (10, 'M1')",
                "insert into t_sec_user (fid, fnumber) values (7, 'u7')", "insert into t_sec_usergroup (fid, fnumber) values (50, 'g50')",
                "insert into t_sec_usergroupstaff (fid, fusergroupid, fuserid) values (1, 50, 8)",
                "insert into t_eb_modelperm (fid, fmodelid) values (100, 10), (101, 99)",
                "insert into t_eb_modelpermentry (fentryid, fid, fseq, fetype, fusers) values (1000, 100, 1, 'bos_user', 7), (1001, 100, 2, 'bos_usergroup', 50),"
                        + " (1002, 101, 1, 'bos_user', 7)");
        assertTrue(upgrade(EPMPermissionServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // Exactly two rows are expected, both for model 10, so user 7's entry under model 99
        // yields no row.
        assertEquals("[{fuserid=7, forgid=10}, {fuserid=8, forgid=10}]", rows("select fuserid, forgid from t_perm_userperm"
                + " where fdimtype = 'DIM_EPM_MODEL' order by fuserid").toString());
    }
}
