/*
 * Checks that LanguageUpgradeImpl copies a base table's name into its _l table under zh_CN for
 * records that have no locale row. It covers the business model and template tables.
 */
package kd.epm.eb.service.Language;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LanguageUpgradeImplTest {

    @Test
    void missingChineseNamesAreAdded() throws Exception {
        freshDatabase();
        // Model 1 has no locale rows, while model 2 already has an en_US row.
        sql("insert into t_eb_businessmodel (fid,fname) values (1,'模型一'), (2,'模型二')",
                "insert into t_eb_businessmodel_l (fpkid,fid,flocaleid,fname) values ('p2',2,'en_US','Two')",
                "insert into t_eb_template (fid,fname) values (3,'表一')");
        assertTrue(upgrade(LanguageUpgradeImpl.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals("模型一", value("select fname from t_eb_businessmodel_l where fid = 1 and flocaleid = 'zh_CN'"));
        // Two rows means model 1 gained one, and model 2, which already had a locale row, gained
        // none.
        assertEquals(2L, value("select count(*) from t_eb_businessmodel_l"));
        assertEquals("表一", value("select fname from t_eb_template_l where fid = 3 and flocaleid = 'zh_CN'"));
    }
}
