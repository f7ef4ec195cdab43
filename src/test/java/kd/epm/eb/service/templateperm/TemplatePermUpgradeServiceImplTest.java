/*
 * Checks that the template permission upgrade builds each template user's sign key by joining its
 * fields with !.
 */
package kd.epm.eb.service.templateperm;

import static kd.epm.eb.service.UpgradeTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TemplatePermUpgradeServiceImplTest {

    @Test
    void signKeysAreGenerated() throws Exception {
        freshDatabase();
        sql("insert into t_eb_templateuser(fid,ftemplatetype,ftemplateid,fapplytemplateid,fusertype,fuserid,fentityid) values(1,'1',6,5,'user',7,8)");
        assertTrue(upgrade(TemplatePermUpgradeServiceImpl.class).getJSONObject("before").getBooleanValue("success"));
        // The expected key is apply template 5, template type 1, user 7, user type, entity 8 and
        // the entity member tree form. Template id 6 does not appear in it.
        assertEquals("5!1!7!user!8!epm_entitymembertree", value("select fsign_key from t_eb_templateuser"));
    }
}
