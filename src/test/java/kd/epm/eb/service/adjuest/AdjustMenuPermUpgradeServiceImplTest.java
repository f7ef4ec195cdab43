/*
 * Checks the menu-permission upgrade, which renames list-page entity ids in user and role
 * permission details to their bill entity, depending on the app. Rows u1 (app bgm) and u2 (app bg,
 * eb_adjustbill_nbg) both become bgm_adjustbill. Row r1 under app eb becomes eb_adjpstbill. Row r2
 * has the same entity id but belongs to bgm, and it stays eb_adjpstbilllist, so the rename depends
 * on the app as well as the id.
 */
package kd.epm.eb.service.adjuest;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdjustMenuPermUpgradeServiceImplTest {

    @Test
    void listPermissionsMoveToTheBillEntities() throws Exception {
        freshDatabase();
        sql("insert into t_meta_bizapp (fid,fnumber) values ('A5','bgm'), ('A4','eb'), ('A8','bg')",
                "insert into t_perm_userpermdetail (fid,fbizappid,fentitytypeid) values ('u1','A5','bgm_adjustbilllist'), ('u2','A8','eb_adjustbill_nbg')",
                "insert into t_perm_rolepermdetial (fid,fbizappid,fentitytypeid) values ('r1','A4','eb_adjpstbilllist'), ('r2','A5','eb_adjpstbilllist')");
        // Only the before phase's success flag is asserted here; the row checks below hold the
        // real expectations.
        assertTrue(upgrade(AdjustMenuPermUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("bgm_adjustbill", value("select fentitytypeid from t_perm_userpermdetail where fid = 'u1'"));
        assertEquals("bgm_adjustbill", value("select fentitytypeid from t_perm_userpermdetail where fid = 'u2'"));
        assertEquals("eb_adjpstbill", value("select fentitytypeid from t_perm_rolepermdetial where fid = 'r1'"));
        assertEquals("eb_adjpstbilllist", value("select fentitytypeid from t_perm_rolepermdetial where fid = 'r2'"));
    }
}
