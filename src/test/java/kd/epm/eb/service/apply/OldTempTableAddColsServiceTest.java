/*
 * Checks that the upgrade adds columns to every entry table named in an apply template's entry
 * config JSON.
 */
package kd.epm.eb.service.apply;

import static kd.epm.eb.service.UpgradeTestSupport.freshDatabase;
import static kd.epm.eb.service.UpgradeTestSupport.sql;
import static kd.epm.eb.service.UpgradeTestSupport.upgrade;
import static kd.epm.eb.service.UpgradeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OldTempTableAddColsServiceTest {

    @Test
    void entryTablesGetTheAuditColumns() throws Exception {
        freshDatabase();
        // The table starts with two columns, and the template's entityinfomap points "entry" at
        // it. Five columns afterwards means three were added. The catalog query uses the
        // upper-case name because that is how the unquoted table name is stored.
        sql("create table t_eb_applytemp_a (fid bigint, fcreator bigint)",
                "insert into t_eb_applytemplate (fid,fentrycfgjson_tag) values (1,'{\"entityinfomap\":{\"entry\":\"t_eb_applytemp_a\"}}')");
        assertTrue(upgrade(OldTempTableAddColsService.class).getJSONObject("before").getBooleanValue("success"));
        assertEquals(5L, value("select count(*) from information_schema.columns where table_name = 'T_EB_APPLYTEMP_A'"));
    }
}
